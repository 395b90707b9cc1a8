// Stand-in for the platform's TestFinderHelper: asks the registered test finders, and orders found elements.
package com.intellij.testIntegration;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class TestFinderHelper {
  private TestFinderHelper() {
  }

  /** Whether a registered test finder takes the element for a test. */
  public static boolean isTest(@Nullable PsiElement element) {
    if (element == null) return false;
    for (TestFinder finder : TestFinder.EP_NAME.getExtensionList()) {
      if (finder.isTest(element)) return true;
    }
    return false;
  }

  /** The source element the first registered finder that knows one gives for the element. */
  public static @Nullable PsiElement findSourceElement(@NotNull PsiElement element) {
    for (TestFinder finder : TestFinder.EP_NAME.getExtensionList()) {
      PsiElement source = finder.findSourceElement(element);
      if (source != null) return source;
    }
    return null;
  }

  /** The elements by weight (highest first, or lowest first when weightsAscending), then by name. */
  public static @NotNull List<PsiElement> getSortedElements(@NotNull List<? extends Pair<? extends PsiNamedElement, Integer>> elementsWithWeights,
                                                            boolean weightsAscending) {
    List<Pair<? extends PsiNamedElement, Integer>> sorted = new ArrayList<>(elementsWithWeights);
    Comparator<Pair<? extends PsiNamedElement, Integer>> byWeight = Comparator.comparing(p -> p.second);
    sorted.sort((weightsAscending ? byWeight : byWeight.reversed())
                  .thenComparing(p -> String.valueOf(p.first.getName())));
    List<PsiElement> result = new ArrayList<>(sorted.size());
    for (Pair<? extends PsiNamedElement, Integer> pair : sorted) result.add(pair.first);
    return result;
  }
}
