// Stand-in for the native QUIC library's binding of quiche_send_info: where a datagram to send goes, and when.
package com.jetbrains.quiche.stubs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"from", "from_len", "to", "to_len", "at_sec", "at_nsec"})
public class quiche_send_info extends Structure {
  /** struct sockaddr_storage */
  public byte[] from = new byte[128];
  public int from_len;
  /** struct sockaddr_storage */
  public byte[] to = new byte[128];
  public int to_len;
  /** struct timespec */
  public long at_sec;
  public long at_nsec;

  public quiche_send_info(Pointer memory) {
    super(memory);
  }
}
