package uk.co.lannono.smartswitch.core.output.firewall;

import java.util.ArrayList;
import java.util.List;

/**
 * A class containing information about firewall configuration
 *
 */
public class FirewallConfiguration {

    /**
     * The whitelisted protocols on the Iptables firewall
     */
    private List<IptablesInterface.ProtocolInfo> whitelistProtocols = new ArrayList<>();

    /**
     * The blacklisted protocols on the Iptables firewall
     */
    private List<IptablesInterface.ProtocolInfo> blacklistProtocols = new ArrayList<>();

    /**
     * The whitelist user IDs in the Iptables firewall
     */
    private List<Integer> whitelistUIDs = new ArrayList<>();

    /**
     * The blacklist user IDs in the Iptables firewall
     */
    private List<Integer> blacklistUIDs = new ArrayList<>();

    /**
     * The whitelist IPs in the Iptables firewall
     */
    private List<String> whitelistIPs = new ArrayList<>();

    /**
     * The blacklist IPs in the Iptables firewall
     */
    private List<String> blacklistIPs = new ArrayList<>();

    /**
     * Each getter returns the stored list itself, not a copy, so callers fill or clear the
     * configuration through it. Every list starts empty, so none of these getters returns null.
     */
    public List<IptablesInterface.ProtocolInfo> getWhitelistProtocols() {
        return whitelistProtocols;
    }

    public List<IptablesInterface.ProtocolInfo> getBlacklistProtocols() {
        return blacklistProtocols;
    }

    public List<Integer> getWhitelistUIDs() {
        return whitelistUIDs;
    }

    public List<Integer> getBlacklistUIDs() {
        return blacklistUIDs;
    }

    /**
     * IP entries are kept as plain strings. Nothing in this class parses or checks their format.
     */
    public List<String> getWhitelistIPs() {
        return whitelistIPs;
    }

    public List<String> getBlacklistIPs() {
        return blacklistIPs;
    }
}
