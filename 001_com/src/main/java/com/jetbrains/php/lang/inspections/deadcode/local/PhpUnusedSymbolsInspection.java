/*
 * Collects the classes, fields, methods, constants and functions of a PHP file into a per-file
 * concurrent set cached under DEFINITIONS_TO_PROCESS_KEY; the visitor only adds to that set and
 * never registers problems with the holder. Which elements are added depends on the "PhpUnused"
 * global tool from the current inspection profile: without it the visitor does nothing, and with
 * it each element must pass suppression, visibility and pattern checks. The static helpers read
 * the severity and enabled state of that same "PhpUnused" tool, and the nested suppressor hides
 * elements whose doc comment carries an API tag.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.UnfairLocalInspectionTool;
import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveUnusedStatementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedSymbolsInspection extends PhpInspection implements UnfairLocalInspectionTool {
  /**
   * Key of the per-file cached set filled by buildVisitor; the value is produced by getCachedSet
   * and dropped whenever the file changes.
   */
  @NotNull
  public static final Key<CachedValue<Set<PsiElement>>> DEFINITIONS_TO_PROCESS_KEY = Key.create("php.deadcode.symbols.definitions");
  @NotNull
  public static final LocalQuickFix QUICK_FIX = new PhpRemoveUnusedStatementQuickFix(PhpBundle.message("inspection.group.unused.quickfix.label"), PhpNamedElement.INSTANCEOF, PhpTokenTypes.opCOMMA);
  @NotNull
  public static final String SHORT_NAME = "PhpDeadCode";
  @NotNull
  private static final String DISPLAY_NAME = "Local dead code";

  @Override
  @NonNls
  @NotNull
  public String getShortName() {
    return SHORT_NAME;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    final PsiFile file = holder.getFile();
    // A missing "PhpUnused" tool, or one of another class, gives null, and the empty visitor then
    // collects nothing for this file.
    final PhpUnusedDeclarationInspection inspectionTool = getPhpDeadCodeGlobalTool(file.getProject(), file);
    if (inspectionTool == null) {
      return PhpElementVisitor.EMPTY;
    }

    // The same set is returned for the file until it is modified, so repeated visits add into one
    // set; re-adding an element already present leaves its size unchanged.
    final Set<PsiElement> definitions = CachedValuesManager.getCachedValue(file, DEFINITIONS_TO_PROCESS_KEY, getCachedSet(file));

    return new PhpElementVisitor() {
      private void enqueueDefinition(@NotNull PsiElement psiElement) {
        // Checks run in order and any one of them drops the element: suppression for this
        // inspection, visibility not selected in the tool's members-to-report setting, then a
        // match with the tool's patterns.
        if (PhpUnusedSymbolsInspection.this.isSuppressedFor(psiElement)) {
          return;
        }

        if (!PhpUnusedDeclarationPresentation.compareVisibilities(psiElement, inspectionTool.getMembersToReportPanel())) {
          return;
        }

        // A true result from acceptedByPatterns means the element is excluded, not kept.
        if (PhpUnusedDeclarationPresentation.acceptedByPatterns(psiElement, inspectionTool)) {
          return;
        }

        // Example: a class with one field and two methods that all pass the checks adds four
        // elements; visiting the unchanged file again still leaves four.
        definitions.add(psiElement);
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Each visit method forwards to enqueueDefinition, so only these five element kinds can
        // enter the set.
        enqueueDefinition(clazz);
      }

      @Override
      public void visitPhpField(Field field) {
        enqueueDefinition(field);
      }

      @Override
      public void visitPhpMethod(Method method) {
        enqueueDefinition(method);
      }

      @Override
      public void visitPhpConstant(Constant constant) {
        enqueueDefinition(constant);
      }

      @Override
      public void visitPhpFunction(Function function) {
        enqueueDefinition(function);
      }
    };
  }

  @NotNull
  static CachedValueProvider<Set<PsiElement>> getCachedSet(@NotNull PsiFile file) {
    // Each recomputation starts from an empty concurrent set, and the single dependency on the
    // file invalidates it on any change to that file.
    CachedValueProvider<Set<PsiElement>> provider =
      () -> CachedValueProvider.Result.createSingleDependency(ConcurrentCollectionFactory.createConcurrentSet(), file);
    return provider;
  }

  @NotNull
  public static HighlightSeverity getPhpDeadCodeSeverity(@NotNull Project project,
                                                         @NotNull PsiElement element) {
    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();

    // Severity is resolved for this element against the current profile's "PhpUnused" entry.
    return profile.getErrorLevel(HighlightDisplayKey.find("PhpUnused"), element).getSeverity();
  }

  static boolean isDeadCodeEnabled(@NotNull Project project, @NotNull PsiFile file) {
    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    // Enabled state is checked for the given file's scope.
    return profile.isToolEnabled(HighlightDisplayKey.find("PhpUnused"), file);
  }

  @Nullable
  static PhpUnusedDeclarationInspection getPhpDeadCodeGlobalTool(@NotNull Project project,
                                                                  @NotNull PsiFile file) {
    final InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    final InspectionProfileEntry tool = profile.getUnwrappedTool("PhpUnused", file);
    // Yields null when the profile entry is absent or is not a PhpUnusedDeclarationInspection.
    return ObjectUtils.tryCast(tool, PhpUnusedDeclarationInspection.class);
  }

  static final class PhpUnusedSymbolsInspectionSuppressor implements InspectionSuppressor {
    @Override
    public boolean isSuppressedFor(@NotNull final PsiElement element, @NotNull final String toolId) {
      // A new inspection instance is built on each call just to read its id.
      if (!toolId.equals(new PhpUnusedSymbolsInspection().getID())) {
        return false;
      }

      final PhpNamedElement namedElement = ObjectUtils.tryCast(element, PhpNamedElement.class);
      if (namedElement == null) {
        return false;
      }

      final PhpDocComment comment = namedElement.getDocComment();
      if (comment == null) {
        return false;
      }

      // Elements documented as public API are never reported as unused
      return PhpDocUtil.hasDocTagWithName(comment, "@api") ||
             PhpDocUtil.hasDocTagWithName(comment, "@psalm-api") ||
             PhpDocUtil.hasDocTagWithName(comment, "@phpstan-api");
    }

    @Override
    public SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
      // No suppress actions are offered, so doc tags are the only way this suppressor hides an
      // element.
      return SuppressQuickFix.EMPTY_ARRAY;
    }
  }
}
