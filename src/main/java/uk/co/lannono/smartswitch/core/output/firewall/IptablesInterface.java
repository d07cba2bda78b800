/*
 * Builds root shell scripts that drive iptables, and runs them through ScriptRunner to filter
 * traffic separately for mobile and wifi interfaces. The add and clear methods fill per-interface
 * standard FirewallConfiguration lists, and the mode setters choose which rule set applyRules
 * emits from them. applyRules deploys the binaries and then writes one script in this order: shell
 * variables, setup that creates, hooks and flushes the custom chains, the permanent whitelist, the
 * per-interface jumps, and finally the mode rules for mobile and then wifi. Every command carries
 * a numbered exit, so a failure stops the script with a status that identifies the command.
 * clearRules flushes the same chains to lift all filtering.
 */
package uk.co.lannono.smartswitch.core.output.firewall;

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

/**
 * Holds mutable firewall state. Changes to modes or lists take effect only when applyRules is next
 * called.
 */
public class IptablesInterface
{
    private static final String TAG = IptablesInterface.class.getSimpleName();

    /**
     * Base chains that OUTPUT and INPUT jump to. Every rule this class writes hangs off them, so
     * flushing them is enough to stop all filtering.
     */
    private static final String CHAIN_ID_BASE_OUT = "ss-chain-out";
    private static final String CHAIN_ID_BASE_IN = "ss-chain-in";
    /**
     * Catch-all chain holding a single REJECT rule. CLOSED, WHITELIST and COMBINED_PRIORITY_BLACK
     * end their interface chains with a jump here.
     */
    private static final String CHAIN_ID_REJECT = "ss-reject";
    /**
     * Per-interface-type chains, reached from the base chains by an interface match. The mode
     * rules are appended to these chains.
     */
    private static final String CHAIN_ID_MOBILE_OUT = "ss-mobile-out";
    private static final String CHAIN_ID_WIFI_OUT = "ss-wifi-out";
    private static final String CHAIN_ID_MOBILE_IN = "ss-mobile-in";
    private static final String CHAIN_ID_WIFI_IN = "ss-wifi-in";

    /**
     * Built-in iptables chains that the base chains are hooked into.
     */
    private static final String CHAIN_ID_IPT_OUT = "OUTPUT";
    private static final String CHAIN_ID_IPT_IN = "INPUT";

    /**
     * RETURN leaves the current custom chain, so the packet resumes in the calling chain and skips
     * any later reject rules in this one. REJECT refuses the packet.
     */
    private static final String TARGET_RETURN = "RETURN";
    private static final String TARGET_REJECT = "REJECT";

    /**
     * Shell variable names set by the header. The _REF forms expand them inside each command.
     */
    private static final String IPTABLES_VAR = "IPTABLES";
    private static final String GREP_VAR = "GREP";
    private static final String IPTABLES_REF = "$" + IPTABLES_VAR;
    private static final String GREP_REF = "$" + GREP_VAR;

    /**
     * Silences the chain-existence probe, so a missing chain prints nothing before it is created.
     */
    private static final String REDIRECT_CONS = " >/dev/null 2>/dev/null";

    /**
     * Interface patterns, where a trailing + is the iptables wildcard for any name with that
     * prefix; for example rmnet+ matches rmnet0. None of the five prefixes begins another, so an
     * interface matches at most one pattern.
     */
    private static final String[] NET_IFC_MOBILE = new String[]{"rmnet+", "ppp+"};
    private static final String[] NET_IFC_WIFI = new String[]{"eth+", "wlan+", "tiwlan+"};

    /**
     * Sets how applyRules fills an interface chain. OPEN adds no rules and CLOSED rejects
     * everything. WHITELIST returns listed traffic and rejects the rest, while BLACKLIST rejects
     * listed traffic only. The COMBINED modes apply both lists with the named list matched first;
     * only COMBINED_PRIORITY_BLACK ends with a reject-all.
     */
    public static enum FirewallMode
    {
        OPEN,
        BLACKLIST,
        WHITELIST,
        COMBINED_PRIORITY_BLACK,
        COMBINED_PRIORITY_WHITE,
        CLOSED
    }

    /**
     * Selects which standard configuration the add and clear methods touch. BOTH writes to mobile
     * and wifi alike.
     */
    public static enum FirewallInterface
    {
        MOBILE,
        WIFI,
        BOTH
    }

    /**
     * For a ProtocolInfo, OUTGOING matches the destination port on the out chain and INCOMING
     * matches the source port on the in chain. BOTH writes one rule for each direction.
     */
    public static enum Direction
    {
        INCOMING,
        OUTGOING,
        BOTH
    }

    /**
     * BOTH expands to a separate tcp rule and udp rule.
     */
    public static enum PortType
    {
        TCP,
        UDP,
        BOTH
    }

    /**
     * A port rule for one direction and protocol choice. A single port is stored with equal start
     * and end.
     */
    public static class ProtocolInfo
    {
        private Direction direction;
        private PortType portType;
        private int startPort;
        private int endPort;

        public ProtocolInfo(Direction dir, PortType type, int port)
        {
            this.direction = dir;
            this.portType = type;
            this.startPort = port;
            this.endPort = port;
        }

        public ProtocolInfo(Direction dir, PortType type, int startPort, int endPort)
        {
            this.direction = dir;
            this.portType = type;
            this.startPort = startPort;
            this.endPort = endPort;
        }

        /**
         * Produces DIRECTION;TYPE;start-end from the enum names that deserialise reads back. For
         * example, OUTGOING, UDP and port 67 give OUTGOING;UDP;67-67.
         */
        public String serialise()
        {
            return this.direction.toString() + ";" + this.portType.toString() + ";" + Integer.toString(this.startPort)
                    + "-" + Integer.toString(this.endPort);
        }

        public static ProtocolInfo deserialise(String string)
        {
            // A trailing ; from serialiseList is harmless, because String.split drops trailing
            // empty pieces. An unknown enum name makes valueOf throw IllegalArgumentException, a
            // bad number throws NumberFormatException, and fewer than three fields throw
            // ArrayIndexOutOfBoundsException.
            String[] comps = string.split(";");

            final Direction dir = Direction.valueOf(comps[0]);
            final PortType type = PortType.valueOf(comps[1]);

            // Both halves are required even for a single port, because serialise always writes
            // start-end.
            final String[] ports = comps[2].split("-");
            final int startPort = Integer.parseInt(ports[0]);
            final int endPort = Integer.parseInt(ports[1]);

            return new ProtocolInfo(dir, type, startPort, endPort);
        }

        public static String serialiseList(List<ProtocolInfo> list)
        {
            final StringBuilder builder = new StringBuilder();
            for(ProtocolInfo prot : list)
            {
                // Each entry gets a PROTOCOL: prefix and a trailing ;, so two entries give
                // PROTOCOL:OUTGOING;UDP;67-67;PROTOCOL:BOTH;TCP;80-90;. An empty list gives an
                // empty string.
                builder.append("PROTOCOL" + ":" + prot.serialise() + ";");
            }

            return builder.toString();
        }

        public static List<ProtocolInfo> deserialiseList(String string)
        {
            List<ProtocolInfo> prots = new ArrayList<>();

            // Splitting on the prefix leaves an empty first piece, which the blank check skips.
            // Every other piece still ends in ;, which deserialise tolerates.
            final String[] protComps = string.split("PROTOCOL" + ":");
            for(String protComp : protComps)
            {
                if(protComp.trim().length() > 0)
                {
                    prots.add(deserialise(protComp));
                }
            }

            return prots;
        }
    }

    private FirewallConfiguration getRelevantMobileConfig()
    {
        // The override config wins whenever its mode is anything but OPEN, the same test
        // applyRules uses to pick the mode, so the lists always match the chosen mode. The add and
        // clear methods here only write the standard configs.
        return (this.overrideModeForMobile != FirewallMode.OPEN) ? this.overrideMobileConfig : this.standardMobileConfig;
    }

    private FirewallConfiguration getRelevantWifiConfig()
    {
        return (this.overrideModeForWifi != FirewallMode.OPEN) ? this.overrideWifiConfig : this.standardWifiConfig;
    }

    private Context context;
    /**
     * Next number for the || exit suffix. It is reset to 1 at the start of each apply, so an
     * unchanged configuration yields a byte-identical script that the duplicate check can
     * recognise.
     */
    private int exitCodeCounter = 1;
    /**
     * Text of the last apply script that ran without error, or null. applyRules uses it to skip
     * reruns.
     */
    private String lastScript = null;
    /**
     * The standard modes are set by the set*Mode methods. An override mode other than OPEN
     * replaces the standard one for that interface.
     */
    private FirewallMode stdModeForMobile = FirewallMode.OPEN;
    private FirewallMode overrideModeForMobile = FirewallMode.OPEN;
    private FirewallMode stdModeForWifi = FirewallMode.OPEN;
    private FirewallMode overrideModeForWifi = FirewallMode.OPEN;
    /**
     * Only stored and reported back. Neither applyRules nor clearRules reads it.
     */
    private boolean enabled = false;
    /**
     * True from the start of an applyRules run until clearRules. clearRules does nothing while it
     * is false.
     */
    private boolean applied = false;
    private FirewallConfiguration standardMobileConfig = new FirewallConfiguration();
    private FirewallConfiguration standardWifiConfig = new FirewallConfiguration();
    /**
     * The override lists start empty, and no method in this class adds to them.
     */
    private FirewallConfiguration overrideMobileConfig = new FirewallConfiguration();
    private FirewallConfiguration overrideWifiConfig = new FirewallConfiguration();


    public IptablesInterface(Context context)
    {
        this.context = context;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isApplied()
    {
        return applied;
    }


    public boolean deployTools()
    {
        // Deploys busybox and then iptables, stopping at the first failure. Returns true only if
        // both succeed.
        final ToolDeployment deployer = new ToolDeployment(this.context);

        //Busybox
        boolean toolsOK = deployer.deployBusybox();

        if(!toolsOK)
            return false;

        //Iptables
        toolsOK = deployer.deployIptables();

        return toolsOK;
    }

    public synchronized void applyRules()
    {

        final boolean toolsOK = deployTools();
        // Without the binaries the header paths would point at nothing, so no script runs and
        // applied is left as it was.
        if(!toolsOK)
        {
            SSLogger.error(TAG, "Tools didn't deploy");
        }
        else
        {
            // Remember whether rules were in place before this run, for the duplicate check below
            final boolean wasApplied = this.applied;
            // Set before the script runs, so it stays true even if the run fails. This keeps
            // clearRules willing to flush.
            this.applied = true;
            this.exitCodeCounter = 1;

            final StringBuilder applyScript = new StringBuilder();
            // Order matters. The header defines the variables, and setup creates and flushes the
            // chains before any mode rule is appended to them.
            applyScript.append(getScriptHeader());

            applyScript.append(getApplySetupScript());

            // For example, a standard WHITELIST with an override of CLOSED yields CLOSED, while an
            // override of OPEN falls back to WHITELIST. An override therefore can never force
            // OPEN.
            final FirewallMode relevantMobileMode = (overrideModeForMobile != FirewallMode.OPEN) ? overrideModeForMobile : stdModeForMobile;
            final FirewallMode relevantWifiMode = (overrideModeForWifi != FirewallMode.OPEN) ? overrideModeForWifi : stdModeForWifi;

            // OPEN matches no branch and leaves the mobile chains empty, so mobile packets return
            // from them unfiltered.
            if(relevantMobileMode == FirewallMode.CLOSED)
            {
                // Unconditional jumps to ss-reject block all remaining mobile traffic in both
                // directions.
                applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_OUT, CHAIN_ID_REJECT));
                applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_IN, CHAIN_ID_REJECT));
            }
            else if(relevantMobileMode == FirewallMode.WHITELIST)
            {
                // Whitelist RETURN rules come first and the reject-all after them, so only listed
                // traffic escapes.
                applyScript.append(generateMobileWhitelistCommands());
                applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_OUT, CHAIN_ID_REJECT));
                applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_IN, CHAIN_ID_REJECT));
            }
            else if(relevantMobileMode == FirewallMode.BLACKLIST)
            {
                // Only reject rules are written. Unlisted traffic reaches the end of the chain and
                // returns.
                applyScript.append(generateMobileBlacklistCommands());
            }
            else if(relevantMobileMode == FirewallMode.COMBINED_PRIORITY_BLACK)
            {
                // Blacklist rules come before the whitelist, so an entry on both lists is
                // rejected. Traffic on neither list falls to the reject-all.
                applyScript.append(generateMobileBlacklistCommands());
                applyScript.append(generateMobileWhitelistCommands());
                applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_OUT, CHAIN_ID_REJECT));
                applyScript.append(generatePassCommand(CHAIN_ID_MOBILE_IN, CHAIN_ID_REJECT));
            }
            else if(relevantMobileMode == FirewallMode.COMBINED_PRIORITY_WHITE)
            {
                // Whitelist first, so an entry on both lists is allowed. No reject-all follows, so
                // unlisted traffic passes.
                applyScript.append(generateMobileWhitelistCommands());
                applyScript.append(generateMobileBlacklistCommands());
            }

            // The wifi branches mirror the mobile ones, using the wifi chains and the wifi config.
            if(relevantWifiMode == FirewallMode.CLOSED)
            {
                applyScript.append(generatePassCommand(CHAIN_ID_WIFI_OUT, CHAIN_ID_REJECT));
                applyScript.append(generatePassCommand(CHAIN_ID_WIFI_IN, CHAIN_ID_REJECT));
            }
            else if(relevantWifiMode == FirewallMode.WHITELIST)
            {
                applyScript.append(generateWifiWhitelistCommands());
                applyScript.append(generatePassCommand(CHAIN_ID_WIFI_OUT, CHAIN_ID_REJECT));
                applyScript.append(generatePassCommand(CHAIN_ID_WIFI_IN, CHAIN_ID_REJECT));
            }
            else if(relevantWifiMode == FirewallMode.BLACKLIST)
            {
                applyScript.append(generateWifiBlacklistCommands());
            }
            else if(relevantWifiMode == FirewallMode.COMBINED_PRIORITY_BLACK)
            {
                applyScript.append(generateWifiBlacklistCommands());
                applyScript.append(generateWifiWhitelistCommands());
                applyScript.append(generatePassCommand(CHAIN_ID_WIFI_OUT, CHAIN_ID_REJECT));
                applyScript.append(generatePassCommand(CHAIN_ID_WIFI_IN, CHAIN_ID_REJECT));
            }
            else if(relevantWifiMode == FirewallMode.COMBINED_PRIORITY_WHITE)
            {
                applyScript.append(generateWifiWhitelistCommands());
                applyScript.append(generateWifiBlacklistCommands());
            }

            final String scriptStr = applyScript.toString();

            // Runs unless rules are already live and the text equals the last script that ran
            // cleanly. After clearRules, wasApplied is false, so an identical script still runs to
            // refill the flushed chains.
            if(!(wasApplied && this.lastScript != null && scriptStr.equals(this.lastScript)))
            {
                // Recorded before running, and forgotten again if the run fails, so only a script
                // that ran cleanly is skipped next time.
                this.lastScript = scriptStr;
                final ScriptRunner iptRunner = new ScriptRunner(this.context, applyScript.toString());
                int exitCode = 0;

                try
                {
                    // Every command ends in || exit N with a distinct N, so the script halts at
                    // the first failing command with a status that identifies it.
                    iptRunner.runScript();
                    exitCode = iptRunner.getExitCode();
                }
                catch(IOException e)
                {
                    SSLogger.error(TAG, "Apply script runner failed", e);
                    e.printStackTrace();
                    this.lastScript = null;
                }

                // exitCode starts at 0, so an IOException alone is logged only once above and not
                // again here.
                if(exitCode != 0)
                {
                    SSLogger.error(TAG, "Apply script runner exited with code " + exitCode);
                    this.lastScript = null;
                }
            }
            else
            {
                SSLogger.debug(TAG, "Not running duplicate script");
            }
        }
    }

    /**
     * Flushes every custom chain but deletes none, and leaves the jumps from OUTPUT and INPUT in
     * place. With the base chains empty, those jumps match nothing, so all traffic passes. A later
     * applyRules finds the chains and hooks already present and reuses them.
     */
    public synchronized void clearRules()
    {
        if(applied)
        {
            // Cleared before the run, so a second call does nothing until applyRules runs again.
            this.applied = false;
            final String clearHeader = getScriptHeader();
            final String clearCommOut = generateFlushCommand(CHAIN_ID_BASE_OUT);
            final String clearCommIn = generateFlushCommand(CHAIN_ID_BASE_IN);
            final String clearCommReject = generateFlushCommand(CHAIN_ID_REJECT);
            final String clearCommCellularOut = generateFlushCommand(CHAIN_ID_MOBILE_OUT);
            final String clearCommWifiOut = generateFlushCommand(CHAIN_ID_WIFI_OUT);
            final String clearCommCellularIn = generateFlushCommand(CHAIN_ID_MOBILE_IN);
            final String clearCommWifiIn = generateFlushCommand(CHAIN_ID_WIFI_IN);

            // The header comes first so that $IPTABLES is defined for every flush that follows.
            final String clearScript = clearHeader + clearCommOut + clearCommIn + clearCommReject + clearCommCellularOut + clearCommWifiOut +
                                           clearCommCellularIn + clearCommWifiIn;
            final ScriptRunner iptRunner = new ScriptRunner(this.context, clearScript);
            int exitCode = 0;

            try
            {
                iptRunner.runScript();
                exitCode = iptRunner.getExitCode();
            }
            catch(IOException e)
            {
                // An IOException leaves exitCode at 0, so only the stack trace records it.
                e.printStackTrace();
            }

            if(exitCode != 0)
            {
                SSLogger.error(TAG, "Clear script runner exited with code " + exitCode);
            }
        }
    }

    private String generateNewChainCommand(String chain)
    {
        final StringBuilder sb = new StringBuilder();

        // Emits, for example, $IPTABLES -L ss-reject >/dev/null 2>/dev/null || $IPTABLES --new
        // ss-reject || exit 3. Listing succeeds when the chain exists, so creation is only tried
        // for missing chains. The exit runs only if both steps fail, which makes repeated applies
        // harmless.
        sb.append(IPTABLES_REF).append(" -L ").append(chain).append(REDIRECT_CONS).append(" || ").append(IPTABLES_REF).append(" --new ").append
                                                                                                                                                      (chain);
        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    private String generateAddChainToOutputCommand()
    {
        final StringBuilder sb = new StringBuilder();

        // grep -q succeeds when the base chain name appears in the OUTPUT listing, so the jump is
        // appended only once across runs. In a pipeline, the status that || tests is grep's.
        sb.append(IPTABLES_REF).append(" -L ").append(CHAIN_ID_IPT_OUT).append(" | ").append(GREP_REF).append(" -q ").append
                                                                                                                                   (CHAIN_ID_BASE_OUT).append(" || ").append(IPTABLES_REF).append(" -A ").append
                                                                                                                                                                                                                         (CHAIN_ID_IPT_OUT).append(" -j ").append(CHAIN_ID_BASE_OUT);
        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    private String generateAddChainToInputCommand()
    {
        final StringBuilder sb = new StringBuilder();

        // Same as the OUTPUT hook, for INPUT and ss-chain-in.
        sb.append(IPTABLES_REF).append(" -L ").append(CHAIN_ID_IPT_IN).append(" | ").append(GREP_REF).append(" -q ").append
                                                                                                                                  (CHAIN_ID_BASE_IN).append(" || ").append(IPTABLES_REF).append(" -A ").append
                                                                                                                                                                                                                     (CHAIN_ID_IPT_IN).append(" -j ").append(CHAIN_ID_BASE_IN);
        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    private String generateFlushCommand(String chain)
    {
        final StringBuilder sb = new StringBuilder();

        // -F empties the chain but keeps it and any jumps into it, so setup can rebuild its
        // contents without unhooking.
        sb.append(IPTABLES_REF).append(" -F ").append(chain);
        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    private String generatePassCommand(String sourceChain, String target)
    {
        // An unconditional jump with no match options.
        return generatePassCommand(sourceChain, target, null, null, null);
    }

    private String generatePassCommand(String sourceChain, String target, String netInterface, String protocolOptions, String suffix)
    {
        // Builds $IPTABLES -A chain [-i|-o ifc] [-p options] -j target [suffix] || exit N, leaving
        // out any part whose argument is null. For example, (ss-chain-out, ss-wifi-out, wlan+,
        // null, null) with counter 20 gives $IPTABLES -A ss-chain-out -o wlan+ -j ss-wifi-out ||
        // exit 20. Any source chain other than the base in chain gets -o.
        final StringBuilder sb = new StringBuilder();

        sb.append(IPTABLES_REF).append(" -A ").append(sourceChain);

        if(netInterface != null)
        {
            // Packets reached from INPUT have only an incoming interface.
            sb.append(CHAIN_ID_BASE_IN.equals(sourceChain) ? " -i " : " -o ").append(netInterface);
        }

        if(protocolOptions != null)
        {
            // protocolOptions goes in verbatim after -p, so it can also carry the port match, as
            // in -p udp --dport 67.
            sb.append(" -p ").append(protocolOptions);
        }

        sb.append(" -j ").append(target);

        if(suffix != null)
        {
            sb.append(" ").append(suffix);
        }

        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    private String generateUIDBasedPassCommand(String sourceChain, String target, int uid)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(IPTABLES_REF).append(" -A ").append(sourceChain);
        // For uid 10057 this emits $IPTABLES -A chain -m owner --uid-owner 10057 -j target || exit
        // N, matching packets by the UID of the app that owns them.
        sb.append(" -m owner --uid-owner ").append(uid);
        sb.append(" -j ").append(target);

        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    private String generateIPBasedPassCommand(String sourceChain, String target, String ipAddr)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(IPTABLES_REF).append(" -A ").append(sourceChain);
        // Matches on destination address only, which is why it is used with out chains. The
        // address is single-quoted so the shell passes it as one argument.
        sb.append(" -d ").append(shellQuote(ipAddr));
        sb.append(" -j ").append(target);

        sb.append(" || exit ").append(this.exitCodeCounter++);
        sb.append("\n");

        return sb.toString();
    }

    // Wraps a value in single quotes so the root shell treats it as one literal argument
    private static String shellQuote(String value)
    {
        if(value == null)
        {
            // A null becomes the bare text null, not a quoted string.
            return "null";
        }

        // Each embedded quote becomes '\'', which closes the quoting, adds an escaped quote and
        // reopens it. For example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String getScriptHeader()
    {
        final File cacheDir = this.context.getCacheDir();
        final StringBuilder header = new StringBuilder();
        // Points IPTABLES and BUSYBOX at binaries in the app cache directory, and makes GREP run
        // through busybox. Every command therefore uses these binaries rather than whatever the
        // system PATH provides; applyRules deploys them first.
        header.append(IPTABLES_VAR).append("=").append(cacheDir).append("/iptables\n");
        header.append("BUSYBOX=").append(cacheDir).append("/busybox\n");
        header.append(GREP_VAR).append("=\"").append("$BUSYBOX grep\"\n");
        header.append("ECHO=\"$BUSYBOX echo\"\n");
        header.append("\n");

        return header.toString();
    }

    private String getApplySetupScript()
    {
        // Builds the fixed part of every apply. It creates the seven custom chains if missing,
        // hooks the base chains into OUTPUT and INPUT, and flushes all seven to remove the
        // previous run's rules. It then makes ss-reject reject, adds the permanent whitelist, and
        // finally adds the interface jumps. Flushing before refilling makes a reapply replace
        // rules rather than stack them.
        final StringBuilder applySetupScript = new StringBuilder();

        //Build ss-chain-out chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_BASE_OUT));

        //Build ss-chain-in chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_BASE_IN));

        //Build ss-reject chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_REJECT));

        //Build ss-mobile-out chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_MOBILE_OUT));

        //Build ss-wifi-out chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_WIFI_OUT));

        //Build ss-mobile-in chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_MOBILE_IN));

        //Build ss-wifi-in chain
        applySetupScript.append(generateNewChainCommand(CHAIN_ID_WIFI_IN));

        //Add ss-chain-out to OUTPUT
        applySetupScript.append(generateAddChainToOutputCommand());

        //Add ss-chain-in to INPUT
        applySetupScript.append(generateAddChainToInputCommand());

        //Flush ss-chain-out
        applySetupScript.append(generateFlushCommand(CHAIN_ID_BASE_OUT));

        //Flush ss-chain-in
        applySetupScript.append(generateFlushCommand(CHAIN_ID_BASE_IN));

        //Flush ss-reject
        applySetupScript.append(generateFlushCommand(CHAIN_ID_REJECT));

        //Flush ss-mobile-out
        applySetupScript.append(generateFlushCommand(CHAIN_ID_MOBILE_OUT));

        //Flush ss-wifi-out
        applySetupScript.append(generateFlushCommand(CHAIN_ID_WIFI_OUT));

        //Flush ss-mobile-in
        applySetupScript.append(generateFlushCommand(CHAIN_ID_MOBILE_IN));

        //Flush ss-wifi-in
        applySetupScript.append(generateFlushCommand(CHAIN_ID_WIFI_IN));

        //Allow ss-reject to REJECT
        applySetupScript.append(generatePassCommand(CHAIN_ID_REJECT, TARGET_REJECT));

        //Permanent whitelist
        applySetupScript.append(generatePermanentWhitelistCommands());

        //Populate in/out => interface-specific-out
        for(String ifc : NET_IFC_MOBILE)
        {
            // These jumps are appended after the permanent whitelist. The app's own outgoing
            // traffic and DNS/DHCP traffic therefore RETURN from the base chains before any
            // interface chain sees them, in every mode.
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_OUT, CHAIN_ID_MOBILE_OUT, ifc, null, null));
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_IN, CHAIN_ID_MOBILE_IN, ifc, null, null));
        }
        // Wifi patterns get the same pair of jumps. Interfaces that match no pattern, such as
        // loopback, reach no interface chain and pass.
        for(String ifc : NET_IFC_WIFI)
        {
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_OUT, CHAIN_ID_WIFI_OUT, ifc, null, null));
            applySetupScript.append(generatePassCommand(CHAIN_ID_BASE_IN, CHAIN_ID_WIFI_IN, ifc, null, null));
        }

        return applySetupScript.toString();
    }

    private String generatePermanentWhitelistCommands()
    {
        // Writes straight into the base chains with RETURN, so a matching packet leaves this app's
        // filtering entirely.
        final StringBuilder result = new StringBuilder();

        for(int uid : getPermanentWhitelistUIDs())
        {
            // The owner match only works on outgoing packets, so UIDs go to the out chain alone.
            result.append(generateUIDBasedPassCommand(CHAIN_ID_BASE_OUT, TARGET_RETURN, uid));
        }

        // Uses the base in and out chains directly. allow is true, so the target is RETURN.
        final String protCmd = generateProtocolCommands(getPermanentWhitelistProtocolInfos(), CHAIN_ID_BASE_IN, CHAIN_ID_BASE_OUT, true);
        result.append(protCmd);

        return result.toString();
    }

    private String generateProtocolCommands(List<ProtocolInfo> infos, String inChain, String outChain, boolean allow)
    {
        // Expands each ProtocolInfo into one rule per protocol and direction. For example, (BOTH,
        // BOTH, 53) gives four rules in this order: tcp --sport 53 on the in chain, tcp --dport 53
        // on the out chain, then the same pair for udp.
        final StringBuilder result = new StringBuilder();
        final String target;

        if(allow)
        {
            target = TARGET_RETURN;
        }
        else
        {
            target = TARGET_REJECT;
        }

        for(ProtocolInfo info : infos)
        {
            final Direction[] dirs;

            if(info.direction == Direction.BOTH)
            {
                dirs = new Direction[]{Direction.INCOMING, Direction.OUTGOING};
            }
            else
            {
                dirs = new Direction[]{info.direction};
            }

            final String[] protocols;

            if(info.portType == PortType.TCP)
            {
                protocols = new String[]{"tcp"};
            }
            else if(info.portType == PortType.UDP)
            {
                protocols = new String[]{"udp"};
            }
            else if(info.portType == PortType.BOTH)
            {
                protocols = new String[]{"tcp", "udp"};
            }
            else
            {
                // A null port type yields no rules for that entry.
                protocols = new String[0];
            }

            for(String proto : protocols)
            {
                for(Direction dir : dirs)
                {
                    final String chain;
                    final String portPrefix;

                    if(dir == Direction.OUTGOING)
                    {
                        chain = outChain;
                        portPrefix = "--dport";
                    }
                    else if(dir == Direction.INCOMING)
                    {
                        chain = inChain;
                        portPrefix = "--sport";
                    }
                    else
                    {
                        // Reached only when the direction is null, since BOTH was already expanded
                        // above.
                        throw new InvalidParameterException("Invalid direction within rule writer");
                    }

                    final String portStr;

                    // A range is written in the iptables start:end form, so a start of 6000 and an
                    // end of 6010 give 6000:6010.
                    if(info.startPort == info.endPort)
                    {
                        portStr = Integer.toString(info.endPort);
                    }
                    else
                    {
                        portStr = info.startPort + ":" + info.endPort;
                    }

                    final StringBuilder protocolOptions = new StringBuilder();
                    protocolOptions.append(proto).append(" ").append(portPrefix).append(" ").append(portStr);

                    final String cmd = generatePassCommand(chain, target, null, protocolOptions.toString(), null);

                    result.append(cmd);
                }
            }
        }

        return result.toString();
    }

    private String generateApplicationCommands(List<Integer> uids, String outChain, boolean allow)
    {
        // Only an out chain is passed, as for the permanent UID entries. allow picks RETURN;
        // otherwise the target is REJECT.
        final StringBuilder result = new StringBuilder();
        final String target;

        if(allow)
        {
            target = TARGET_RETURN;
        }
        else
        {
            target = TARGET_REJECT;
        }

        for(Integer uid : uids)
        {
            result.append(generateUIDBasedPassCommand(outChain, target, uid));
        }

        return result.toString();
    }

    private String generateIPCommands(List<String> ipAddrs, String outChain, boolean allow)
    {
        // Writes one destination-address rule per entry, on the out chain only. Incoming packets
        // from these addresses are not matched by these rules.
        final StringBuilder result = new StringBuilder();
        final String target;

        if(allow)
        {
            target = TARGET_RETURN;
        }
        else
        {
            target = TARGET_REJECT;
        }

        for(String ipAddr : ipAddrs)
        {
            result.append(generateIPBasedPassCommand(outChain, target, ipAddr));
        }

        return result.toString();
    }

    private String generateWifiBlacklistCommands()
    {

        // IP, port and UID rules in one list all share a single target, so their order within the
        // list does not change the verdict.
        final String ipCmd = generateIPCommands(getRelevantWifiConfig().getBlacklistIPs(), CHAIN_ID_WIFI_OUT, false);
        // Incoming port rules go to the in chain. IP and UID rules exist only for outgoing
        // traffic.
        final String protCmd = generateProtocolCommands(getRelevantWifiConfig().getBlacklistProtocols(), CHAIN_ID_WIFI_IN, CHAIN_ID_WIFI_OUT, false);
        final String appCmd = generateApplicationCommands(getRelevantWifiConfig().getBlacklistUIDs(), CHAIN_ID_WIFI_OUT, false);

        return ipCmd + protCmd + appCmd;
    }

    private String generateWifiWhitelistCommands()
    {
        // Same shape as the blacklist, with allow true so every rule RETURNs.
        final String ipCmd = generateIPCommands(getRelevantWifiConfig().getWhitelistIPs(), CHAIN_ID_WIFI_OUT, true);
        final String protCmd = generateProtocolCommands(getRelevantWifiConfig().getWhitelistProtocols(), CHAIN_ID_WIFI_IN, CHAIN_ID_WIFI_OUT, true);
        final String appCmd = generateApplicationCommands(getRelevantWifiConfig().getWhitelistUIDs(), CHAIN_ID_WIFI_OUT, true);

        return ipCmd + protCmd + appCmd;
    }

    private String generateMobileBlacklistCommands()
    {
        // Mobile counterpart of the wifi blacklist, built from the mobile config and mobile
        // chains.
        final String ipCmd = generateIPCommands(getRelevantMobileConfig().getBlacklistIPs(), CHAIN_ID_MOBILE_OUT, false);
        final String protCmd = generateProtocolCommands(getRelevantMobileConfig().getBlacklistProtocols(), CHAIN_ID_MOBILE_IN, CHAIN_ID_MOBILE_OUT,
                                                               false);
        final String appCmd = generateApplicationCommands(getRelevantMobileConfig().getBlacklistUIDs(), CHAIN_ID_MOBILE_OUT, false);

        return ipCmd + protCmd + appCmd;
    }

    private String generateMobileWhitelistCommands()
    {
        // Mobile whitelist, where every rule RETURNs from the mobile chains.
        final String ipCmd = generateIPCommands(getRelevantMobileConfig().getWhitelistIPs(), CHAIN_ID_MOBILE_OUT, true);
        final String protCmd = generateProtocolCommands(getRelevantMobileConfig().getWhitelistProtocols(), CHAIN_ID_MOBILE_IN, CHAIN_ID_MOBILE_OUT, true);
        final String appCmd = generateApplicationCommands(getRelevantMobileConfig().getWhitelistUIDs(), CHAIN_ID_MOBILE_OUT, true);

        return ipCmd + protCmd + appCmd;
    }

    /*
     * ##########
     * Permanent whitelist
     */
    public List<Integer> getPermanentWhitelistUIDs()
    {
        // Builds a new list on each call, so a caller can change it without affecting later
        // applies.
        final List<Integer> whitelist = new ArrayList<>();

        //SmartSwitch
        whitelist.add(this.context.getApplicationInfo().uid);

        return whitelist;

    }

    public List<ProtocolInfo> getPermanentWhitelistProtocolInfos()
    {
        // DNS on port 53 over both protocols and both directions, plus DHCP on UDP port 67:
        // outgoing to destination port 67 and incoming from source port 67.
        final List<ProtocolInfo> results = new ArrayList<>();

        //DNS
        results.add(new ProtocolInfo(Direction.BOTH, PortType.BOTH, 53));

        //DHCP
        results.add(new ProtocolInfo(Direction.OUTGOING, PortType.UDP, 67));
        results.add(new ProtocolInfo(Direction.INCOMING, PortType.UDP, 67));

        return results;
    }

    /*
     * ##########
     * Public interface
     */
    public void setMobileMode(FirewallMode mode)
    {
        // A changed standard mode wipes the mobile standard protocol and application lists, both
        // white and black, but clearEverything leaves the IP lists. Setting the same mode again
        // keeps everything. Nothing reaches iptables until applyRules is called.
        if(mode != this.stdModeForMobile)
        {
            this.clearEverything(FirewallInterface.MOBILE);

            this.stdModeForMobile = mode;
        }
    }

    public void setMobileOverrideMode(FirewallMode mode)
    {
        // Unlike the standard setter, this keeps all lists. The override config is read in place
        // of the standard one whenever this mode is not OPEN.
        if(mode != this.overrideModeForMobile)
        {
            this.overrideModeForMobile = mode;
        }
    }

    public FirewallMode getMobileMode()
    {
        return this.stdModeForMobile;
    }

    public FirewallMode getMobileOverrideMode()
    {
        return this.overrideModeForMobile;
    }

    public void setWifiMode(FirewallMode mode)
    {
        // The wifi counterpart wipes only the wifi standard protocol and application lists.
        if(mode != this.stdModeForWifi)
        {
            this.clearEverything(FirewallInterface.WIFI);

            this.stdModeForWifi = mode;
        }
    }

    public void setWifiOverrideMode(FirewallMode mode)
    {
        // Keeps the lists, as the mobile override setter does.
        if(mode != this.overrideModeForWifi)
        {
            this.overrideModeForWifi = mode;
        }
    }

    public FirewallMode getWifiMode()
    {
        return this.stdModeForWifi;
    }

    public FirewallMode getWifiOverrideMode()
    {
        return this.overrideModeForWifi;
    }

    public void addProtocol(boolean allow, FirewallInterface ifc, ProtocolInfo protocol)
    {
        // Appends to the standard lists only. With BOTH, the same ProtocolInfo object goes into
        // both configs.
        if(allow)
        {
            if(ifc == FirewallInterface.MOBILE || ifc == FirewallInterface.BOTH)
                this.standardMobileConfig.getWhitelistProtocols().add(protocol);

            if(ifc == FirewallInterface.WIFI || ifc == FirewallInterface.BOTH)
                this.standardWifiConfig.getWhitelistProtocols().add(protocol);
        }
        else
        {
            if(ifc == FirewallInterface.MOBILE || ifc == FirewallInterface.BOTH)
                this.standardMobileConfig.getBlacklistProtocols().add(protocol);

            if(ifc == FirewallInterface.WIFI || ifc == FirewallInterface.BOTH)
                this.standardWifiConfig.getBlacklistProtocols().add(protocol);
        }
    }

    public synchronized void addApplication(boolean allow, FirewallInterface ifc, String appName)
    {
        final PackageManager packageManager = this.context.getPackageManager();
        final ApplicationInfo applicationInfo;
        try
        {
            // Resolves the package name to its UID through PackageManager. An unknown package
            // throws NameNotFoundException, which is logged, and the method returns without
            // changing anything.
            applicationInfo = packageManager.getApplicationInfo(appName, 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            SSLogger.error(TAG, "Exception getting UID for app " + appName, e);
            return;
        }

        final int uid = applicationInfo.uid;
        // A UID of -1 is treated as unknown, and nothing is added.
        if(uid == -1)
        {
            SSLogger.error(TAG, "Can't find UID for app " + appName);
        }
        else
        {
            addUID(allow, ifc, uid);
        }
    }

    public void addUID(boolean allow, FirewallInterface ifc, Integer uid)
    {
        // Appends the UID to the standard white or black UID lists chosen by ifc.
        if(allow)
        {
            if(ifc == FirewallInterface.MOBILE || ifc == FirewallInterface.BOTH)
                this.standardMobileConfig.getWhitelistUIDs().add(uid);

            if(ifc == FirewallInterface.WIFI || ifc == FirewallInterface.BOTH)
                this.standardWifiConfig.getWhitelistUIDs().add(uid);
        }
        else
        {
            if(ifc == FirewallInterface.MOBILE || ifc == FirewallInterface.BOTH)
                this.standardMobileConfig.getBlacklistUIDs().add(uid);

            if(ifc == FirewallInterface.WIFI || ifc == FirewallInterface.BOTH)
                this.standardWifiConfig.getBlacklistUIDs().add(uid);
        }
    }

    public synchronized void addIP(boolean allow, FirewallInterface ifc, String ipAddr)
    {
        // The address is stored as given and is only quoted when the rule is generated.
        if(allow)
        {
            if(ifc == FirewallInterface.MOBILE || ifc == FirewallInterface.BOTH)
                this.standardMobileConfig.getWhitelistIPs().add(ipAddr);

            if(ifc == FirewallInterface.WIFI || ifc == FirewallInterface.BOTH)
                this.standardWifiConfig.getWhitelistIPs().add(ipAddr);
        }
        else
        {
            if(ifc == FirewallInterface.MOBILE || ifc == FirewallInterface.BOTH)
                this.standardMobileConfig.getBlacklistIPs().add(ipAddr);

            if(ifc == FirewallInterface.WIFI || ifc == FirewallInterface.BOTH)
                this.standardWifiConfig.getBlacklistIPs().add(ipAddr);
        }
    }

    public void clearEverything(FirewallInterface ifc)
    {
        // Clears the protocol and application lists in both flavours for the chosen interface. IP
        // lists are untouched.
        clearProtocols(true, ifc);
        clearProtocols(false, ifc);

        clearApplications(true, ifc);
        clearApplications(false, ifc);
    }

    public void clearProtocols(boolean whitelist, FirewallInterface ifc)
    {
        if(whitelist)
        {
            // A null ifc makes the enum switch throw NullPointerException.
            switch(ifc)
            {
                case MOBILE:
                    this.standardMobileConfig.getWhitelistProtocols().clear();
                    break;
                case WIFI:
                    this.standardWifiConfig.getWhitelistProtocols().clear();
                    break;
                case BOTH:
                    this.standardMobileConfig.getWhitelistProtocols().clear();
                    this.standardWifiConfig.getWhitelistProtocols().clear();
                    break;
            }
        }
        else
        {
            switch(ifc)
            {
                case MOBILE:
                    this.standardMobileConfig.getBlacklistProtocols().clear();
                    break;
                case WIFI:
                    this.standardWifiConfig.getBlacklistProtocols().clear();
                    break;
                case BOTH:
                    this.standardMobileConfig.getBlacklistProtocols().clear();
                    this.standardWifiConfig.getBlacklistProtocols().clear();
                    break;
            }
        }
    }

    public void clearIPs(boolean whitelist, FirewallInterface ifc)
    {
        // This is the only method that empties IP lists. Neither clearEverything nor the mode
        // setters call it.
        if(whitelist)
        {
            switch(ifc)
            {
                case MOBILE:
                    this.standardMobileConfig.getWhitelistIPs().clear();
                    break;
                case WIFI:
                    this.standardWifiConfig.getWhitelistIPs().clear();
                    break;
                case BOTH:
                    this.standardMobileConfig.getWhitelistIPs().clear();
                    this.standardWifiConfig.getWhitelistIPs().clear();
                    break;
            }
        }
        else
        {
            switch(ifc)
            {
                case MOBILE:
                    this.standardMobileConfig.getBlacklistIPs().clear();
                    break;
                case WIFI:
                    this.standardWifiConfig.getBlacklistIPs().clear();
                    break;
                case BOTH:
                    this.standardMobileConfig.getBlacklistIPs().clear();
                    this.standardWifiConfig.getBlacklistIPs().clear();
                    break;
            }
        }
    }

    public void clearApplications(boolean whitelist, FirewallInterface ifc)
    {
        // Empties the standard white or black UID lists. The override configs are never cleared
        // here.
        if(whitelist)
        {
            switch(ifc)
            {
                case MOBILE:
                    this.standardMobileConfig.getWhitelistUIDs().clear();
                    break;
                case WIFI:
                    this.standardWifiConfig.getWhitelistUIDs().clear();
                    break;
                case BOTH:
                    this.standardMobileConfig.getWhitelistUIDs().clear();
                    this.standardWifiConfig.getWhitelistUIDs().clear();
                    break;
            }
        }
        else
        {
            switch(ifc)
            {
                case MOBILE:
                    this.standardMobileConfig.getBlacklistUIDs().clear();
                    break;
                case WIFI:
                    this.standardWifiConfig.getBlacklistUIDs().clear();
                    break;
                case BOTH:
                    this.standardMobileConfig.getBlacklistUIDs().clear();
                    this.standardWifiConfig.getBlacklistUIDs().clear();
                    break;
            }
        }
    }
}
