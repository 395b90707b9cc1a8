// Stand-in for the platform's DfaHint: what data flow analysis tells of a condition in the suspended code.
package com.intellij.xdebugger.impl.dfaassist;

public enum DfaHint {
  NONE, TRUE, FALSE
}
