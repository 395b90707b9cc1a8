package com.intellij.ide.remote;

/** Holds the licence state of the client that a {@link LicenseTicketRefresher} refreshes the ticket for. */
final class ClientStateHandler {
}
