package com.rsa.authagent.authapi;

import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.datarepository.RepositoryPaths;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;
import com.rsa.authagent.authapi.realmstat.RealmStatProvider;

import java.util.Date;

/**
 * A singleton that connects applications with an authentication server. This singleton's
 * <code>getInstance</code> method should be called first. Once an instance of AuthSessionFactory
 * is provided by the <code>getInstance</code> method, an application can get an AuthSession
 * object and begin authenticating the user.
 */

public class AuthSessionFactory {
    private static AuthSessionFactory instance = null;

    private RealmStatProvider realmStatus = null;
    @SuppressWarnings("unused")
    private RepositoryPaths dataRepository = null;

    /**
     * Gets the instance of this class. If there is no instance yet, create one. This method uses
     * the default initialization file.
     * 
     * @return The singleton instance
     * @throws AuthAgentException If the agent initialization fails
     */
    public static AuthSessionFactory getInstance() throws AuthAgentException {
        return AuthSessionFactory.getInstance(null);
    }

    /**
     * Gets the instance of this class. If there is no instance yet, create one, using the specified
     * configuration file.
     * 
     * @param propertyFile Alternate configuration filename
     * @return The singleton instance
     * @throws AuthAgentException If the agent initialization fails
     */
    public synchronized static AuthSessionFactory getInstance(String propertyFile) throws AuthAgentException {
        if (AuthSessionFactory.instance == null) {
            instance = new AuthSessionFactory(propertyFile);
        }

        return instance;
    }

    /**
     * Returns a new AuthSession object that provides access to authentication services.
     * 
     * @return The AuthSession object, after its method <code>close()</code> is called
     * it can not be used anymore.
     * @throws AuthAgentException If an unrecoverable error occurs
     */
    public AuthSession createUserSession() throws AuthAgentException {
        if (AuthSessionFactory.instance == this) {
            return new SessionHandle(realmStatus);
        }

        throw new AuthAgentException(AuthSessionFactory.A_B_C_D(""));
    }

    /**
     * Returns a ServerStatus object that provides server state information.
     * 
     * @return The ServerStatus object
     * @throws AuthAgentException If an unrecoverable error occurs
     */
    public ServerStatus getAceServerStatus() throws AuthAgentException {
        try {
            return realmStatus.newSnapshot();
        }
        catch (RuntimeException e) {
            AgentDebugger.trace(AuthSessionFactory.A_B_C_D("") + e.getMessage());
            throw new AuthAgentException(e.toString());
        }
    }

    /**
     * This method invalidates AuthSessionFactory instance and releases all associated resources.
     * 
     * @throws AuthAgentException If an unrecoverable error occurs
     */
    public synchronized void shutdown() throws AuthAgentException {
        AgentDebugger.traceEntry(AuthSessionFactory.A_B_C_D(""));
        if (instance == null) {
            AgentDebugger.traceExit(AuthSessionFactory.A_B_C_D(""));

            return;
        }

        try {
            realmStatus = null;
            dataRepository = null;
            instance = null;

            AgentDebugger.traceExit(AuthSessionFactory.A_B_C_D(""));
        }
        catch (RuntimeException e) {
            AgentDebugger.traceExit(AuthSessionFactory.A_B_C_D("")
                + e.getMessage());
            throw new AuthAgentException(e.toString());
        }
    }

    /**
     * Used only by getInstance()
     */
    private AuthSessionFactory(String agentPropertyFile) throws AuthAgentException {
        AgentProperties props;
        if (agentPropertyFile != null) {
            props = new AgentProperties(agentPropertyFile);
        }
        else {
            props = new AgentProperties();
        }

        AgentLogger.loadAgentProperties(props);
        AgentDebugger.loadAgentProperties(props);

        this.initialize(props);
    }

    private void initialize(AgentProperties props) throws AuthAgentException {
        AgentDebugger.trace(AuthSessionFactory.A_B_C_D(""));

        // Set up the repository
        try {
            dataRepository = new RepositoryPaths(props);

            // Set up the SDI configuration-specific details for a request
            realmStatus = RealmStatProvider.getInstance(props);

            AgentDebugger.traceFlow(realmStatus.getSessionConfig().getDescription().toString());

            // The start message is built but never written anywhere
            Date bootTime = new Date(System.currentTimeMillis());
            StringBuffer sb = new StringBuffer();
            sb.append(AuthSessionFactory.A_B_C_D(""));
            sb.append(bootTime.toString());
            sb.toString();
        }
        catch (Exception e) {
            throw new AuthAgentException(AuthSessionFactory.A_B_C_D("") + e);
        }
    }

    /**
     * This method decodes a resource string, see {@link #A_B_C_D(String)}.
     * 
     * @param resource The original resource string
     * @return The decoded string
     */
    public static String decodeString(String resource) {
        return A_B_C_D(resource);
    }

    /**
     * This method decodes a resource string.
     * 
     * @param resource The original resource string
     * @return The decoded string
     */
    public static String A_B_C_D(String resource) {
        char[] charResource = new char[resource.length()];

        resource.getChars(0, resource.length(), charResource, 0);

        int keySeed = 0;

        for (int i = 0; i < charResource.length; i++) {
            charResource[i] = (char) (charResource[i] - 0x1 ^ keySeed++);
        }

        return new String(charResource);
    }
}
