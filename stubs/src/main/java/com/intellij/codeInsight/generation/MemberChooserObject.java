// Stand-in for the platform's MemberChooserObject: an entry of a member chooser, shown by its text.
package com.intellij.codeInsight.generation;

public interface MemberChooserObject {
  String getText();
}
