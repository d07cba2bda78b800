package uk.co.lannono.smartswitch.core.policy.outputs;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;

/**
 * An interface to cover different types of action which the system is capable
 * of implementing
 *
 */
public interface ActionIfc {

	/**
	 * Get the changes this action involves
	 * 
	 * @return
	 */
	public List<ChangeInfo> getChanges();

	/**
	 * Get the title of this action.
	 * 
	 * @return
	 */
	public String getTitle();

	/**
	 * Get the description of this action
	 * 
	 * @return
	 */
	public String getDescription();

	/**
	 * Set the title of the action
	 * 
	 * @param title
	 */
	public void setTitle(String title);

	/**
	 * Set the description for the action
	 * 
	 * @param description
	 */
	public void setDescription(String description);

	/**
	 * Serialise - presumably within the context of serialising a Policy.
	 * Requires usual IOException handling
	 * 
	 * @param s
	 * @throws IOException
	 */
	public void serialiseXML(XmlSerializer s) throws IOException;
}
