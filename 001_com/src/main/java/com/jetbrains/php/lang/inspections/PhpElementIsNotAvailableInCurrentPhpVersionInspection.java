/*
 * Reports PHP references whose resolved targets are all either not yet available (per their @since
 * doc tag) or already removed (per @removed) at the project's language level. The visitor resolves
 * each reference to its candidates and tests every candidate's tag through the
 * PhpDeprecationProvider extensions. Only when a report is due does it ask a lazily computed
 * data-flow answer, and an answer of TRUE (the element is known to be defined on this path)
 * suppresses the report. An @since problem names the newest version among the candidates and
 * offers a switch-language-level fix, while an @removed problem names the oldest removal version
 * and offers no fix.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpDeprecationProvider;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpElementIsNotAvailableInCurrentPhpVersionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      // Read once when the visitor is built, then passed to every switch-level quick fix this
      // visitor creates.
      private final boolean syncWithComposer = ComposerDataService.getInstance(holder.getProject()).syncLanguageLevel();

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method references count as reachable only when the data-flow result is exactly DEFINED;
        // any other result lets the report through.
        check(reference, () -> PhpUndefinedMethodInspection.findDfaReachability(reference, reference.getClassReference()) == PhpUndefinedMethodInspection.Reachability.DEFINED);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(reference, () -> PhpUndefinedFunctionInspection.isDfaReachable(reference));
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        // The undefined-class inspection fills the two flags, and the supplier turns them into one
        // answer.
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((canBeDefined, canBeUndefined) -> {
          PhpUndefinedClassInspection.processDfaReachability(reference, canBeDefined, canBeUndefined);
        });
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        Supplier<Boolean> dfaReachableSupplier = createDfaReachabilitySupplier(reference);
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((canBeDefined, canBeUndefined) -> {
          PhpUndefinedFieldInspection.processDfaReachability(reference, canBeDefined, canBeUndefined);
        });
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        check(reference, () -> {
          return PhpUndefinedConstantInspection.isDfaReachable(reference);
        });
      }

      // Suppliers are invoked only inside the two reporting branches, so the data-flow analysis
      // runs only when a problem is already likely. Unresolved references return early and are
      // never reported.
      private void check(PhpReference reference, Supplier<@Nullable Boolean> dfaReachableSupplier) {
        Collection<? extends PsiElement> elements = PhpDeprecationInspection.multiResolve(reference);
        if (elements.isEmpty()) {
          return;
        }

        // Every candidate must fail, so one available definition among several blocks the report.
        // A candidate that is not a named element counts as unavailable here, so if all candidates
        // are of that kind, the @since problem is reported with DEFAULT as its version.
        if (ContainerUtil.all(elements, element -> notAvailableBySinceTag(reference, element))) {
          Boolean dfaReachable = dfaReachableSupplier.get();
          // Comparing with TRUE makes a null answer behave like FALSE, so an unknown reachability
          // still reports.
          if (dfaReachable == Boolean.TRUE) {
            return;
          }

          // Candidates tagged @since 8.0 and 8.1 give 8.1. If no candidate yields a tag, the
          // stream is empty and DEFAULT is used.
          PhpLanguageLevel version = versions(elements, "@since").max(Comparator.naturalOrder()).orElse(PhpLanguageLevel.DEFAULT);
          LocalQuickFix fix = PhpLanguageLevelInspection.getSwitchLanguageLevelQuickFix(holder.getProject(), version, syncWithComposer, isOnTheFly);
          holder.registerProblem(reference,
                                 PhpBundle.message("php.element.is.available.starting.with.php.version", reference.getName(), version.getPresentableName()),
                                 fix);
        }
        else if (ContainerUtil.all(elements, element -> notAvailableByRemovedTag(element))) {
          // Reached only when the @since branch did not apply, so an element failing both checks
          // gets only the @since problem.
          Boolean dfaReachable = dfaReachableSupplier.get();
          if (dfaReachable == Boolean.TRUE) {
            return;
          }

          // The earliest removal wins: candidates tagged @removed 8.0 and 8.1 give 8.0.
          PhpLanguageLevel removedVersion = versions(elements, "@removed").min(Comparator.naturalOrder()).orElse(PhpLanguageLevel.DEFAULT);
          holder.registerProblem(
            reference,
            PhpBundle.message("php.element.was.removed.in.php.version", reference.getName(), removedVersion.getPresentableName())
          );
        }
      }
    };
  }

  /**
   * When the qualifier is not a ClassReference, the consumer leaves both flags FALSE, so the
   * supplier returns false and the reference can still be reported.
   */
  public static @NotNull Supplier<@NotNull Boolean> createDfaReachabilitySupplier(ClassConstantReference reference) {
    return createDfaReachableSupplier((canBeDefined, canBeUndefined) -> {
      PhpExpression classReference = reference.getClassReference();
      if (classReference instanceof ClassReference) {
        PhpUndefinedClassConstantInspection.performDfaReachability(reference, (PhpReference)classReference, canBeDefined, canBeUndefined);
      }
    });
  }

  /**
   * Both flags start FALSE and the consumer may set either. The result is true only if the element
   * can be defined and cannot be undefined, so a constant defined on one branch and undefined on
   * another gives false.
   */
  private static Supplier<@NotNull Boolean> createDfaReachableSupplier(BiConsumer<Ref<Boolean>, Ref<Boolean>> consumer) {
    return () -> {
      Ref<Boolean> canBeUndefined = new Ref<>(Boolean.FALSE);
      Ref<Boolean> canBeDefined = new Ref<>(Boolean.FALSE);
      consumer.accept(canBeDefined, canBeUndefined);
      return canBeDefined.get() && !canBeUndefined.get();
    };
  }

  /**
   * Checks whether the element has the {@code @removed} tag and all {@link PhpDeprecationProvider}s
   * for it consider it deprecated for that version.
   */
  public static boolean notAvailableByRemovedTag(PsiElement element) {
    // Unlike the @since check, a candidate that is not a named element is never treated as
    // removed.
    if (element instanceof PhpNamedElement phpNamedElement) {
      String removedVersion = getVersion(phpNamedElement, "@removed");
      return isRemovedInCurrentPhpVersion(phpNamedElement, removedVersion);
    }
    return false;
  }

  /**
   * The context is forwarded to each provider's availability test. The public overload passes null
   * for it.
   */
  private static boolean notAvailableBySinceTag(@Nullable PsiElement context, PsiElement element) {
    if (element instanceof PhpNamedElement phpNamedElement) {
      String version = getVersion(phpNamedElement, "@since");
      return version != null && !isAvailableInCurrentPhpVersion(context, phpNamedElement, version);
    }

    return true;
  }

  /**
   * @return true, if the element has the {@code @since} tag and it is not available in the current language level,
   * or if the element is not a named element
   */
  public static boolean notAvailableBySinceTag(PsiElement element) {
    return notAvailableBySinceTag(null, element);
  }

  /**
   * Candidates that are not named elements carry no tags and are skipped. An unparsable version
   * string becomes DEFAULT instead of being dropped.
   */
  private static @NotNull Stream<@Nullable PhpLanguageLevel> versions(Collection<? extends PsiElement> elements, String tag) {
    return elements
      .stream()
      .map(e -> e instanceof PhpNamedElement phpNamedElement ? getVersion(phpNamedElement, tag) : null)
      .filter(Objects::nonNull)
      .map(versionString -> ObjectUtils.notNull(PhpLanguageLevel.parse(versionString), PhpLanguageLevel.DEFAULT));
  }

  /**
   * @return {@code true}, if {@code element} is available according to its {@code @since} tag
   * and is not removed according to its {@code @removed} tag
   */
  public static boolean isAvailableInCurrentPhpVersion(@NotNull PhpNamedElement element) {
    // Null context is used here. An element with no @since tag counts as available, so only
    // @removed can make it fail.
    return isAvailableInCurrentPhpVersion(null, element, getVersion(element, "@since")) && !isRemovedInCurrentPhpVersion(element);
  }

  /**
   * @return {@code true}, if {@code element} is annotated as {@code @removed}
   * and all {@link PhpDeprecationProvider}s for it consider it deprecated for that version
   */
  private static boolean isRemovedInCurrentPhpVersion(@NotNull PhpNamedElement element) {
    return isRemovedInCurrentPhpVersion(element, getVersion(element, "@removed"));
  }

  /**
   * @return {@code true}, if {@code removedVersion} is present
   * and all {@link PhpDeprecationProvider}s for {@code element} consider it deprecated for that version
   */
  public static boolean isRemovedInCurrentPhpVersion(@NotNull PhpNamedElement element, String removedVersion) {
    if (removedVersion == null) {
      return false;
    }

    List<PhpDeprecationProvider> providers = PhpDeprecationProvider.getProvidersForElement(element);
    // The emptiness guard is needed because allMatch on no providers would return true; with it,
    // an @removed element without providers is never considered removed.
    return !providers.isEmpty() && providers.stream().allMatch(provider -> provider.isDeprecated(element, removedVersion));
  }

  /**
   * @return {@code true} if {@code version} is absent or no {@link PhpDeprecationProvider} considers
   *         the {@code element} as not available for it, {@code false} otherwise
   */
  private static boolean isAvailableInCurrentPhpVersion(@Nullable PsiElement context, @NotNull PhpNamedElement element, @Nullable String version) {
    if (version == null)
      return true;

    // One provider saying the element is not available is enough, whereas removal needs every
    // provider to agree. With no providers, the element counts as available.
    return !ContainerUtil.exists(
      PhpDeprecationProvider.getProvidersForElement(element),
      provider -> provider.isNotAvailable(context, element, version)
    );
  }

  private static String getVersion(PhpNamedElement element, String tagName) {
    // don't consider element aliases as deprecated
    if (element instanceof PhpClassAlias) {
      return null;
    }
    PhpDocComment comment = element.getDocComment();
    // Only the first tag with the requested name is used; despite its name, sinceTag also holds
    // @removed tags when those are requested.
    PhpDocTag sinceTag = comment != null ? ArrayUtil.getFirstElement(comment.getTagElementsByName(tagName)) : null;
    if (sinceTag == null) {
      return null;
    }
    return PhpNamedElementImpl.getVersionString(sinceTag);
  }
}
