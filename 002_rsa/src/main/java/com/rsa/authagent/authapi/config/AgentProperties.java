package com.rsa.authagent.authapi.config;

import com.rsa.authagent.authapi.AuthAgentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's settings, read from a properties file: the default initialization file
 * <code>agent.properties</code> in the working folder, or the file given to the factory.
 */
public class AgentProperties extends Properties {
    /** the default initialization file */
    public static final String DEFAULT_FILE = "agent.properties";

    /**
     * Loads the default initialization file; where it is absent the settings are empty.
     */
    public AgentProperties() {
        try {
            load(DEFAULT_FILE);
        }
        catch (IOException e) {
            // absent or unreadable: no settings
        }
    }

    /**
     * Loads the given file.
     *
     * @throws AuthAgentException if the file cannot be read
     */
    public AgentProperties(String file) throws AuthAgentException {
        try {
            load(file);
        }
        catch (IOException e) {
            throw new AuthAgentException("cannot read " + file + ": " + e);
        }
    }

    /**
     * @return the modification time of the default initialization file, in seconds
     */
    public static long defaultFileTime() {
        return new File(DEFAULT_FILE).lastModified() / 1000;
    }

    private void load(String file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            load(in);
        }
        finally {
            in.close();
        }
    }
}
