// Stand-in for the licence server client's ProlongTicketResponse; refused like every response here.
package com.jetbrains.ls.responses;

public class ProlongTicketResponse extends AbstractFloatingResponse {
}
