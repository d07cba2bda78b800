/*
 * Contract for each supporting agent: a name, which TopLevelAgent uses as its map key, and a list
 * of changes proposed from the current hints.
 */
package uk.co.lannono.smartswitch.core.agents;

import java.util.List;
import java.util.Set;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

public interface SupportingAgentIfc {

	String getName();

	List<ChangeInfo> proposeChanges(Set<AgentHint> hints);
}
