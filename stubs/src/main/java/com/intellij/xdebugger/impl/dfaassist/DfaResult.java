// Stand-in for the platform's DfaResult: the hints found for a file's conditions and its ranges that cannot be reached.
package com.intellij.xdebugger.impl.dfaassist;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DfaResult {
  public static final DfaResult EMPTY = new DfaResult(null, Map.of(), List.of());

  public final @Nullable PsiFile file;
  public final @NotNull Map<PsiElement, DfaHint> hints;
  public final @NotNull Collection<TextRange> unreachable;

  public DfaResult(@Nullable PsiFile file, @NotNull Map<PsiElement, DfaHint> hints, @NotNull Collection<TextRange> unreachable) {
    this.file = file;
    this.hints = hints;
    this.unreachable = unreachable;
  }
}
