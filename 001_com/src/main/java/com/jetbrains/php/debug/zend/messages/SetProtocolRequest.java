package com.jetbrains.php.debug.zend.messages;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the debugger to speak the given protocol version (see ZendDebugUtil.PROTOCOL_V*).
 */
public class SetProtocolRequest extends ZendDebugRequest<SetProtocolResponse> {
  private final int myProtocolId;

  public SetProtocolRequest(int protocolId) {
    myProtocolId = protocolId;
  }

  @Override
  public int getType() {
    // Answered by SetProtocolResponse, type 11000 (this type plus 1000).
    return 10000;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // The debugger may answer with another version. SetProtocolResponse.isSuccessResponse checks
    // what it picked.
    out.writeInt(myProtocolId);
  }
}
