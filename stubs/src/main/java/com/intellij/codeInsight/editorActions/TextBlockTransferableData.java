// Stand-in for the platform's TextBlockTransferableData: data a copy-paste processor puts on the clipboard beside the text,
// under its own flavor.
package com.intellij.codeInsight.editorActions;

import java.awt.datatransfer.DataFlavor;

public interface TextBlockTransferableData {
  DataFlavor getFlavor();
}
