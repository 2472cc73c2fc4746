package com.server.auditor.ssh.client.models.proxy;

/**
 * Proxy kinds, named as the transport layer and the database expect them ("http", "socks").
 */
public enum ProxyType {
    http,
    socks
}
