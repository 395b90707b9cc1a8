package com.intellij.transport.core;

public final class ClosedException
        extends TransportException {
}
