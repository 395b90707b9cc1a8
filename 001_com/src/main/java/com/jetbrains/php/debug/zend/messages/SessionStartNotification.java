package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The first message of a connection (type 2005): the debugger's protocol version, the script's file, its
 * URI, the query string that started the debugger (debug_session_id and the other parameters) and the
 * debugger's mode parameters.
 */
public class SessionStartNotification extends ZendDebugInputMessage {
  private int myProtocolId;
  private String myFilename = "";
  private String myUri = "";
  /**
   * Holds debug_session_id among the other start parameters.
   */
  private String myQuery = "";
  private String myMode = "";

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    // The protocol version comes first, then four strings in the order file, URI, query, mode.
    myProtocolId = in.readInt();
    myFilename = ZendDebugUtil.readString(in);
    myUri = ZendDebugUtil.readString(in);
    myQuery = ZendDebugUtil.readString(in);
    myMode = ZendDebugUtil.readString(in);
    return this;
  }

  public int getProtocolId() {
    return myProtocolId;
  }

  @NotNull
  public String getFilename() {
    return myFilename;
  }

  @NotNull
  public String getQuery() {
    return myQuery;
  }

  @NotNull
  public String getMode() {
    return myMode;
  }

  @Override
  public String toString() {
    // The URI has no getter. It shows only here, joined to the query with '?'.
    return "SessionStartNotification " + myProtocolId + " " + myFilename + " " + myUri + "?" + myQuery + " " + myMode;
  }
}
