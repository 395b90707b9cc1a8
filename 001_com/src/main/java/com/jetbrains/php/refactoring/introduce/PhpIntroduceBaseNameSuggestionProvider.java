/*
 * Builds candidate names for an introduced PHP element. Subclasses add weighted names to the
 * shared suggestions manager in suggest(). getSuggestedNames then falls back to a default name
 * when nothing was added, makes the names unique against names already taken, and drops any that
 * are not valid PHP identifiers. Taken names come either from the names of given declarations or
 * from a supplied collection.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class PhpIntroduceBaseNameSuggestionProvider {
  /**
   * Short type-like names; suggestVariableByType registers these with weight 3 instead of the
   * usual 2.
   */
  private static final Set<String> PRIMITIVES = ContainerUtil.newHashSet("arr", "str", "obj", "c", "s", "i", "n", "b", "t", "f", "r",
                                                                         "v", "d");

  protected final PhpIntroduceContext myIntroduceContext;
  protected final PhpNameUtil.NameSuggestionsManager myManager;
  protected final Collection<String> myOccupiedNames;

  public PhpIntroduceBaseNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<? extends PhpNamedElement> declarations) {
    myIntroduceContext = introduceContext;
    myManager = new PhpNameUtil.NameSuggestionsManager();

    Set<String> occupiedNames = new HashSet<>();
    for (PhpNamedElement declaration : declarations) {
      // Collected into a set, so declarations sharing a name count once.
      occupiedNames.add(declaration.getName());
    }
    myOccupiedNames = occupiedNames;
  }


  public PhpIntroduceBaseNameSuggestionProvider(PhpIntroduceContext introduceContext, Collection<String> occupiedNames) {
    myIntroduceContext = introduceContext;
    myManager = new PhpNameUtil.NameSuggestionsManager();
    // Stored as given, without copying here; getSuggestedNames copies it on each call.
    myOccupiedNames = occupiedNames;
  }

  public final String @NotNull [] getSuggestedNames() {
    // A fresh copy goes to unique, so myOccupiedNames itself is never passed to it.
    Set<String> occupiedNames = new HashSet<>(myOccupiedNames);
    // Subclass hook that fills myManager; it must run before the suggestions are read.
    suggest();
    List<String> suggestedNames = myManager.getSuggestions();
    if (suggestedNames.isEmpty()) {
      // Guarantees at least one candidate reaches the uniqueness step.
      suggestedNames.add(getDefaultName());
    }
    PhpNameUtil.unique(suggestedNames, occupiedNames);

    // Filtering runs after uniqueness, so a candidate that fails the identifier check is dropped
    // entirely, and the array can end up empty.
    return ArrayUtilRt.toStringArray(ContainerUtil.filter(suggestedNames, PhpLangUtil.PHP_IDENTIFIER_CONDITION));
  }

  @NotNull
  protected abstract String getDefaultName();

  protected abstract void suggest();

  protected final void suggestVariableByType(@NotNull PhpTypedElement typedElement) {
    List<String> names = PhpNameSuggestionUtil.variableNameByType(typedElement, myIntroduceContext.getProject(), true);
    for (String name : names) {
      // A type-derived name found in PRIMITIVES gets weight 3; any other gets 2.
      if (PRIMITIVES.contains(name)) {
        myManager.add(name, 3);
      }
      else {
        myManager.add(name, 2);
      }
    }
  }
}
