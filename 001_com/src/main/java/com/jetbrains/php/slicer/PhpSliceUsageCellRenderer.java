/*
 * Draws a slice node by appending each chunk of the usage's text with that chunk's own attributes,
 * ignoring background, so the colors chosen in PhpSliceUsage are shown.
 */
package com.jetbrains.php.slicer;

import com.intellij.slicer.SliceUsage;
import com.intellij.slicer.SliceUsageCellRendererBase;
import com.intellij.usages.TextChunk;

import org.jetbrains.annotations.NotNull;

public class PhpSliceUsageCellRenderer extends SliceUsageCellRendererBase{
  public PhpSliceUsageCellRenderer() {
  }

  @Override
  public void customizeCellRendererFor(@NotNull SliceUsage sliceUsage) {
    final TextChunk[] text = sliceUsage.getText();
    for (TextChunk chunk : text) {
      append(chunk.getText(), chunk.getSimpleAttributesIgnoreBackground());
    }
  }
}
