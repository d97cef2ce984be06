/*
 * Plain holder of protocol, host and port, which the client turns into a base URL.
 */
package com.lorreno.opensdk.api.client;

/**
 * A server to send a request to instead of the SDK's endpoint, e.g. the stream entry address that
 * a device lookup returns.
 */
public class ServerParam {

    private String host = "";
    private int port;
    /**
     * Defaults to http. The port defaults to 0 and is always written into the URL, so it has to be
     * set.
     */
    private String protocol = "http";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * protocol://host:port, the base that the client adds /openapi/<method> to.
     */
    public String getUrl() {
        return protocol + "://" + host + ":" + port;
    }

    public String getDescription() {
        return "protocol: " + protocol + ", host: " + host + ", port: " + port;
    }
}
