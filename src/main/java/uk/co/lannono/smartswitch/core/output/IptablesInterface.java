/*
 * Builds a shell script of iptables commands from a firewall mode and rule lists for each
 * interface, then runs it through ScriptRunner once busybox and iptables are deployed. Callers
 * fill the eight protocol and UID lists with addProtocol, addApplication or addUID and pick a
 * FirewallMode for mobile and for wifi. They then call applyRules, which empties every custom
 * chain and rebuilds it on each run. Every generated command ends in an exit with a running
 * number, so a non-zero exit code from the script identifies the command that failed. clearRules
 * flushes the same chains, and the applied and lastScript fields let applyRules skip a rebuild
 * that would give an identical script.
 */
package uk.co.lannono.smartswitch.core.output;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.root.ScriptRunner;
import uk.co.lannono.smartswitch.root.ToolDeployment;

/** Generates a script for configuring the firewall on the device and runs it.
 * (Currently always replaces previous firewall rules)
 *
 *  Chains:
 *  IPT_I -> SS_C_I
 *  IPT_O -> SS_C_O
 *  SS_C_I -> SS_M_I, SS_W_I
 *  SS_C_O -> SS_M_O, SS_W_O
 *  SS_M_I -> SS_REJECT
 *  SS_W_I -> SS_REJECT
 *  SS_M_O -> SS_REJECT
 *  SS_W_O -> SS_REJECT
 *
 *  SS_C_O = permanently whitelisted UIDs = RETURN
 *  SS_C_I/O = permanently whitelisted protocols (DNS, DHCP) = RETURN
 */
public class IptablesInterface {
    /**
     * BOTH adds to, or clears, both the mobile and the wifi lists in the add and clear methods.
     */
    public enum FirewallInterface {MOBILE, WIFI, BOTH};
    /**
     * Each interface has its own mode, and applyRules turns each value into a sequence of rule
     * groups; OPEN adds no rules, so its chains stay empty after the flush.
     */
    public enum FirewallMode {OPEN, BLACKLIST, WHITELIST, COMBINED_PRIORITY_BLACK, COMBINED_PRIORITY_WHITE, CLOSED};
    /**
     * BOTH expands to one tcp and one udp rule per direction in generateProtocolCommands.
     */
    public enum PortType {TCP, UDP, BOTH};
    /**
     * BOTH expands to an INCOMING and an OUTGOING rule. OUTGOING matches on --dport in the out
     * chain, and INCOMING matches on --sport in the in chain.
     */
    public enum Direction {INCOMING, OUTGOING, BOTH};

    private final static String IPTABLES_VAR = "IPTABLES";
    /**
     * Shell reference to the variable set in getScriptHeader, so the header has to come before any
     * command that uses it.
     */
    private final static String IPTABLES_REF = "$" + IPTABLES_VAR;
    private final static String GREP_VAR = "GREP";
    /**
     * Expands to the busybox grep command defined in the header; it tests whether OUTPUT or INPUT
     * already jumps to a base chain.
     */
    private final static String GREP_REF = "$" + GREP_VAR;

    private static final String TAG = IptablesInterface.class.getSimpleName();


    /**
     * Built-in chains that the two base chains are hooked into; all the other names are custom
     * chains created by the apply script.
     */
    private final static String CHAIN_ID_IPT_OUT = "OUTPUT";
    private final static String CHAIN_ID_IPT_IN = "INPUT";
    private final static String CHAIN_ID_BASE_OUT = "ss-chain-out";
    private final static String CHAIN_ID_BASE_IN = "ss-chain-in";
    /**
     * Holds a single REJECT rule, so a jump here rejects the packet. CLOSED, WHITELIST and
     * COMBINED_PRIORITY_BLACK end their interface chains with a jump to it.
     */
    private final static String CHAIN_ID_REJECT = "ss-reject";
    private final static String CHAIN_ID_MOBILE_OUT = "ss-mobile-out";
    private final static String CHAIN_ID_WIFI_OUT = "ss-wifi-out";
    private final static String CHAIN_ID_MOBILE_IN = "ss-mobile-in";
    private final static String CHAIN_ID_WIFI_IN = "ss-wifi-in";

    /**
     * Built-in iptables targets. RETURN leaves the current custom chain and resumes in the calling
     * chain, which is how whitelist rules let packets through.
     */
    private final static String TARGET_REJECT = "REJECT";
    private final static String TARGET_RETURN = "RETURN";

    /**
     * Discards both output streams of the existence test in generateNewChainCommand, so a missing
     * chain yields only a failing status.
     */
    private final static String REDIRECT_CONS = " >/dev/null 2>/dev/null";


    /**
     * The trailing + is the iptables wildcard, so rmnet+ matches rmnet0, rmnet1 and so on. Each
     * name gets its own jump rule out of both base chains.
     */
    private final static String[] NET_IFC_MOBILE = new String[]{"rmnet+", "ppp+"};
    private final static String[] NET_IFC_WIFI = new String[]{"eth+", "wlan+", "tiwlan+"};

    /**
     * Supplies the cache directory for the tool paths, the package manager for UID lookup and the
     * app's own UID.
     */
    private Context context;

    /**
     * Numbers each generated command in the order it is built. applyRules resets it to 1, so the
     * first command of an apply script exits with 1 on failure, the second with 2, and so on.
     */
    private int exitCodeCounter = 1;
    /**
     * Text of the last apply script handed to ScriptRunner, or null when none has been recorded or
     * the last run failed.
     */
    private String lastScript = null;

    private FirewallMode modeForMobile = FirewallMode.OPEN;
    private FirewallMode modeForWifi = FirewallMode.OPEN;

    /**
     * Only stored and returned here; applyRules and clearRules do not read it.
     */
    private boolean enabled = false;
    /**
     * Set true in applyRules right after tool deployment succeeds, and false again by the next
     * clearRules; clearRules does nothing while it is false.
     */
    private boolean applied = false;

    /**
     * Rule lists per interface. A mode change on an interface empties all four of that interface's
     * lists, and only applyRules turns them into commands.
     */
    private List<ProtocolInfo> whitelistMobileProtocols = new ArrayList<ProtocolInfo>();
    private List<ProtocolInfo> whitelistWifiProtocols = new ArrayList<ProtocolInfo>();
    private List<ProtocolInfo> blacklistMobileProtocols = new ArrayList<ProtocolInfo>();
    private List<ProtocolInfo> blacklistWifiProtocols = new ArrayList<ProtocolInfo>();

    /**
     * UIDs are matched with the owner module and go only to the out chain of their interface.
     */
    private List<Integer> whitelistMobileUIDs = new ArrayList<Integer>();
    private List<Integer> whitelistWifiUIDs = new ArrayList<Integer>();
    private List<Integer> blacklistMobileUIDs = new ArrayList<Integer>();
    private List<Integer> blacklistWifiUIDs = new ArrayList<Integer>();

    public IptablesInterface(Context context){
        this.context = context;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isApplied(){
        return applied;
    }

    /** Ensures the required tools (busybox, iptables) have been deployed. */
    public boolean deployTools(){
        // Busybox is deployed first and iptables only if that succeeded; the first failure returns
        // false at once.
        ToolDeployment deployer = new ToolDeployment(context);
        if (!deployer.deployBusybox()) {
            return false;
        }

        if (!deployer.deployIptables()) {
            return false;
        }

        return true;
    }

    /** Applies all rules.
     */
    public synchronized void applyRules(){
        // Without both tools the script cannot run, so the method returns and leaves applied,
        // lastScript and the firewall as they were.
        boolean toolsOK = deployTools();
        if (!toolsOK) {
            SSLogger.error(TAG, "Tools didn't deploy");
            return;
        }

        // The earlier value decides whether the duplicate check below may skip the run. After
        // clearRules it is false, so the next apply always runs, even if its text matches
        // lastScript.
        boolean wasApplied = applied;
        // Set before the script runs and left true even if the run fails; a failed run clears
        // lastScript instead, so the next call rebuilds and reruns.
        applied = true;
        // The counter's values appear in the script text, so restarting at 1 makes identical rule
        // sets produce identical text, which the comparison with lastScript relies on.
        exitCodeCounter = 1;

        StringBuilder applyScript = new StringBuilder();
        // The header comes first so that $IPTABLES and $GREP are defined. Chain setup and the
        // permanent whitelist follow, then the per-mode rules appended below.
        applyScript.append(getScriptHeader());
        applyScript.append(getApplySetupScript());

        // Base chains parts (Mobile and Wifi egress and ingress)
        //  Whitelist mode - add permit rules then reject
        //  Blacklist mode - add deny rules (catch-all is permit)
        //  Combined priority black - add deny rules, then permit rules, then catch all = reject
        //  Combined priority white - add permit rules, then deny rules, then catch all = permit
        //  Open mode - nothing to do
        //  Closed mode - catch all = reject
        if(modeForMobile == FirewallMode.CLOSED){
            applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_OUT, CHAIN_ID_REJECT));
            applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_IN, CHAIN_ID_REJECT));
        } else if(modeForMobile == FirewallMode.WHITELIST) {
            // Permit rules are written before the catch-all jump because iptables stops at the
            // first terminal match; a jump written first would reject everything.
            applyScript.append(generateMobileWhitelistCommands());
            applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_OUT, CHAIN_ID_REJECT));
            applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_IN, CHAIN_ID_REJECT));
        } else if(modeForMobile == FirewallMode.BLACKLIST) {
            // No catch-all is added. A packet matching no deny rule reaches the end of its mobile
            // chain, resumes in the base chain and then goes on in OUTPUT or INPUT.
            applyScript.append(generateMobileBlacklistCommands());
        } else if(modeForMobile == FirewallMode.COMBINED_PRIORITY_BLACK) {
            // Deny rules come first, so a UID or port that is in both lists is rejected before its
            // permit rule is reached.
            applyScript.append(generateMobileBlacklistCommands());
            applyScript.append(generateMobileWhitelistCommands());
            applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_OUT, CHAIN_ID_REJECT));
            applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_IN, CHAIN_ID_REJECT));
        } else if(modeForMobile == FirewallMode.COMBINED_PRIORITY_WHITE) {
            // Permit rules come first here, so an entry in both lists is let through, and anything
            // else not denied falls off the end of the chain.
            applyScript.append(generateMobileWhitelistCommands());
            applyScript.append(generateMobileBlacklistCommands());
        }

        // Wifi uses the same mode mapping, chosen independently and written into the wifi chains.
        // OPEN matches no branch and leaves those chains empty.
        if(modeForWifi == FirewallMode.CLOSED){
            applyScript.append(generatePassCommand(CHAIN_ID_WIFI_OUT, CHAIN_ID_REJECT));
            applyScript.append(generatePassCommand(CHAIN_ID_WIFI_IN, CHAIN_ID_REJECT));
        } else if(modeForWifi == FirewallMode.WHITELIST) {
            applyScript.append(generateWifiWhitelistCommands());
            applyScript.append(generatePassCommand(CHAIN_ID_WIFI_OUT, CHAIN_ID_REJECT));
            applyScript.append(generatePassCommand(CHAIN_ID_WIFI_IN, CHAIN_ID_REJECT));
        } else if(modeForWifi == FirewallMode.BLACKLIST) {
            applyScript.append(generateWifiBlacklistCommands());
        } else if(modeForWifi == FirewallMode.COMBINED_PRIORITY_BLACK) {
            applyScript.append(generateWifiBlacklistCommands());
            applyScript.append(generateWifiWhitelistCommands());
            applyScript.append(generatePassCommand(CHAIN_ID_WIFI_OUT, CHAIN_ID_REJECT));
            applyScript.append(generatePassCommand(CHAIN_ID_WIFI_IN, CHAIN_ID_REJECT));
        } else if(modeForWifi == FirewallMode.COMBINED_PRIORITY_WHITE) {
            applyScript.append(generateWifiWhitelistCommands());
            applyScript.append(generateWifiBlacklistCommands());
        }

        String scriptStr = applyScript.toString();
        // A script identical to the last one built is skipped while its rules are still applied.
        // lastScript is recorded before the script runs, and forgotten again if that run fails.
        if(wasApplied && lastScript != null && scriptStr.equals(lastScript)){
            SSLogger.debug(TAG, "Not running duplicate script");
            return;
        }
        lastScript = scriptStr;

        ScriptRunner iptRunner = new ScriptRunner(context, applyScript.toString());
        // exitCode stays 0 when runScript throws, so an IOException is logged once in the catch
        // and not again by the exit-code check below.
        int exitCode = 0;
        try {
            iptRunner.runScript();
            exitCode = iptRunner.getExitCode();
        } catch (IOException e) {
            SSLogger.error(TAG, "Apply script runner failed", e);
            e.printStackTrace();
            lastScript = null;
        }

        // A non-zero code is the number that exitCodeCounter gave to the failing command.
        if (exitCode != 0) {
            SSLogger.error(TAG, "Apply script runner exited with code " + exitCode);
            lastScript = null;
        }
    }

    /** Removes all rules. */
    public synchronized void clearRules(){
        // Nothing runs unless applyRules got past tool deployment since the last clear.
        if(!applied){
            return;
        }
        // Cleared before the run, so a failing clear script still counts as cleared and the next
        // applyRules skips the duplicate check.
        applied = false;

        // Only flushes are issued. The seven chains and the OUTPUT and INPUT jumps stay in place,
        // but an empty base chain sends each packet straight back to the built-in chain.
        String head = getScriptHeader();
        String oChain = generateFlushCommand(CHAIN_ID_BASE_OUT);
        String iChain = generateFlushCommand(CHAIN_ID_BASE_IN);
        String reject = generateFlushCommand(CHAIN_ID_REJECT);
        String egressM = generateFlushCommand(CHAIN_ID_MOBILE_OUT);
        String egressW = generateFlushCommand(CHAIN_ID_WIFI_OUT);
        String ingressM = generateFlushCommand(CHAIN_ID_MOBILE_IN);
        String ingressW = generateFlushCommand(CHAIN_ID_WIFI_IN);

        ScriptRunner iptRunner = new ScriptRunner(context, head + oChain + iChain + reject + egressM + egressW + ingressM + ingressW);
        int exitCode = 0;
        try {
            iptRunner.runScript();
            exitCode = iptRunner.getExitCode();
        } catch (IOException e) {
            // A thrown IOException leaves exitCode at 0, so only the stack trace reports it.
            e.printStackTrace();
        }

        if (exitCode != 0) {
            SSLogger.error(TAG, "Clear script runner exited with code " + exitCode);
        }
    }

    /**
     * The -L listing succeeds if the chain exists, so --new runs only for a missing chain and
     * repeated applies do not fail on existing chains. Example with the counter at 3: $IPTABLES -L
     * ss-reject >/dev/null 2>/dev/null || $IPTABLES --new ss-reject || exit 3.
     */
    private String generateNewChainCommand(String chainName){
        StringBuilder sb = new StringBuilder();
        sb.append(IPTABLES_REF).append(" -L ").append(chainName).append(REDIRECT_CONS)
          .append(" || ").append(IPTABLES_REF).append(" --new ").append(chainName);
        sb.append(" || exit ").append(exitCodeCounter++);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Appends the OUTPUT jump to ss-chain-out only when grep finds no ss-chain-out in the OUTPUT
     * listing, so repeated applies keep a single jump. grep -q prints nothing and only sets the
     * status that || tests.
     */
    private String generateAddChainToOutputCommand(){
        StringBuilder sb = new StringBuilder();
        sb.append(IPTABLES_REF).append(" -L ").append(CHAIN_ID_IPT_OUT)
          .append(" | ").append(GREP_REF).append(" -q ").append(CHAIN_ID_BASE_OUT)
          .append(" || ").append(IPTABLES_REF).append(" -A ").append(CHAIN_ID_IPT_OUT).append(" -j ").append(CHAIN_ID_BASE_OUT);
        sb.append(" || exit ").append(exitCodeCounter++);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Same check-then-append as the OUTPUT variant, for INPUT and ss-chain-in.
     */
    private String generateAddChainToInputCommand(){
        StringBuilder sb = new StringBuilder();
        sb.append(IPTABLES_REF).append(" -L ").append(CHAIN_ID_IPT_IN)
          .append(" | ").append(GREP_REF).append(" -q ").append(CHAIN_ID_BASE_IN)
          .append(" || ").append(IPTABLES_REF).append(" -A ").append(CHAIN_ID_IPT_IN).append(" -j ").append(CHAIN_ID_BASE_IN);
        sb.append(" || exit ").append(exitCodeCounter++);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Empties a chain but keeps the chain and any jumps into it; -F fails on a chain that does not
     * exist, and that failure exits the script.
     */
    private String generateFlushCommand(String chainName){
        StringBuilder sb = new StringBuilder();
        sb.append(IPTABLES_REF).append(" -F ").append(chainName);
        sb.append(" || exit ").append(exitCodeCounter++);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Unconditional jump with no interface or protocol match, used for catch-all rules such as the
     * jump into ss-reject.
     */
    private String generatePassCommand(String thisChain, String nextChain){
        return generatePassCommand(thisChain, nextChain, null, null, null);
    }
    /**
     * Builds one -A rule, and a null argument leaves out its part. Example: (ss-chain-out,
     * ss-mobile-out, rmnet+, null, null) with the counter at 35 gives $IPTABLES -A ss-chain-out -o
     * rmnet+ -j ss-mobile-out || exit 35. iptOptions goes after the -j target.
     */
    private String generatePassCommand(String thisChain, String nextChain, String netInterface, String protocolOptions, String iptOptions){
        StringBuilder sb = new StringBuilder();
        sb.append(IPTABLES_REF).append(" -A ").append(thisChain);
        if(netInterface != null){
            // Packets reached from INPUT have only an incoming interface.
            sb.append(CHAIN_ID_BASE_IN.equals(thisChain) ? " -i " : " -o ").append(netInterface);
        }
        if(protocolOptions != null){
            sb.append(" -p ").append(protocolOptions);
        }
        sb.append(" -j ").append(nextChain);
        if(iptOptions != null){
            sb.append(" ").append(iptOptions);
        }
        sb.append(" || exit ").append(exitCodeCounter++);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Matches packets by the UID that owns the socket. Example: (ss-mobile-out, RETURN, 10057)
     * gives $IPTABLES -A ss-mobile-out -m owner --uid-owner 10057 -j RETURN || exit n.
     */
    private String generateUIDBasedPassCommand(String currentChain, String nextChain, int uid){
        StringBuilder sb = new StringBuilder();
        sb.append(IPTABLES_REF).append(" -A ").append(currentChain);
        sb.append(" -m owner --uid-owner ").append(uid);
        sb.append(" -j ").append(nextChain);
        sb.append(" || exit ").append(exitCodeCounter++);
        sb.append("\n");
        return sb.toString();
    }

    /** Generates a string that contains the details about where the tools (iptables, busybox) are located. */
    private String getScriptHeader(){
        // The paths are built from the cache directory, so the script runs the iptables and
        // busybox binaries found there and not copies on the system path.
        File cacheDir = context.getCacheDir();

        StringBuilder header = new StringBuilder();
        header.append(IPTABLES_VAR).append("=").append(cacheDir).append("/iptables").append("\n");
        header.append("BUSYBOX").append("=").append(cacheDir).append("/busybox").append("\n");
        // The value is quoted because it contains a space; $GREP then expands to the busybox
        // binary followed by the grep applet name.
        header.append(GREP_VAR).append("=\"").append("$BUSYBOX").append(" grep").append("\"").append("\n");
        header.append("ECHO").append("=\"").append("$BUSYBOX").append(" echo").append("\"").append("\n");
        header.append("\n");

        return header.toString();
    }

    /**
     * Order matters. The chains must exist before the base chains are hooked into OUTPUT and INPUT
     * and before rules are appended, and the flush removes the last apply's rules so the appends
     * below do not pile onto them.
     */
    private String getApplySetupScript(){
        StringBuilder applySetupScript = new StringBuilder();

        // Add new chains
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_BASE_OUT));
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_BASE_IN));
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_REJECT));
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_MOBILE_OUT));
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_WIFI_OUT));
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_MOBILE_IN));
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_WIFI_IN));

        // Add base chains to OS chains if not already present
        applySetupScript.append(generateAddChainToOutputCommand());
        applySetupScript.append(generateAddChainToInputCommand());

        applySetupScript.append(generateFlushCommand(CHAIN_ID_BASE_OUT));
        applySetupScript.append(generateFlushCommand(CHAIN_ID_BASE_IN));
        applySetupScript.append(generateFlushCommand(CHAIN_ID_REJECT));
        applySetupScript.append(generateFlushCommand(CHAIN_ID_MOBILE_OUT));
        applySetupScript.append(generateFlushCommand(CHAIN_ID_WIFI_OUT));
        applySetupScript.append(generateFlushCommand(CHAIN_ID_MOBILE_IN));
        applySetupScript.append(generateFlushCommand(CHAIN_ID_WIFI_IN));
        // After the flush, ss-reject gets back its single REJECT rule, so every jump into it
        // rejects.
        applySetupScript.append(generatePassCommand(CHAIN_ID_REJECT, TARGET_REJECT));

        // Permanent entries go into the base chains before the interface jumps, so DNS, DHCP and
        // this app's own outgoing traffic return before reaching any mode rules, even in CLOSED
        // mode.
        applySetupScript.append(generatePermanentWhitelistCommands());

        // Mobile interface
        for(String ifc : NET_IFC_MOBILE){
            // Each interface pattern sends outgoing packets (matched by -o) and incoming packets
            // (matched by -i) to the interface chain. A packet on an interface that matches no
            // pattern passes through the base chain untouched.
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_OUT, CHAIN_ID_MOBILE_OUT, ifc, null, null));
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_IN, CHAIN_ID_MOBILE_IN, ifc, null, null));
        }

        // Wifi interface
        for(String ifc : NET_IFC_WIFI){
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_OUT, CHAIN_ID_WIFI_OUT, ifc, null, null));
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_IN, CHAIN_ID_WIFI_IN, ifc, null, null));
        }

        return applySetupScript.toString();
    }

    /** Generates iptables pass commands for any permanent whitelist entries. */
    private String generatePermanentWhitelistCommands() {
        // Produces one owner rule for this app's UID, when one was found, and six protocol rules:
        // four for DNS and one for each of the two DHCP entries.
        StringBuilder result = new StringBuilder();

        // Application UIDs
        List<Integer> permUIDs = getPermanentWhitelistUIDs();
        for (int uid : permUIDs) {
            // The owner match only works on outgoing packets, so UIDs go to the out chain alone.
            result.append(generateUIDBasedPassCommand(CHAIN_ID_BASE_OUT, TARGET_RETURN, uid));
        }

        // Protocols
        String protCmd = generateProtocolCommands(getPermanentWhitelistProtocolInfos(), CHAIN_ID_BASE_IN, CHAIN_ID_BASE_OUT, true);
        result.append(protCmd);

        return result.toString();
    }

    /**
     * Expands each entry into one rule per protocol and direction, with a jump to RETURN for a
     * whitelist or REJECT otherwise. Example: DNS (BOTH, BOTH, 53) gives four rules: tcp --sport
     * 53 in chainIN, tcp --dport 53 in chainOUT, and the same two for udp. An empty list gives an
     * empty string.
     */
    private String generateProtocolCommands(List<ProtocolInfo> protocolList, String chainIN, String chainOUT, boolean whitelist){
        StringBuilder result = new StringBuilder();
        String forwardCommand = whitelist ? TARGET_RETURN : TARGET_REJECT;

        for(ProtocolInfo protInfo : protocolList){
            Direction[] directions;
            if(protInfo.direction == Direction.BOTH){
                directions = new Direction[]{Direction.INCOMING, Direction.OUTGOING};
            } else {
                directions = new Direction[]{protInfo.direction};
            }

            String[] protocols;
            if(protInfo.portType == PortType.TCP){
                protocols = new String[]{"tcp"};
            } else if(protInfo.portType == PortType.UDP){
                protocols = new String[]{"udp"};
            } else if(protInfo.portType == PortType.BOTH){
                protocols = new String[]{"tcp", "udp"};
            } else {
                // A null port type matches none of the branches and yields no rules for that
                // entry.
                protocols = new String[]{};
            }

            for(String protocol : protocols){
                for(Direction direction : directions){
                    String chain;
                    String portString;
                    if(direction == Direction.OUTGOING){
                        chain = chainOUT;
                        portString = "--dport";
                    } else if(direction == Direction.INCOMING){
                        chain = chainIN;
                        portString = "--sport";
                    } else {
                        // Reached only by an entry whose direction is null but whose port type is
                        // set, since BOTH was expanded above. The exception is unchecked and ends
                        // applyRules.
                        throw new InvalidParameterException("Invalid direction within rule writer");
                    }

                    String portNumberString;
                    // A single port is written as one number and a range as start:end; for
                    // example, 6000 and 6010 give 6000:6010, the range form iptables accepts.
                    if(protInfo.startPort == protInfo.endPort){
                        portNumberString = Integer.toString(protInfo.endPort);
                    } else {
                        portNumberString = protInfo.startPort + ":" + protInfo.endPort;
                    }

                    StringBuilder protocolOptions = new StringBuilder();
                    protocolOptions.append(protocol).append(" ").append(portString).append(" ").append(portNumberString);

                    String cmd = generatePassCommand(chain, forwardCommand, null, protocolOptions.toString(), null);
                    result.append(cmd);
                }
            }
        }

        return result.toString();
    }

    /**
     * Writes one owner rule per UID in list order, so a UID listed twice gets two rules.
     */
    private String generateApplicationCommands(List<Integer> uids, String chain, boolean whitelist){
        StringBuilder result = new StringBuilder();
        String forwardCommand = whitelist ? TARGET_RETURN : TARGET_REJECT;

        for(Integer uid : uids){
            result.append(generateUIDBasedPassCommand(chain, forwardCommand, uid));
        }

        return result.toString();
    }

    /**
     * Wifi deny rules: protocol rules come before UID rules, and UID rules go only into the out
     * chain.
     */
    private String generateWifiBlacklistCommands() {
        String protCmd = generateProtocolCommands(blacklistWifiProtocols, CHAIN_ID_WIFI_IN, CHAIN_ID_WIFI_OUT, false);
        String appCmd = generateApplicationCommands(blacklistWifiUIDs, CHAIN_ID_WIFI_OUT, false);
        return protCmd + appCmd;
    }

    private String generateWifiWhitelistCommands() {
        String protCmd = generateProtocolCommands(whitelistWifiProtocols, CHAIN_ID_WIFI_IN, CHAIN_ID_WIFI_OUT, true);
        String appCmd = generateApplicationCommands(whitelistWifiUIDs, CHAIN_ID_WIFI_OUT, true);
        return protCmd + appCmd;
    }

    private String generateMobileBlacklistCommands() {
        String protCmd = generateProtocolCommands(blacklistMobileProtocols, CHAIN_ID_MOBILE_IN, CHAIN_ID_MOBILE_OUT, false);
        String appCmd = generateApplicationCommands(blacklistMobileUIDs, CHAIN_ID_MOBILE_OUT, false);
        return protCmd + appCmd;
    }

    private String generateMobileWhitelistCommands() {
        String protCmd = generateProtocolCommands(whitelistMobileProtocols, CHAIN_ID_MOBILE_IN, CHAIN_ID_MOBILE_OUT, true);
        String appCmd = generateApplicationCommands(whitelistMobileUIDs, CHAIN_ID_MOBILE_OUT, true);
        return protCmd + appCmd;
    }

    /** Get a list of UIDs that should always be permitted. */
    public List<Integer> getPermanentWhitelistUIDs(){
        List<Integer> whitelist = new ArrayList<Integer>();

        // SmartSwitch itself is always permitted
        int ssUID = context.getApplicationInfo().uid;
        // When the UID is -1 the list stays empty, so no owner rule is written.
        if(ssUID != -1){
            whitelist.add(ssUID);
        }

        return whitelist;
    }

    /**
     * Builds a new list on each call: DNS port 53 on both transports and in both directions, plus
     * UDP port 67 matched by destination port going out and by source port coming in.
     */
    public List<ProtocolInfo> getPermanentWhitelistProtocolInfos(){
        List<ProtocolInfo> results = new ArrayList<ProtocolInfo>();

        results.add(new ProtocolInfo(Direction.BOTH, PortType.BOTH, 53)); // DNS
        results.add(new ProtocolInfo(Direction.OUTGOING, PortType.UDP, 67)); // DHCP server
        results.add(new ProtocolInfo(Direction.INCOMING, PortType.UDP, 67)); // DHCP server replies

        return results;
    }

    /**
     * A changed mode empties every whitelist and blacklist entry of the mobile interface, so
     * entries must be added again after the switch; setting the same mode keeps them. Neither path
     * touches the live firewall until applyRules runs.
     */
    public void setMobileMode(FirewallMode mode){
        if(mode != modeForMobile){
            clearEverything(FirewallInterface.MOBILE);
            modeForMobile = mode;
        }
    }

    public FirewallMode getMobileMode() {
        return modeForMobile;
    }

    /**
     * Same as setMobileMode, for the wifi lists.
     */
    public void setWifiMode(FirewallMode mode){
        if(mode != modeForWifi){
            clearEverything(FirewallInterface.WIFI);
            modeForWifi = mode;
        }
    }

    public FirewallMode getWifiMode() {
        return modeForWifi;
    }

    /**
     * Entries are appended without a duplicate check, and with BOTH the same object goes into both
     * interface lists.
     */
    public void addProtocol(boolean whitelist, FirewallInterface interf, ProtocolInfo protInfo){
        if(whitelist){
            if(interf == FirewallInterface.MOBILE || interf == FirewallInterface.BOTH){
                whitelistMobileProtocols.add(protInfo);
            }
            if(interf == FirewallInterface.WIFI || interf == FirewallInterface.BOTH){
                whitelistWifiProtocols.add(protInfo);
            }
        } else {
            if(interf == FirewallInterface.MOBILE || interf == FirewallInterface.BOTH){
                blacklistMobileProtocols.add(protInfo);
            }
            if(interf == FirewallInterface.WIFI || interf == FirewallInterface.BOTH){
                blacklistWifiProtocols.add(protInfo);
            }
        }
    }

    /**
     * Looks up the package's UID and passes it to addUID; an unknown package is logged and nothing
     * is added.
     */
    public synchronized void addApplication(boolean whitelist, FirewallInterface interf, String packageName){
        PackageManager packMgr = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = packMgr.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            SSLogger.error(TAG, "Exception getting UID for app " + packageName, e);
            return;
        }
        int uid = appInfo.uid;
        if(uid == -1){
            SSLogger.error(TAG, "Can't find UID for app " + packageName);
            return;
        }

        addUID(whitelist, interf, uid);
    }

    /**
     * The UID is stored as given and becomes rules on the out chain of the chosen interface only
     * at the next applyRules.
     */
    public void addUID(boolean whitelist, FirewallInterface interf, Integer uid){
        if(whitelist){
            if(interf == FirewallInterface.MOBILE || interf == FirewallInterface.BOTH){
                whitelistMobileUIDs.add(uid);
            }
            if(interf == FirewallInterface.WIFI || interf == FirewallInterface.BOTH){
                whitelistWifiUIDs.add(uid);
            }
        } else {
            if(interf == FirewallInterface.MOBILE || interf == FirewallInterface.BOTH){
                blacklistMobileUIDs.add(uid);
            }
            if(interf == FirewallInterface.WIFI || interf == FirewallInterface.BOTH){
                blacklistWifiUIDs.add(uid);
            }
        }
    }

    /**
     * Empties all four lists for the interface, whitelists and blacklists alike.
     */
    public void clearEverything(FirewallInterface interf){
        clearProtocols(true, interf);
        clearProtocols(false, interf);
        clearApplications(true, interf);
        clearApplications(false, interf);
    }

    /**
     * A null interf makes the enum switch throw NullPointerException, and none of the three values
     * reaches the default branch.
     */
    public void clearProtocols(boolean whitelist, FirewallInterface interf){
        if(whitelist){
            switch(interf) {
            case MOBILE:
                whitelistMobileProtocols.clear();
                break;
            case WIFI:
                whitelistWifiProtocols.clear();
                break;
            case BOTH:
                whitelistMobileProtocols.clear();
                whitelistWifiProtocols.clear();
                break;
            default:
                break;
            }
        } else {
            switch(interf) {
            case MOBILE:
                blacklistMobileProtocols.clear();
                break;
            case WIFI:
                blacklistWifiProtocols.clear();
                break;
            case BOTH:
                blacklistMobileProtocols.clear();
                blacklistWifiProtocols.clear();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Mirrors clearProtocols, for the UID lists.
     */
    public void clearApplications(boolean whitelist, FirewallInterface interf){
        if(whitelist){
            switch(interf) {
            case MOBILE:
                whitelistMobileUIDs.clear();
                break;
            case WIFI:
                whitelistWifiUIDs.clear();
                break;
            case BOTH:
                whitelistMobileUIDs.clear();
                whitelistWifiUIDs.clear();
                break;
            default:
                break;
            }
        } else {
            switch(interf) {
            case MOBILE:
                blacklistMobileUIDs.clear();
                break;
            case WIFI:
                blacklistWifiUIDs.clear();
                break;
            case BOTH:
                blacklistMobileUIDs.clear();
                blacklistWifiUIDs.clear();
                break;
            default:
                break;
            }
        }
    }

    /**
     * A port rule made of a direction, a transport and an inclusive port range; the outer class
     * reads the private fields directly.
     */
    public static class ProtocolInfo {
        private Direction direction;
        private PortType portType;
        private int startPort;
        private int endPort;

        /**
         * Single-port form: start and end are equal, and generateProtocolCommands writes that as a
         * plain port number.
         */
        public ProtocolInfo(Direction direction, PortType portType, int port){
            this.direction = direction;
            this.portType = portType;
            this.startPort = port;
            this.endPort = port;
        }

        public ProtocolInfo(Direction direction, PortType portType, int startPort, int endPort){
            this.direction = direction;
            this.portType = portType;
            this.startPort = startPort;
            this.endPort = endPort;
        }

        /**
         * Example: (OUTGOING, UDP, 67) serialises to OUTGOING;UDP;67-67, and deserialise turns
         * that back into an equal entry.
         */
        public String serialise() {
            return direction.toString() + ";" + portType.toString() + ";" + Integer.toString(startPort) + "-" + Integer.toString(endPort);
        }

        /**
         * Splits the text into direction, type and port range. split drops a trailing empty field,
         * so a piece from serialiseList that ends in ; still gives three parts. An unknown name or
         * a bad number throws from valueOf or parseInt.
         */
        public static ProtocolInfo deserialise(String string) {
            String[] comps = string.split(";");
            Direction dir = Direction.valueOf(comps[0]);
            PortType type = PortType.valueOf(comps[1]);
            String[] ports = comps[2].split("-");
            int startPort = Integer.parseInt(ports[0]);
            int endPort = Integer.parseInt(ports[1]);
            return new ProtocolInfo(dir, type, startPort, endPort);
        }

        /**
         * Each entry gets a PROTOCOL: prefix and a trailing ;, so two entries give
         * PROTOCOL:BOTH;BOTH;53-53;PROTOCOL:OUTGOING;UDP;67-67;.
         */
        public static String serialiseList(List<ProtocolInfo> list) {
            StringBuilder builder = new StringBuilder();
            for (ProtocolInfo prot : list) {
                builder.append("PROTOCOL:" + prot.serialise() + ";");
            }
            return builder.toString();
        }

        /**
         * Splitting on PROTOCOL: leaves an empty first piece, which the trim check skips, and an
         * empty input string gives an empty list.
         */
        public static List<ProtocolInfo> deserialiseList(String string) {
            List<ProtocolInfo> prots = new ArrayList<ProtocolInfo>();
            String[] protComps = string.split("PROTOCOL:");
            for (String protComp : protComps) {
                if(protComp.trim().length() > 0) {
                    prots.add(ProtocolInfo.deserialise(protComp));
                }
            }
            return prots;
        }
    }

}
