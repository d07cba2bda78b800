package uk.co.lannono.smartswitch.core.policy.outputs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;

/**
 * An action which just corresponds to an explicit change - no implicit changes
 * needed to be considered
 * 
 */
public class ExplicitAction implements ActionIfc {

	/**
	 * Every method except setTitle goes through change, so a null change makes them throw
	 * NullPointerException.
	 */
	private ChangeInfo change;

	public ExplicitAction(ChangeInfo change) {
		this.change = change;
	}

	public List<ChangeInfo> getChanges() {
		// A new one-element list is built on each call, so changing the returned list does not
		// change this action.
		List<ChangeInfo> result = new ArrayList<ChangeInfo>();
		result.add(change);
		return result;
	}

	/**
	 * The title belongs to the wrapped change, and setTitle ignores its argument.
	 */
	public String getTitle() {
		return change.getTitle();
	}
	
	/**
	 * Set the title of the action
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Do nothing - this is a feature of the inner ChangeInfo
	}

	public String getDescription() {
		return change.getDescription();
	}

	public void setDescription(String description) {
		change.setDescription(description);
	}

	public void serialiseXML(XmlSerializer s) throws IOException {
		change.serialiseXML(s);
	}
}
