// Stand-in for the platform's licence ticket source: where licence tickets come from (a licence server).
package com.intellij.ide.license;

public interface TicketSource {
}
