// Stand-in for the platform's MachineIdManager: an anonymized id of this machine for a purpose, a SHA-256 hash of
// the machine's host name and user with the purpose.
package com.intellij.internal.statistic.eventLog.fus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class MachineIdManager {
  public static final MachineIdManager INSTANCE = new MachineIdManager();

  private MachineIdManager() {
  }

  public String getAnonymizedMachineId(String purpose) {
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      host = "";
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((host + '\n' + System.getProperty("user.name", "") + '\n' + purpose).getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(hash);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
