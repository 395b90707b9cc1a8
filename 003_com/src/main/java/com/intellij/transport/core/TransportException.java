package com.intellij.transport.core;

public abstract class TransportException extends Exception {
    private static String[] messages;

    static {
        if (TransportException.getMessages() == null) {
            TransportException.setMessages(new String[3]);
        }
    }

    protected TransportException(
    ) {
    }

    protected TransportException(
            String message
    ) {
        super(message);
    }

    // no stack trace is recorded for these exceptions
    @Override
    public synchronized Throwable fillInStackTrace(
    ) {
        return this;
    }

    public static void setMessages(
            String[] messages
    ) {
        TransportException.messages = messages;
    }

    public static String[] getMessages(
    ) {
        return messages;
    }
}
