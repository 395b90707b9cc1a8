package com.intellij.transport.core;

public final class ChannelException
        extends TransportException {
}
