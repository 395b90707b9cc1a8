// Stand-in for the platform's ViewSettings: how a project view shows its nodes (this host has one way, the default).
package com.intellij.ide.projectView;

public interface ViewSettings {
  ViewSettings DEFAULT = new ViewSettings() {
  };

  /** Whether a file's node shows the classes and members it declares (not by default). */
  default boolean isShowMembers() {
    return false;
  }
}
