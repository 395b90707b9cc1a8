package com.jetbrains.php.arrangement;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The arrangement entry of a PHP element (a class member): its type and the entry it must stand after, which one
 * grouping sets.
 */
public class PhpElementArrangementEntryBase implements ArrangementEntry {
  private final PsiElement myElement;
  private final ArrangementSettingsToken myType;
  private final List<PhpElementArrangementEntryBase> myDependencies = new ArrayList<>();

  public PhpElementArrangementEntryBase(@NotNull PsiElement element, @NotNull ArrangementSettingsToken type) {
    myElement = element;
    myType = type;
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }

  public @NotNull ArrangementSettingsToken getType() {
    return myType;
  }

  @Override
  public int getStartOffset() {
    // Offsets are read from the element's current text range on each call.
    return myElement.getTextRange().getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return myElement.getTextRange().getEndOffset();
  }

  @Override
  public @Nullable List<? extends ArrangementEntry> getDependencies() {
    // No dependencies is reported as null rather than an empty list. Otherwise the live list is
    // returned, so later additions show through.
    return myDependencies.isEmpty() ? null : myDependencies;
  }

  /** Whether this entry may be made to follow the other: another entry, while no grouping has placed this one yet. */
  public boolean canUpdateDependence(@Nullable PhpElementArrangementEntryBase other) {
    // Only the first grouping to place an entry counts. Null and the entry itself are refused.
    return other != null && other != this && myDependencies.isEmpty();
  }

  public void addDependency(@NotNull PhpElementArrangementEntryBase entry) {
    myDependencies.add(entry);
  }
}
