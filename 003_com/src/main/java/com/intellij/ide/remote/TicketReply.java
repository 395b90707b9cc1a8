package com.intellij.ide.remote;

/** Receives what a remote session's peer answers, of type {@code T}. */
public interface TicketReply<T> {
}
