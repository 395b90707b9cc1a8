// Stand-in for the platform's ClassMember: a member chooser entry grouped under the entry of its container.
package com.intellij.codeInsight.generation;

public interface ClassMember extends MemberChooserObject {
  ClassMember[] EMPTY_ARRAY = new ClassMember[0];

  /** The entry this one is shown under (its class, file ...). */
  MemberChooserObject getParentNodeDelegate();
}
