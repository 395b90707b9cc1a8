// Stand-in for the licence server client's response: this stand-in's licence server always refuses (ERROR).
package com.jetbrains.ls.responses;

public abstract class AbstractResponse {
  public ResponseCode getResponseCode() {
    return ResponseCode.ERROR;
  }

  public String getMessage() {
    return "Refused: no licence server is reached from here";
  }
}
