package com.intellij.transport.core;

public class SendException
        extends TransportException {

    public SendException() {
        super();
    }

    public SendException(String exceptionMessage) {
        super(exceptionMessage);
    }
}
