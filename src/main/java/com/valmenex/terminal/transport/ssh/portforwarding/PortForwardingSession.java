/*
 * Runs a single port-forwarding rule over an SSH session. When the base session reports a
 * connection, the rule's type string picks local, remote or dynamic forwarding and starts it;
 * before disconnect the same lookup picks the matching teardown. setRule must be called before
 * connecting, since both hooks read rule. The connected JSch session is kept in session2 so the
 * teardown can reach it later, and the dynamic case also owns a DynamicForwarder in tunnel.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import com.valmenex.terminal.transport.base.types.PortForwardType;
import com.valmenex.terminal.transport.ssh.session.AbstractSshSession;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PortForwardingSession extends AbstractSshSession {

    private IPFRule rule;
    private Session session2;

    private DynamicForwarder tunnel;

    /**
     * Maps the type names a rule reports to PortForwardType; both hooks look up rule.getType()
     * here.
     */
    public static Map<String, PortForwardType> ruleTypes = new HashMap<>();

    static {
        ruleTypes.put("Local Rule", PortForwardType.Local);
        ruleTypes.put("Remote Rule", PortForwardType.Remote);
        ruleTypes.put("Dynamic Rule", PortForwardType.Dynamic);
    }


    public PortForwardingSession(String address, int port, String fingerPrint,
                                 String username, String password, String keyId,
                                 String defaultTermId, int connectionTimeout, int keepAliveTimeout, int autoReconnectCount) {


        super(address, port, fingerPrint, username, password, keyId, defaultTermId, null, null, connectionTimeout, keepAliveTimeout, autoReconnectCount);
    }

    @Override
    protected void onSessionConnected(Session session) throws IOException, JSchException {
        // Kept so that the teardown run from beforeDisconnect works on the same session that setup
        // used.
        this.session2 = session;

        // rule.getType() must be one of the three keys in ruleTypes: any other string makes get
        // return null, and a switch on null throws NullPointerException before the default branch
        // is reached.
        switch (ruleTypes.get(rule.getType())) {
            case Local:
                sendKeepAlive2();
                break;
            case Remote:
                startTimers();
                break;
            case Dynamic:
                stopKeepAlive();
                break;
            default:
                throw new IllegalArgumentException(String.format("Rule Type %s is now allowed", rule.getType()));
        }
    }

    @Override
    protected void beforeDisconnect() {

        try {
            // Teardown mirrors setup case by case, so each started forwarding has a matching stop;
            // a JSchException here is only logged, so the disconnect still goes on.
            switch (ruleTypes.get(rule.getType())) {
                case Local:
                    buildConfig();
                    break;

                case Remote:
                    connectDirect();
                    break;

                case Dynamic:
                    connectViaChain();
                    break;
            }
        } catch (JSchException e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    @Override
    protected void afterDisconnect() throws JSchException {

    }

    public void setRule(IPFRule rule) {
        this.rule = rule;
    }

    private void sendKeepAlive2() throws JSchException {
        String ruleBoundAddress = rule.getBoundAddress();
        int ruleLocalPort = rule.getLocalPort();
        String ruleHost = rule.getHost();
        int ruleRemotePort = rule.getRemotePort();

        // If the session has already dropped, nothing is forwarded and no exception is raised.
        if (session2.isConnected()) {
            session2.setPortForwardingL(
                    ruleBoundAddress,
                    ruleLocalPort,
                    ruleHost,
                    ruleRemotePort);
        }
    }

    public void buildConfig() throws JSchException {
        // Removes the local forwarding by the same bind address and local port that sendKeepAlive2
        // used to set it up.
        session2.delPortForwardingL(rule.getBoundAddress(), rule.getLocalPort());
    }

    private void startTimers() throws JSchException {
        String ruleBoundAddress = rule.getBoundAddress();
        int ruleLocalPort = rule.getLocalPort();
        String ruleHost = rule.getHost();
        int ruleRemotePort = rule.getRemotePort();

        if (session2.isConnected()) {
            // The four rule fields are passed in the order shown.
            session2.setPortForwardingR(
                    ruleBoundAddress,
                    ruleLocalPort,
                    ruleHost,
                    ruleRemotePort);
        }
    }

    public void connectDirect() throws JSchException {
        session2.delPortForwardingR(rule.getBoundAddress(), rule.getRemotePort());
    }

    private void stopKeepAlive() throws IOException {
        int ruleLocalPort = rule.getLocalPort();
        String ruleBoundAddress = rule.getBoundAddress();


        if (session2.isConnected()) {
            // A forwarder left from an earlier connect is closed before the new one is made, so
            // only one DynamicForwarder is held at a time.
            if (tunnel != null) {
                tunnel.close();
            }
            tunnel = new DynamicForwarder(ruleLocalPort, session2, ruleBoundAddress);
        }
    }

    public void connectViaChain() {
        if (tunnel != null) {
            tunnel.close();
            // Cleared so a second disconnect does not close the same forwarder again.
            tunnel = null;
        }
    }
}
