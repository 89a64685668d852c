package com.rsa.authagent.authapi.logger;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's event log, written through the logger <code>com.rsa.authagent</code>.
 * The key <code>agent.log.level</code> sets its level (a java.util.logging level name).
 */
public class AgentLogger {
    public static final String LEVEL_KEY = "agent.log.level";

    private static final Logger log = Logger.getLogger("com.rsa.authagent");

    public static void loadAgentProperties(Properties props) {
        String level = props.getProperty(LEVEL_KEY);
        if (level != null) {
            log.setLevel(Level.parse(level.trim()));
        }
    }

    public static void fatal(String message) {
        log.log(Level.SEVERE, message);
    }

    public static void error(String message) {
        log.log(Level.SEVERE, message);
    }

    public static void warn(String message) {
        log.log(Level.WARNING, message);
    }
}
