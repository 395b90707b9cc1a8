package com.intellij.transport.core;

public final class HandshakeException
        extends TransportException {
}
