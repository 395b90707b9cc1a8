package com.intellij.transport.core;

import java.net.InetSocketAddress;

public interface Endpoint {
    InetSocketAddress getAddress(
            long sessionId
    );

    String getHost(
            long sessionId
    );

    boolean isLocal(
            long sessionId
    );

    @Override
    boolean equals(
            Object object
    );

    @Override
    int hashCode(
    );
}
