package com.jetbrains.verify;

/** One file entry of a component descriptor: the file, its link and text, and the local path it goes to. */
final class Item {
  final String file;
  final String link;
  final String text;
  final String local;

  /**
   * The four strings are kept as given; none is checked for null or empty.
   */
  Item(String file, String link, String text, String local) {
    this.file = file;
    this.link = link;
    this.text = text;
    this.local = local;
  }
}
