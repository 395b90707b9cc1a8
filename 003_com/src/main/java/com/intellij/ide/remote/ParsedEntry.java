package com.intellij.ide.remote;

import com.intellij.ide.dialogs.HttpSettings;

/** The settings read from one token ({@link #entry}): the claims it carries. */
final class ParsedEntry extends HttpSettings {
  final String first;
  final String entry;
  final String third;
  final String fourth;
  final String second;
  final String fifth;

  /**
   * The parameter order differs from the field names: entry comes second, second fifth and fifth
   * last.
   */
  ParsedEntry(String first, String entry, String third, String fourth, String second, String fifth) {
    this.first = first;
    this.entry = entry;
    this.third = third;
    this.fourth = fourth;
    this.second = second;
    this.fifth = fifth;
  }
}
