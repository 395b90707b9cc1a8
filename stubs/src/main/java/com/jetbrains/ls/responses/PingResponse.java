// Stand-in for the licence server client's PingResponse; refused like every response here.
package com.jetbrains.ls.responses;

public class PingResponse extends AbstractFloatingResponse {
}
