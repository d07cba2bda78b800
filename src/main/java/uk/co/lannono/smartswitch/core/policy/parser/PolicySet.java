package uk.co.lannono.smartswitch.core.policy.parser;

import java.util.List;

import uk.co.lannono.smartswitch.core.policy.Policy;

/**
 * Overall class representing a set of Policies as originally specified. This is
 * used to insulate the Policies producer (the PolicyParser) from the
 * consumer.
 * In particular the ruleset is wrapped within another class so that additional
 * metadata regarding how these policies might be merged with existing policies
 * can be embedded within the XML
 * 
 */
public class PolicySet {
	
	/**
	 * The policies
	 */
	private List<Policy> policies;
	
	/**
	 * The integration mode
	 */
	private PolicyParser.PolicyIntegrationMode integration;
	
	/**
	 * The list is kept as given, not copied, so changes made through getPolicies also reach the
	 * list the caller passed in.
	 */
	public PolicySet(List<Policy> policies, PolicyParser.PolicyIntegrationMode integration) {
		this.policies = policies;
		this.integration = integration;
	}
	
	public List<Policy> getPolicies() {
		return policies;
	}
	
	public PolicyParser.PolicyIntegrationMode getIntegrationMode() {
		return integration;
	}

}
