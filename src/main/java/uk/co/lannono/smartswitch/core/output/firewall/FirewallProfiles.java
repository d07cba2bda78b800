package uk.co.lannono.smartswitch.core.output.firewall;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;

/**
 * A class that produces minimal and non-minimal firewall profiles, i.e. most and least protection against network activity
 *
 */
public final class FirewallProfiles {

    ///// PROTOCOL DEFINITIONS /////

    public static final IptablesInterface.ProtocolInfo POP3 = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.TCP, 110);
    public static final IptablesInterface.ProtocolInfo IMAP4 = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.TCP, 143);
    public static final IptablesInterface.ProtocolInfo IMAP4_SSL = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.TCP, 993);
    public static final IptablesInterface.ProtocolInfo SMTP = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.TCP, 25);

    /**
     * HTTP and ALT_HTTP use PortType.BOTH. HTTPS and the email protocols use TCP only.
     */
    public static final IptablesInterface.ProtocolInfo HTTP = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.BOTH, 80);
    public static final IptablesInterface.ProtocolInfo HTTPS = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.TCP, 443);
    public static final IptablesInterface.ProtocolInfo ALT_HTTP = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.BOTH, 8080);

    /**
     * XMPP is the only definition built with two port numbers, 5222 and 5228. The other
     * definitions carry a single port.
     */
    public static final IptablesInterface.ProtocolInfo XMPP = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.BOTH, 5222, 5228);
    public static final IptablesInterface.ProtocolInfo MQTT = new IptablesInterface.ProtocolInfo(IptablesInterface.Direction.BOTH, IptablesInterface.PortType.BOTH, 1883);
    
    
    ///// END PROTOCOL DEFINITIONS /////
    
    /**
     * Get a list of web protocols
     */
    public static List<IptablesInterface.ProtocolInfo> getWebProtocols(){
    	// A new list is built on every call, so a caller can add to or combine the result without
    	// touching another caller's list.
    	List<IptablesInterface.ProtocolInfo> prots = new ArrayList<>();
    	prots.add(HTTP);
    	prots.add(HTTPS);
    	prots.add(ALT_HTTP);
    	
    	return prots;
    }
    
    /**
     * Get a list of email protocols
     */
    public static List<IptablesInterface.ProtocolInfo> getEmailProtocols(){
    	List<IptablesInterface.ProtocolInfo> prots = new ArrayList<>();
    	prots.add(POP3);
    	prots.add(IMAP4);
    	prots.add(IMAP4_SSL);
    	prots.add(SMTP);
    	
    	return prots;
    }
    

    /**
     * Apply the minimal (most secure) firewall profile to the device.
     */
    public static void applyMinimalProfile(IptablesInterface firewall, IptablesInterface.FirewallInterface ifc) {
      // The minimal profile whitelists only email, XMPP and MQTT. The web protocols from
      // getWebProtocols are not added.
      List<IptablesInterface.ProtocolInfo> prots = new ArrayList<>();
      prots.addAll(getEmailProtocols());
      prots.add(XMPP);
      prots.add(MQTT);
      
      // Set the firewall mode to whitelist first: a mode change clears the lists
      if (ifc == IptablesInterface.FirewallInterface.BOTH || ifc == IptablesInterface.FirewallInterface.MOBILE) firewall.setMobileMode(IptablesInterface.FirewallMode.WHITELIST);
      // BOTH sets the mode on both interfaces. MOBILE or WIFI sets only the named one.
      if (ifc == IptablesInterface.FirewallInterface.BOTH || ifc == IptablesInterface.FirewallInterface.WIFI) firewall.setWifiMode(IptablesInterface.FirewallMode.WHITELIST);

      // This clears the same list the loop below fills (flag true), so protocols left from an
      // earlier profile are dropped. Re-applying the profile therefore does not stack entries.
      firewall.clearProtocols(true,ifc);
      
      for (IptablesInterface.ProtocolInfo prot : prots){
    	  firewall.addProtocol(true,ifc,prot);
      }

      // Apply the rules
      firewall.applyRules();
  }
    

    /**
     * Clear firewall rules and don't filter any network activity
     */
    public static void clearProfile(IptablesInterface firewall, IptablesInterface.FirewallInterface ifc) {
        // Clear the blacklist and whitelist
        firewall.clearEverything(ifc);

        // Set the firewall mode to open, meaning nothing is filtered
        if (ifc == IptablesInterface.FirewallInterface.BOTH || ifc == IptablesInterface.FirewallInterface.MOBILE) firewall.setMobileMode(IptablesInterface.FirewallMode.OPEN);
        // Only the modes become OPEN here. The lists were already emptied by clearEverything
        // above.
        if (ifc == IptablesInterface.FirewallInterface.BOTH || ifc == IptablesInterface.FirewallInterface.WIFI) firewall.setWifiMode(IptablesInterface.FirewallMode.OPEN);

        // Apply the rules
        firewall.applyRules();
    }

    /**
     * Set the firewall mode for the given interface(s)
     *
     * @param mode the firewall mode to set
     */
    public static void setFirewallMode(IptablesInterface firewall, IptablesInterface.FirewallInterface ifc, IptablesInterface.FirewallMode mode) {
        // Only the mode changes here. Whitelist and blacklist contents are left as they are, and
        // applyRules pushes the result.
        if (ifc == IptablesInterface.FirewallInterface.BOTH || ifc == IptablesInterface.FirewallInterface.MOBILE) firewall.setMobileMode(mode);
        if (ifc == IptablesInterface.FirewallInterface.BOTH || ifc == IptablesInterface.FirewallInterface.WIFI) firewall.setWifiMode(mode);
        firewall.applyRules();
    }

    /**
     * Always targets the mobile interface. Protocols are added to the mobile whitelist without
     * clearing it first, so earlier entries stay.
     */
    public static void applyRoamingPCRFOnlyProfile(IptablesInterface firewall, ChangeInfo change, IptablesInterface.FirewallInterface ifc){
       // Apply protocol while roaming
       firewall.setMobileMode(IptablesInterface.FirewallMode.WHITELIST);
       firewall.addProtocol(true,IptablesInterface.FirewallInterface.MOBILE,HTTP);
       firewall.addProtocol(true,IptablesInterface.FirewallInterface.MOBILE,ALT_HTTP);
       firewall.addProtocol(true,IptablesInterface.FirewallInterface.MOBILE,MQTT);
       firewall.addProtocol(true,IptablesInterface.FirewallInterface.MOBILE,XMPP);
       firewall.applyRules();
    }
}
