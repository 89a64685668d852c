/*
 * One static switch, set from properties, gates every trace line sent to standard error; the
 * level-named methods all print alike, with entry and exit marked by > and <.
 */
package com.rsa.authagent.authapi.logger;

import java.util.Properties;

/**
 * The agent's trace, written to standard error while the key <code>agent.debug</code> is
 * <code>true</code>.
 */
public class AgentDebugger {
    public static final String DEBUG_KEY = "agent.debug";

    private static boolean enabled = false;

    public static void loadAgentProperties(Properties props) {
        // Boolean.valueOf is true only for "true" in any case; any other value or a missing key
        // turns tracing off.
        enabled = Boolean.valueOf(props.getProperty(DEBUG_KEY, "false").trim()).booleanValue();
    }

    public static void trace(String message) {
        if (enabled) {
            System.err.println("[agent] " + message);
        }
    }

    public static void traceNormal(String message) {
        trace(message);
    }

    public static void traceFlow(String message) {
        trace(message);
    }

    public static void traceEntry(String message) {
        trace("> " + message);
    }

    public static void traceExit(String message) {
        trace("< " + message);
    }

    /**
     * Formats the bytes in hex after the given title.
     */
    public static String formatHex(byte[] bytes, String title) {
        StringBuffer sb = new StringBuffer(title);
        for (int i = 0; i < bytes.length; i++) {
            // Every 16th byte starts a new indented line, so 20 bytes give a line of 16 and a line
            // of 4.
            sb.append(i % 16 == 0 ? "\n  " : " ");
            // The masks make a negative byte print as two digits, so -1 gives ff.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
