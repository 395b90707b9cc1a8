// Stand-in for the platform's UndoManagerImpl: only its flag that undo asks no one first (this host never asks).
package com.intellij.openapi.command.impl;

public final class UndoManagerImpl {
  public static boolean ourNeverAskUser;

  private UndoManagerImpl() {
  }
}
