// Stand-in for the licence server client's reason a trial was refused.
package com.jetbrains.ls.responses;

public enum TrialRejectedReason {
  REFUSED
}
