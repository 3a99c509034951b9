package com.weldero.connectivity.etx.core.model;

import org.apache.commons.lang.StringUtils;

/**
 * A node as its TXPM client needs it: registration with this site and the addresses the server,
 * the clients and the web clients reach it at, after the node's host overrides.
 */
public class CoreSimpleNode extends SimpleNode {

    private static final long serialVersionUID = 1L;

    private NodeRegistration registrationState;
    private String registrationToken;
    private String hostOverrideServer;
    private String hostOverrideClient;
    private Integer webAdaptorPort;

    public NodeRegistration getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(NodeRegistration registrationState) {
        this.registrationState = registrationState;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public String getHostOverrideServer() {
        return hostOverrideServer;
    }

    public void setHostOverrideServer(String hostOverrideServer) {
        this.hostOverrideServer = hostOverrideServer;
    }

    public String getHostOverrideClient() {
        return hostOverrideClient;
    }

    public void setHostOverrideClient(String hostOverrideClient) {
        this.hostOverrideClient = hostOverrideClient;
    }

    public Integer getWebAdaptorPort() {
        return webAdaptorPort;
    }

    public void setWebAdaptorPort(Integer webAdaptorPort) {
        this.webAdaptorPort = webAdaptorPort;
    }

    /**
     * Host the server connects to: the server override when set, else the hostname.
     */
    public String getHostServer() {
        return StringUtils.isBlank(hostOverrideServer) ? getHostname() : hostOverrideServer.trim();
    }

    public int getPortServer() {
        return getPort();
    }

    /**
     * "host:port" the clients connect to: the client override when set, else the hostname.
     */
    public String getAddressForClient() {
        return address(getPort());
    }

    /**
     * Like getAddressForClient, on the web adaptor port when one is configured.
     */
    public String getAddressForWebClient() {
        return address(webAdaptorPort != null && webAdaptorPort > 0 ? webAdaptorPort : getPort());
    }

    public boolean isWebAdaptorAvail() {
        return "1".equals(getFeatureWebAdaptor());
    }

    private String address(int port) {
        String host = StringUtils.isBlank(hostOverrideClient) ? getHostname() : hostOverrideClient.trim();
        return nameAndPort(host, port);
    }
}
