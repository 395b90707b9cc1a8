/*
 * Reports a call whose named arguments are not in the order of the callee's declared parameters,
 * and offers a fix that reorders them. The visitor locates the span from the first to the last
 * named argument and resolves every function the call can target. It reports only when the order
 * is wrong against each of those targets. The quick fix and the public sortNamedArguments share
 * the same index mapping, so the fix puts the arguments in exactly the order the check expects.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamedArgumentsWithChangedOrderInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameterList(ParameterList list) {
        List<PsiElement> arguments = Arrays.asList(list.getParameters());
        int firstNamedArgument = ContainerUtil.indexOf(arguments, item -> isNamedArgument(item));
        int lastNamedArgument = ContainerUtil.lastIndexOf(arguments, item -> isNamedArgument(item));

        // Equal indexes mean either no named argument (both -1) or exactly one, and a single name
        // cannot be out of order.
        if (firstNamedArgument == lastNamedArgument) return;

        Collection<List<Parameter>> parameters = resolveParameters(list);
        // Nothing to compare against when the call resolves to nothing or any candidate declares
        // no parameters.
        if (parameters.isEmpty() || ContainerUtil.exists(parameters, Collection::isEmpty)) return;

        // Requiring every candidate to disagree avoids a report when some overload or same-named
        // definition accepts the current order.
        if (ContainerUtil.and(parameters, item -> !argumentsAlreadySorted(arguments, firstNamedArgument, item))) {
          PsiElement namedArgument = arguments.get(firstNamedArgument);
          PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(namedArgument);
          if (nameIdentifier == null) return;

          // The highlight runs from the first argument name to the end of the last argument, both
          // offsets relative to the list.
          holder.registerProblem(list,
                                 TextRange.create(nameIdentifier.getTextRangeInParent().getStartOffset(),
                                                  ContainerUtil.getLastItem(arguments).getTextRangeInParent().getEndOffset()),
                                 PhpBundle.message("inspection.php.named.arguments.with.changed.order"),
                                 PhpSortArgumentsQuickFix.INSTANCE);
        }
      }
    };
  }

  /**
   * Maps each function the call's owner can resolve to its declared parameters; a list whose
   * parent is not a call-like owner yields an empty collection.
   */
  private static @NotNull Collection<List<Parameter>> resolveParameters(ParameterList list) {
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    Collection<Function> function = owner != null ? PhpAnnotatorVisitor.resolveFunctions(owner) : Collections.emptyList();
    return ContainerUtil.map(function, item -> Arrays.asList(item.getParameters()));
  }

  public static boolean isNamedArgument(PsiElement arg) {
    return ParameterListImpl.getNameIdentifier(arg) != null;
  }

  /**
   * Walks named arguments from firstNamedArgument and fails only on a strict drop in mapped index:
   * with parameters (a, b, c), the arguments c:, a: map to 2 then 0, and 0 < 2 returns false. A
   * positional argument after a named one, or a name that maps to no parameter, ends the check as
   * sorted, so only a certain disorder is reported.
   */
  private static boolean argumentsAlreadySorted(List<PsiElement> arguments, int firstNamedArgument, List<Parameter> parameters) {
    int lastMappedIndex = -1;
    for (int i = firstNamedArgument; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      if (nameIdentifier == null) return true;
      int idx = PhpWorkaroundUtil.resolveMappedParameterIndex(nameIdentifier.getText(), parameters);
      if (idx < 0) return true;
      if (idx < lastMappedIndex) return false;

      lastMappedIndex = idx;
    }
    return true;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Named arguments exist only from PHP 8.0, so the inspection is not offered for lower levels.
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpSortArgumentsQuickFix extends PsiUpdateModCommandQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpSortArgumentsQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.sort.arguments");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element may be the list itself, so the search starts at the element rather than its
      // parent.
      ParameterList list = PhpPsiUtil.getParentOfClass(element, false, ParameterList.class);
      if (list == null) {
        return;
      }
      sortNamedArguments(project, list);
    }
  }

  /**
   * Expects every argument from the first named one onward to be named; requireNonNull throws
   * otherwise.
   */
  public static void sortNamedArguments(@NotNull Project project, ParameterList list) {
    List<PsiElement> arguments = Arrays.asList(list.getParameters());
    int start = ContainerUtil.indexOf(arguments, item -> isNamedArgument(item));
    if (start < 0) {
      return;
    }

    // Stream sorting here is stable, so arguments mapping to the same index keep their relative
    // order; copies are taken before any replacement mutates the originals.
    List<Pair<String, PsiElement>> sortedArguments =
      IntStream.range(start, arguments.size())
        .mapToObj(arguments::get)
        .sorted(Comparator.comparingInt(item -> PhpWorkaroundUtil.resolveMappedParameterIndex(item)))
        .map(item -> Pair.create(Objects.requireNonNull(ParameterListImpl.getNameIdentifier(item)).getText(), item.copy()))
        .toList();

    // Slot i receives the (i - start)th sorted argument, so the positions of the arguments stay
    // the same and only their contents move.
    for (int i = start; i < arguments.size(); i++) {
      Pair<String, PsiElement> pair = sortedArguments.get(i - start);
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      assert nameIdentifier != null;
      nameIdentifier.replace(PhpPsiElementFactory.createNamedArgumentNameIdentifier(project, pair.first));
      arguments.get(i).replace(pair.second);
    }
  }
}
