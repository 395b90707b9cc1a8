package com.intellij.transport.core;

import com.intellij.jba.session.Session;

public interface PacketHandler {
    void handle(
            Session session,
            Endpoint endpoint,
            long acknowledgeId
    ) throws Exception;
}
