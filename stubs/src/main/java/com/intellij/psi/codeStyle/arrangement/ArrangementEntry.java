// Stand-in for the platform's ArrangementEntry: a piece of code the arrangement moves (a class member), with the range
// it covers and the entries it must follow.
package com.intellij.psi.codeStyle.arrangement;

import java.util.List;

public interface ArrangementEntry {
  int getStartOffset();

  int getEndOffset();

  /** The entries this one must stand after, or null. */
  List<? extends ArrangementEntry> getDependencies();
}
