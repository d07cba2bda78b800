package uk.co.lannono.smartswitch.core.policy.outputs;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

/**
 * A hint to some Agent about how it should behave. The idea is that information
 * in the environment may cause Cxt SmartSwitch to issue hints to agents about
 * how, when and why it will be acceptable for them to act
 * 
 */
public class AgentHint implements Parcelable, Comparable<AgentHint> {

	/**
	 * The different type of hint which can be issued
	 * 
	 */
	public enum HintType {
		/**
		 * Advise that data use is high
		 */
		HIGH_DATA_VOLUME,
		/**
		 * Advise that data use is low
		 */
		LOW_DATA_VOLUME,
		/**
		 * Recommend that lower cost interfaces are used in preference
		 */
		COST_OF_DATA_LOW,
		/**
		 * Recommend that higher cost interfaces are avoided
		 */
		COST_OF_DATA_HIGH,
		/**
		 * Advise of low power cost of data use
		 */
		POWER_OF_DATA_LOW,
		/**
		 * Advise of high power of data use
		 */
		POWER_OF_DATA_HIGH,
		/**
		 * Recommend power saving
		 */
		SEEK_POWER_SAVING,
		/**
		 * Recommend external agents prioritise performance
		 */
		SEEK_PERFORMANCE,
		/**
		 * Recommend external agents prioritise mobility
		 */
		SEEK_MOBILITY,
		/**
		 * Communicate that external agents should ensure seamlessness is
		 * maintained
		 */
		MAINTAIN_CONNECTION,

		/**
		 * Communicate the recommendation to prefer a given type of network
		 */
		PREFERRED_NETWORK;
	}

	/**
	 * The name of the agent the hint is being offered to
	 */
	private String agentName;

	/**
	 * The type of this hint
	 */
	private HintType hintType;

	/**
	 * Further description of what this hint relates to/means
	 */
	private String description;

	/**
	 * The importance of this hint
	 */
	private double importance;

	/**
	 * Various properties which qualify this hint, e.g. the name of a preferred
	 * interface
	 */
	private Map<String, String> properties;

	/**
	 * Create an agent hint
	 * 
	 * @param agentName
	 *            the name of the agent the hint relates to
	 * @param hintType
	 *            the type of the hint
	 * @param importance
	 *            the importance of the hint
	 */
	public AgentHint(String agentName, HintType hintType, double importance) {
		this.agentName = agentName;
		this.hintType = hintType;
		this.importance = importance;
		// properties starts empty and is never null, so getProperty, writeToParcel and
		// serialiseXML need no null check on the map.
		this.properties = new HashMap<String, String>();
	}

	/**
	 * @return the agentName
	 */
	public String getAgentName() {
		return agentName;
	}

	/**
	 * @return the hintType
	 */
	public HintType getHintType() {
		return hintType;
	}

	/**
	 * @return the importance
	 */
	public double getImportance() {
		return importance;
	}

	/**
	 * Sets the value of a property associated with this hint. Hint properties
	 * are strings. If the value of the property already exists its value will
	 * be overwritten by the new value.
	 * 
	 * @param key
	 *            the name of the property
	 * @param value
	 *            the value of the property
	 */
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Gets the value of a particular property
	 * 
	 * @param key
	 *            the name of the property to retrieve
	 * @return the value of the property or null if it does not exist
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Get a human readable title for this hint
	 * 
	 * @return
	 */
	public String getTitle() {
		String title;
		// A null hintType throws NullPointerException here, since the constructor does not check
		// it. The default branch is reached only by a constant that has no case of its own.
		switch (hintType) {
		case HIGH_DATA_VOLUME:
			title = "Data Use Is High";
			break;

		case LOW_DATA_VOLUME:
			title = "Data Use Is Low";
			break;

		case COST_OF_DATA_LOW:
			title = "Data Cost Low";
			break;

		case COST_OF_DATA_HIGH:
			title = "Data Cost High";
			break;

		case POWER_OF_DATA_LOW:
			title = "Data Use = Low Power Cost";
			break;

		case POWER_OF_DATA_HIGH:
			title = "Data Use = High Power Cost";
			break;

		case SEEK_POWER_SAVING:
			title = "Optimise for Power Saving";
			break;

		case SEEK_PERFORMANCE:
			title = "Optimise for Performance";
			break;

		case SEEK_MOBILITY:
			title = "Optimise for Mobility";
			break;

		case MAINTAIN_CONNECTION:
			title = "Seamlessness Important";
			break;

		case PREFERRED_NETWORK:
			title = "Preferred Network";
			break;

		default:
			title = "Unknown";

		}
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in CREATOR exactly: agent name, hint type
		// name, description, importance, then the properties bundle.
		out.writeString(agentName);
		// The enum does not override toString, so this writes the constant name, which is the form
		// HintType.valueOf needs on the way back in.
		out.writeString(hintType.toString());
		out.writeString(description);
		out.writeDouble(importance);

		// Properties travel as a Bundle of strings and are rebuilt into a fresh map on read.
		Bundle props = new Bundle();
		for (String key : properties.keySet()) {
			props.putString(key, properties.get(key));
		}
		out.writeBundle(props);
	}

	public static final Parcelable.Creator<AgentHint> CREATOR = new Parcelable.Creator<AgentHint>() {
		public AgentHint createFromParcel(Parcel in) {

			String agentName = in.readString();
			String hintTypeStr = in.readString();
			String description = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a HintType constant,
			// and NullPointerException for a null name.
			HintType hintType = HintType.valueOf(hintTypeStr);
			double importance = in.readDouble();

			AgentHint hint = new AgentHint(agentName, hintType, importance);
			if (description != null) {
				hint.setDescription(description);
			}

			// writeToParcel always writes a Bundle, even an empty one, so props is not null for
			// data written by this class.
			Bundle props = in.readBundle();
			for (String key : props.keySet()) {
				hint.setProperty(key, props.getString(key));
			}

			return hint;
		}

		public AgentHint[] newArray(int size) {
			return new AgentHint[size];
		}
	};

	@Override
	public int compareTo(AgentHint other) {
		int result;
		if (other == null) {
			result = -1;
		} else {
			result = getTitle().compareTo(other.getTitle());
			if (result == 0) {
				// Same type. Check if description is set.
				if (description == null) {
					// A hint without a description sorts after one that has a description, and two
					// without a description are equal.
					result = other.description == null ? 0 : 1;
				} else if (other.description == null) {
					result = -1;
				} else {
					result = getDescription().compareTo(other.getDescription());
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "Agent: " + agentName + ", Type: " + hintType;
	}
	
	/**
	 * Serialise this in context of a Policy
	 * 
	 * @param s
	 * @throws IOException
	 */
	public void serialiseXML(XmlSerializer s) throws IOException {
		s.startTag("",
				PolicyXMLConstants.ELEMENT_HINT);
		if (agentName != null) {
			s.attribute("",
					PolicyXMLConstants.ATTRIB_HINT_AGENT_NAME, agentName);
		}
		// The hint type is always written, while agent name and description are left out when
		// null. Importance is written as Double.toString text, so 0.5 becomes "0.5".
		s.attribute("", PolicyXMLConstants.ATTRIB_HINT_HINT, hintType.toString());
		if (description != null) {
			s.attribute("",
					PolicyXMLConstants.ATTRIB_DESCRIPTION, description);
		}
		s.attribute("",
				PolicyXMLConstants.ATTRIB_HINT_IMPORTANCE, Double.toString(importance));

		// Property elements are child content, so they must come after every attribute of the hint
		// element.
		PolicyXMLConstants.serialiseProperties(s, properties);

		s.endTag("",
				PolicyXMLConstants.ELEMENT_HINT);

	}

}
