// Stand-in for the licence server client's request to release a ticket: holds what is asked for.
package com.jetbrains.ls.requests;

public class ReleaseTicketRequest extends AbstractRequest {
  public final long number;
  public final String ticketId;
  public final String hostId;
  public final String[] values;

  public ReleaseTicketRequest(long number, String ticketId, String hostId, String first, String second, String third,
                              String fourth) {
    this.number = number;
    this.ticketId = ticketId;
    this.hostId = hostId;
    this.values = new String[]{first, second, third, fourth};
  }
}
