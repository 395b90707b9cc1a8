// Stand-in for the platform's MessagePoolListener: told of each IDE error added to the pool.
package com.intellij.diagnostic;

public interface MessagePoolListener {
  void newEntryAdded(LogMessage message);
}
