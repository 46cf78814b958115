// Stand-in for the Velocity API: name and address of a backend server.
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

/**
 * Lacks Velocity's name-and-address equals and hashCode.
 */
public final class ServerInfo {

    private final String name;
    private final InetSocketAddress address;

    public ServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }
}
