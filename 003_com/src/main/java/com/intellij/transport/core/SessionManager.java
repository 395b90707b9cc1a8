package com.intellij.transport.core;

import com.intellij.jba.session.Session;

public interface SessionManager {

    void register(
            PacketHandler handler,
            long sessionId
    ) throws SendException, HandshakeException;

    void attach(
            long sessionId,
            Session session
    ) throws ConnectionException;

    void send(
            long sessionId,
            Packet packet
    ) throws Exception;

    boolean isActive(
            long sessionId
    );

    void disconnect(
            long sessionId
    );
}
