package com.jetbrains.php.debug.zend.messages;

/**
 * Asks for the lines of each file that the script ran.
 */
public class GetCodeCoverageRequest extends ZendDebugRequest<GetCodeCoverageResponse> {
  @Override
  public int getType() {
    // Answered by GetCodeCoverageResponse, type 11014 (this type plus 1000).
    return 10014;
  }
}
