// Stand-in for the platform's ReaderModeProvider: reader mode (files shown read-only, as rendered) and its kinds.
package com.intellij.codeInsight.actions;

public interface ReaderModeProvider {
  /** Where reader mode is on: for no file, for the files the matchers accept (library and read-only ones), or for all. */
  enum ReaderMode {
    NONE, LIBRARIES_AND_READ_ONLY, READ_ONLY
  }
}
