// Stand-in for the licence server client's ReleaseTicketResponse; refused like every response here.
package com.jetbrains.ls.responses;

public class ReleaseTicketResponse extends AbstractFloatingResponse {
}
