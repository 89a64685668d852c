package authagent;

import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;

/**
 * Authenticates alice against the authentication server stand-in on 127.0.0.1:5500
 * (started with examples/agent-users.properties), using agent.properties of the working folder.
 */
public class AuthAgentExample {
    public static void main(String[] args) throws Exception {
        AuthSessionFactory factory = AuthSessionFactory.getInstance("examples/agent-factory.properties");
        AuthSession session = factory.createUserSession();
        int status = session.check("alice", "1234");
        System.out.println("alice: status " + status + (status == 0 ? ", shell " + session.getShell() : ""));
        System.out.println("wrong passcode: status " + session.check("alice", "0000"));
        session.close();
        factory.shutdown();
    }
}
