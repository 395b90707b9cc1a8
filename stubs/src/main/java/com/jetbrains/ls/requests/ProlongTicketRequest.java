// Stand-in for the licence server client's request to prolong a ticket: holds what is asked for.
package com.jetbrains.ls.requests;

public class ProlongTicketRequest extends AbstractRequest {
  public final long number;
  public final String serverUrl;
  public final String hostId;
  public final String[] values;

  public ProlongTicketRequest(long number, String serverUrl, String hostId, String first, String second, String third,
                              String fourth) {
    this.number = number;
    this.serverUrl = serverUrl;
    this.hostId = hostId;
    this.values = new String[]{first, second, third, fourth};
  }
}
