// Stand-in for the licence server client's ObtainTicketResponse; refused like every response here.
package com.jetbrains.ls.responses;

public class ObtainTicketResponse extends AbstractFloatingResponse {
}
