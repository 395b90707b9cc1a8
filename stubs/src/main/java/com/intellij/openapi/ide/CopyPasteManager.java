// Stand-in for the platform's CopyPasteManager: the IDE's clipboard, kept in memory (the host has no system clipboard).
package com.intellij.openapi.ide;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CopyPasteManager {
  private static final CopyPasteManager INSTANCE = new CopyPasteManager();
  private volatile Transferable myContents;

  public static CopyPasteManager getInstance() {
    return INSTANCE;
  }

  public void setContents(@NotNull Transferable content) {
    myContents = content;
  }

  /** What was copied last, as the flavor asks, or null where nothing was copied in that flavor. */
  @SuppressWarnings("unchecked")
  public @Nullable <T> T getContents(@NotNull DataFlavor flavor) {
    Transferable contents = myContents;
    try {
      return contents != null && contents.isDataFlavorSupported(flavor) ? (T)contents.getTransferData(flavor) : null;
    }
    catch (Exception e) {
      return null;
    }
  }
}
