/*
 * Holds an ordered list of ChangeInfo changes with an optional title and description. It writes
 * them out as one action-sequence XML element, whose attributes come from the description and
 * title and whose children are each change's own serialised XML, in list order.
 */
package uk.co.lannono.smartswitch.core.policy.outputs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

/**
 * A sequence of actions which modify the system state
 * 
 */
public class ActionSequence implements ActionIfc {

	private List<ChangeInfo> changes;

	private String title;

	private String description;

	public ActionSequence() {
		changes = new ArrayList<ChangeInfo>();
	}

	public ActionSequence(List<ChangeInfo> changes) {
		// Stores the given list itself rather than a copy, so addChange appends to the caller's
		// list.
		this.changes = changes;

	}

	public void addChange(ChangeInfo change) {
		changes.add(change);
	}

	public List<ChangeInfo> getChanges() {
		return changes;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void serialiseXML(XmlSerializer s) throws IOException {
		s.startTag("",
				PolicyXMLConstants.ELEMENT_ACTION_SEQ);
		// Attributes must be written before any child change tags. A null description or title is
		// simply left out.
		if (description != null) {
			s.attribute("",
					PolicyXMLConstants.ATTRIB_DESCRIPTION, description);
		}
		if (title != null) {
			s.attribute("",
					PolicyXMLConstants.ATTRIB_NAME, title);
		}
		for (ChangeInfo c : changes) {
			c.serialiseXML(s);
		}
		s.endTag("",
				PolicyXMLConstants.ELEMENT_ACTION_SEQ);
	}

}
