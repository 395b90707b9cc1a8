package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspectionKt;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowsTagQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpDocMissingThrowsInspection extends PhpInspection {
  private static final LocalQuickFix[] UPDATE_PHP_DOC_QUICK_FIX = new LocalQuickFix[]{PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX};

  public boolean SKIP_ON_EMPTY_PHPDOC = true;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();

        if (docComment == null || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }

        if (SKIP_ON_EMPTY_PHPDOC
            && docComment.getReturnTag() == null
            && docComment.getParamTags().isEmpty()
            && !PhpDocUtil.hasDocTagWithName(docComment, "@throws")) {
          return;
        }

        // An empty result means every thrown type is already covered by the doc, so nothing is
        // reported.
        Collection<PhpType> undocumentedExceptions = getAllUndocumentedExceptions(function);
        if (undocumentedExceptions.isEmpty()) {
          return;
        }

        PhpDocTag lastThrowTag = getLastThrowTag(docComment);
        LocalQuickFix[] fixes = getFixes(undocumentedExceptions, lastThrowTag, isOnTheFly);
        // When a @throws tag exists only that last tag is highlighted; otherwise one problem per
        // range from getRangesToHighlight is registered, all sharing the same fixes.
        Collection<TextRange> rangesToHighlight =
          lastThrowTag != null ? Collections.singleton(lastThrowTag.getTextRangeInParent()) : PhpDocUtil.getRangesToHighlight(docComment);

        for (TextRange range : rangesToHighlight) {
          holder.registerProblem(docComment, range, getMessage(), fixes);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods get exactly the same checks as plain functions.
        visitPhpFunction(method);
      }
    };
  }

  public static @NotNull Collection<PhpType> getAllUndocumentedExceptions(Function function) {
    // The analyzer returns pair-like items; only the type in first is kept, and building a set
    // collapses duplicate types.
    Collection<PhpType> throwsExceptions = ContainerUtil.map2Set(getExceptionClasses(function), pair -> pair.first);
    return getUndocumentedExceptions(throwsExceptions, function).collect(Collectors.toList());
  }

  public static @NotNull Collection<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull Function function) {
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> exceptionClasses =
      PhpThrownExceptionsAnalyzer.getExceptionClasses(function, null, null, true, false);
    // The analyzer result is then passed through the PHPUnit expected-type filter, and that
    // filtered collection is what callers see.
    return PhpUnhandledExceptionInspectionKt.filterOutPhpUnitExpectedTypes(function, exceptionClasses);
  }

  private static PhpDocTag getLastThrowTag(PhpDocComment docComment) {
    // Yields null when the comment has no @throws tag, which callers use to decide on highlighting
    // and on the append fix.
    return ArrayUtil.getLastElement(docComment.getTagElementsByName("@throws"));
  }

  private static LocalQuickFix[] getFixes(Collection<PhpType> undocumentedExceptions,
                                          PhpDocTag lastThrowTag,
                                          boolean isOnTheFly) {
    List<LocalQuickFix> fixes = new ArrayList<>();
    // With exactly one undocumented type, the fixes are add-tag, update-doc and, if a @throws tag
    // exists, append-to-tag; with several, only the whole-doc update applies. For example, two
    // undocumented types in a batch run give a single fix.
    if (undocumentedExceptions.size() == 1) {
      PhpType undocumentedException = undocumentedExceptions.iterator().next();
      fixes.add(new PhpAddThrowsTagQuickFix(undocumentedException));
      fixes.add(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
      if (lastThrowTag != null) {
        fixes.add(new PhpAddToExistingThrowsTagQuickFix(undocumentedException));
      }
    }
    else {
      fixes.add(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
    }
    // The find-cause fix is offered only in on-the-fly mode, not in batch runs.
    if (isOnTheFly) {
      fixes.add(PhpFindCauseOfExceptionsQuickFix.INSTANCE);
    }
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  public static @NotNull Stream<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions, @NotNull Function function) {
    PhpDocComment comment = function.getDocComment();
    // Without a doc comment every thrown type counts as undocumented.
    if (comment == null) return thrownExceptions.stream();
    Set<PhpType> docExceptions = getDocExceptions(function, comment);
    return getUndocumentedExceptions(thrownExceptions, function, docExceptions);
  }

  public static @NotNull Stream<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions,
                                                                   @NotNull Function function,
                                                                   @NotNull Collection<PhpType> docExceptions) {
    if (docExceptions.isEmpty()) return thrownExceptions.stream();

    // All documented types are merged into one union type, each first made global relative to the
    // function; a thrown type is dropped when that union is convertible from it according to the
    // project index.
    PhpType docException = docExceptions.stream()
      .map(t -> t.globalLocationAware(function))
      .reduce(new PhpType(), PhpType::add);
    PhpIndex index = PhpIndex.getInstance(function.getProject());

    return StreamEx.of(thrownExceptions)
      .filter(thrownException -> !docException.isConvertibleFrom(thrownException, index));
  }

  static Set<PhpType> getDocExceptions(@NotNull Function function, PhpDocComment comment) {
    // @throws tags are gathered with inheritance taken into account, while @expectedException tags
    // come only from this function's own comment.
    return StreamEx.of(PhpDocUtil.collectTagsConsideringInheritance(function, "@throws"))
      .append(comment.getTagElementsByName("@expectedException"))
      .map(PhpTypedElement::getType)
      .toSet();
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The pane offers a link to the project PHP analysis settings and the checkbox for
    // SKIP_ON_EMPTY_PHPDOC.
    return OptPane.pane(
      OptPane.settingLink(
        PhpBundle.message("exception.analysis.settings.path"),
        "reference.webide.settings.project.settings.php",
        PhpBundle.message("PhpProjectConfigurable.analysis")
      ),
      OptPane.checkbox("SKIP_ON_EMPTY_PHPDOC", PhpBundle.message("inspection.doc.throws.option.skip.on.empty.phpdoc"))
    );
  }

  private static @InspectionMessage String getMessage() {
    return PhpBundle.message("inspection.doc.throws.problem");
  }

  private static final class PhpAddToExistingThrowsTagQuickFix extends PsiUpdateModCommandQuickFix {
    private final PhpType myException;
    private final String myExceptionName;

    private PhpAddToExistingThrowsTagQuickFix(PhpType exception) {
     myException = exception;
     // The short name is used only in the fix title shown to the user.
     myExceptionName = PhpLangUtil.toShortName(myException.toString());
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.add.exception", myExceptionName);
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement element,
                            @NotNull ModPsiUpdater updater) {
      // The comment and its last @throws tag are looked up again when the fix runs, and the fix
      // does nothing if either is no longer present.
      PhpDocComment comment = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
      if (comment == null) return;
      PhpDocTag lastThrowTag = getLastThrowTag(comment);
      if (lastThrowTag == null) return;

      // The last type inside the tag is the anchor, so for a tag reading A|B the new type C ends
      // up as A|B|C.
      PhpDocType lastPhpDocType = ContainerUtil.getLastItem(PhpPsiUtil.getChildren(lastThrowTag, PhpDocType.INSTANCEOF));
      if (lastPhpDocType == null) return;

      // The pipe is inserted first, and the new type goes after the returned pipe element, keeping
      // the order type, pipe, new type.
      PsiElement addedPipe = lastThrowTag.addAfter(createDocPipe(project), lastPhpDocType);
      lastThrowTag.addAfter(createDocType(project, comment), addedPipe);
    }

    private static @NotNull PsiElement createDocPipe(@NotNull Project project) {
      // A throwaway @var tag with a union type is parsed only to obtain a DOC_PIPE token element
      // that can be inserted elsewhere.
      return PhpPsiElementFactory.createPhpDocTag(project, "<?php /** @var string|int $f */ $f;")
        .getNode()
        .findChildByType(PhpDocTokenTypes.DOC_PIPE)
        .getPsi();
    }

    private @NotNull PsiElement createDocType(@NotNull Project project, PhpDocComment comment) {
      // The add-tag fix builds a complete @throws tag for the exception, and only its type child
      // is taken; requireNonNull throws if that tag has no type child.
      PhpAddThrowsTagQuickFix fix = new PhpAddThrowsTagQuickFix(myException);
      return Objects.requireNonNull(
        PhpPsiUtil.getChildByCondition(fix.getTag(project, fix.getOwner(comment), comment), PhpDocType.INSTANCEOF)
      );
    }
  }
}
