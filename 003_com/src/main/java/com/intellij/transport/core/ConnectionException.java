package com.intellij.transport.core;

public class ConnectionException
        extends TransportException {
}
