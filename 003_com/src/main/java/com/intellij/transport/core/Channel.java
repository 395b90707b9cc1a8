package com.intellij.transport.core;

public interface Channel {
    void store(
            long acknowledgeId,
            Packet packet
    );

    Packet load(
            long resultId
    ) throws ClosedException, ChannelException;

    void remove(
            long resultId
    );

    void waitFor(
            char role,
            short sessionVersion,
            int remoteBuildNumber
    ) throws InterruptedException;

    Endpoint resolve(
            char role,
            short sessionVersion,
            int remoteBuildNumber
    );
}
