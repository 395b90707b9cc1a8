package com.jetbrains.verify;

/** The base of the licence server calls: {@link TicketRpc} sends its requests through the hidden look-up. */
public abstract class RpcBase {
}
