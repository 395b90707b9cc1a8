/*
 * Implements the PHP "introduce constant" refactoring. It decides which expressions, scopes and
 * contexts are accepted. It then builds a class constant or a file/namespace constant (`const` or
 * `define`) from the selected expression's text and inserts it. Next it replaces the selection,
 * and any chosen occurrences, with a reference to the new constant. doRefactoring runs these steps
 * in order and can finally move the new constant into another class. The scope returned by
 * findScope picks the branch at every step: a PhpClass gets `self::` references and a class
 * member, while a file or namespace gets plain references and a statement placed before its first
 * non-constant statement.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Binds the shared introduce framework to constant-specific settings and presenter; every branch
 * below keys off whether the context scope is a PhpClass or a file/namespace.
 */
public class PhpIntroduceConstantHandler extends PhpIntroduceBaseHandler<PhpIntroduceConstantSettings, PhpIntroduceConstantPresenter> {
  @NotNull
  private PsiElement createConstantDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings)
  {
    // Any scope other than a file or namespace (in practice the class found by findScope) is given
    // class-constant syntax.
    PsiElement scope = introduceContext.getScope();
    // class constant
    if (!(scope instanceof PhpFile) && !(scope instanceof PhpNamespace))
    {
      return createClassConstantDeclaration(introduceContext, settings.getAccess(), settings.getName());
    }
    return createFileConstantDeclaration(introduceContext, settings.isDefineSyntax(), settings.getName());
  }

  @NotNull
  public PsiElement createFileConstantDeclaration(PhpIntroduceContext introduceContext, boolean defineSyntax, String name)
  {
    StringBuilder assignBuilder = new StringBuilder();
    if (defineSyntax) {
      assignBuilder.append("define('");
      assignBuilder.append(name);
      assignBuilder.append("',");
      assignBuilder.append(getConstantValue(introduceContext).getText());
      assignBuilder.append(");");
    }
    else {
      assignBuilder.append("const ");
      assignBuilder.append(name);
      assignBuilder.append("=");
      assignBuilder.append(getConstantValue(introduceContext).getText());
      assignBuilder.append(";\n");
    }
    return PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
  }

  /**
   * Hook for the constant's value; by default the logical element, which may be a sub-range of the
   * physical element when only part of a string or binary expression was selected.
   */
  protected PsiElement getConstantValue(@NotNull PhpIntroduceContext introduceContext)
  {
    return introduceContext.getLogicalElement();
  }

  /**
   * Wraps the declaration in a throwaway "class A{...}" so the parser produces a CLASS_CONSTANTS
   * node, which createFromText then extracts. Example: no access, name X, value 1 and no type
   * gives "class A{ const X=1;\n}".
   */
  public PsiElement createClassConstantDeclaration(PhpIntroduceContext introduceContext, PhpModifier.Access access, String name)
  {
    Project project = introduceContext.getProject();
    PsiElement element = introduceContext.getPhysicalElement();

    StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("class A{");
    if (access != null) {
      assignBuilder.append(access);
    }
    assignBuilder.append(" const ");

    // A type prefix is added only when the project's language level supports typed class constants
    // and the physical element reports a non-empty global type; the type comes from the physical
    // element, the value text from getConstantValue.
    if (PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(project)) {
      PhpType type = element instanceof PhpTypedElement ? ((PhpTypedElement) element).getGlobalType() : null;
      if (type != null && !type.toString().isEmpty()) {
        String typeString = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, type, element);
        assignBuilder.append(typeString).append(" ");
      }
    }

    assignBuilder.append(name);
    assignBuilder.append("=");
    assignBuilder.append(getConstantValue(introduceContext).getText());
    assignBuilder.append(";\n}");
    return PhpPsiElementFactory.createFromText(introduceContext.getProject(), PhpElementTypes.CLASS_CONSTANTS, assignBuilder.toString());
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings)
  {
    PsiElement scope = introduceContext.getScope();
    if (!(scope instanceof PhpFile) && !(scope instanceof PhpNamespace))
    {
      // class constant
      return PhpPsiElementFactory.createClassConstantReferenceUsingSelf(introduceContext.getProject(), settings.getName());
    }
    // file or namespace constant
    return PhpPsiElementFactory.createConstantReference(introduceContext.getProject(), settings.getName());
  }

  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings)
  {
    if (introduceContext.isPhysical()) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }
    else {
      if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
        if (introduceContext.getScope() instanceof PhpClass) {
          return insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                            introduceContext.getLogicalElementRange(),
                                            "self::" + settings.getName());
        }
        else {
          return insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                            introduceContext.getLogicalElementRange(),
                                            settings.getName());
        }
      }
      else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
        if (introduceContext.getScope() instanceof PhpClass) {
          return insertIntoStringByConcatenation(
            (StringLiteralExpression)introduceContext.getPhysicalElement(),
            introduceContext.getLogicalElementRange(),
            "self::" + settings.getName());
        }
        else {
          return insertIntoStringByConcatenation(
            (StringLiteralExpression)introduceContext.getPhysicalElement(),
            introduceContext.getLogicalElementRange(),
            settings.getName());
        }
      }
    }
    // Reached only for a partial selection inside something other than a binary expression or a
    // STRING node; the message records the element text and the selection offsets.
    assert false : createErrorMessage(introduceContext);
    return null;
  }

  @NotNull
  private static String createErrorMessage(@NotNull PhpIntroduceContext introduceContext)
  {
    StringBuilder builder = new StringBuilder("Unexpected element to introduce was found '");
    builder.append(introduceContext.getPhysicalElement().getText())
      .append("' : (");
    final TextRange range = introduceContext.getLogicalElementRange();
    final int startOffset = introduceContext.getPhysicalElement().getTextRange().getStartOffset();
    builder.append(range.getStartOffset() - startOffset).append(", ");
    builder.append(range.getEndOffset() - startOffset).append(")");
    return builder.toString();
  }

  @Nullable
  private static PsiElement findAnchorInFile(@Nullable PsiElement scope)
  {
    PhpPsiElement groupStatement = getGroupStatement(scope);
    return groupStatement != null ? getFirstNotConstantChild(groupStatement) : null;
  }

  @Nullable
  private static PhpPsiElement getGroupStatement(@Nullable PsiElement scope)
  {
    if (scope instanceof PhpFile) {
      return ((PhpFile)scope).getFirstPsiChild();
    }
    else if (scope instanceof PhpNamespace) {
      return ((PhpNamespace)scope).getStatements();
    }
    return null;
  }

  @Nullable
  private static PsiElement getFirstNotConstantChild(@NotNull PhpPsiElement groupStatement)
  {
    PhpPsiElement candidate = groupStatement.getFirstPsiChild();
    if (candidate == null) {
      return null;
    }
    candidate = PhpWorkaroundUtil.findNextPhpPsiElement(candidate);
    // The walk assumes at least one PHP element follows the first child.
    assert candidate != null;

    PhpPsiElement prevCandidate = null;

    while (candidate != null && (PhpElementTypes.CONSTANTS == candidate.getNode().getElementType() || candidate instanceof PhpUseList)) {
      prevCandidate = candidate;
      candidate = PhpWorkaroundUtil.getNextPsiSibling(candidate);
    }

    // When every statement is a constant or use list, the last one is returned. Example: [use,
    // const A, const B] yields const B, so the new constant is added just before B.
    if (candidate == null) {
      return prevCandidate;
    }
    // A named element's doc comment is returned instead of the element, so the new constant is not
    // wedged between a doc block and the declaration it documents.
    if (candidate instanceof PhpNamedElement) {
      PhpDocComment docComment = ((PhpNamedElement)candidate).getDocComment();
      if (docComment != null) {
        return docComment;
      }
    }

    return candidate;
  }

  @NotNull
  @Override
  protected PhpIntroduceConstantPresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceConstantPresenter(new PhpIntroduceConstantDialog(introduceContext), this, introduceContext);
  }

  @Override
  @Nls
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.constant.name");
  }

  @Override
  protected String getFeatureId() {
    return "refactoring.introduceConstant";
  }

  @Nullable
  @Override
  protected PsiElement findScope(@NotNull PsiElement element)
  {
    PsiElement scope = PsiTreeUtil.getParentOfType(element, PhpNamespace.class, PhpClass.class, PhpFile.class, Function.class, Method.class);
    if (scope instanceof Method) {
      return PhpPsiUtil.getParentOfClass(scope, PhpClass.class);
    }
    if (scope instanceof Function) {
      return PsiTreeUtil.getParentOfType(scope, PhpFile.class, PhpNamespace.class);
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression)
  {
    PsiElement parent = expression.getParent();
    if (parent instanceof ImplementsList || parent instanceof ExtendsList) {
      return false;
    }
    PsiElement scope = PsiTreeUtil.getParentOfType(expression, PhpNamespace.class, PhpClass.class, PhpFile.class, Function.class, Method.class);
    if (scope instanceof PhpClass || scope instanceof PhpNamespace) {
      return isAllowedConstantValue(expression);
    }
    return PhpRefactoringUtil.isScalarExpressions(expression) || isAllowedConstantValue(expression);
  }

  /**
   * A `new` expression is accepted only when the project's language level supports
   * new-in-initializers; everything else defers to PhpCodeValidationUtil.
   */
  public static boolean isAllowedConstantValue(@NotNull PsiElement expression) {
    if (expression instanceof NewExpression) {
      return PhpLanguageFeature.NEW_IN_INIT.isSupported(expression.getProject());
    }
    return PhpCodeValidationUtil.isAllowedAsConstantValue(expression);
  }

  @Override
  protected boolean isSupportedScope(@Nullable PsiElement scope, @NotNull PsiElement expression) {
    if (scope instanceof PhpClass || scope instanceof PhpNamespace) {
      return isAllowedConstantValue(expression);
    }
    return scope != null;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    boolean isPhysical = logicalExpression == physicalExpression;
    if (context instanceof Parameter) {
      return false;
    }

    if (!isPhysical) {
      if (context instanceof Field) {
        return false;
      }

      if (PhpPsiUtil.isOfType(physicalExpression, PhpElementTypes.HEREDOC)) {
        return false;
      }
    }

    if (physicalExpression.getParent() instanceof PhpAttribute) {
      return false;
    }
    return true;
  }

  @Override
  protected Collection<PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                  @NotNull PsiElement sample,
                                                  boolean physical,
                                                  @NotNull PsiElement sampleContext,
                                                  @NotNull TextRange elementRange,
                                                  @NotNull PhpIntroduceContext introduceContext) {

    final OccurrencesCollector collector =
      new OccurrencesCollector(scope, sample, physical, sampleContext, elementRange) {
        // Set once in init from the collector's scope and read on every processContext call.
        private boolean inClass = false;
        @Override
        protected void init() {
          if (myScope instanceof PhpClass) {
            inClass = true;
          }
        }

        @Override
        protected boolean processContext(PsiElement element) {
          //when introducing constant into a class we skip everything that goes outside the class scope
          if (inClass) {
            if (PhpRefactoringUtil.isFunction(element)) {
              return false;
            }

            if (element instanceof PhpClass) {
              return false;
            }
            return true;
          }

          //when introducing a constant outside any class we don't search inside classes
          if (element instanceof PhpClass) {
            skip = true;
            return true;
          }
          //don't touch usages in a field of some class outside
          if (element instanceof Field) {
            return false;
          }
          else if (element instanceof Method) {
            skip = true;
          }
          else if (element instanceof Function) {
            skip = false;
          }
          return true;
        }
      };

    return collector.getOccurrences();
  }

  @Nullable
  @Override
  public PhpIntroduceResult doRefactoring(@NotNull PhpIntroduceContext introduceContext, @NotNull PhpIntroduceConstantSettings settings)
  {
    super.doRefactoring(introduceContext, settings);

    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
    PsiElement introducedDeclaration = introduceConstantDeclaration(introduceContext, settings);
    if (introducedDeclaration == null) {
      showErrorHint(introduceContext.getProject(), introduceContext.getEditor(), PhpBundle.message("refactoring.extract.constant.unable.to.add.constant.declaration"));
      return null;
    }
    // The returned `result` is the replaced original, which is reported back only when no move
    // follows.
    PsiElement result = introduceContext.getPhysicalElement().replace(expressionForOriginalElement);

    // With choice NO only the original selection is rewritten. Partial selections give occurrences
    // the plain reference rather than the rebuilt string or binary expression.
    if (settings.getReplaceChoice() != OccurrencesChooser.ReplaceChoice.NO) {
      final PsiElement occurrenceExpression = introduceContext.isPhysical()
                                              ? expressionForOriginalElement
                                              : getNewExpressionForOccurrences(introduceContext, settings);


      final Collection<PsiElement> occurrences = introduceContext.getOccurrences(settings.getReplaceChoice());
      for (PsiElement element : occurrences) {
        element.replace(occurrenceExpression);
      }
    }

    PsiElement scope = introduceContext.getScope();
    String targetClassFqn = settings.getTargetClassFqn();

    // In a class scope a move happens only when the target FQN names a different class, compared
    // with equalsClassNames. Outside a class, any target class triggers moving the file constant
    // into it.
    if (scope instanceof PhpClass) {
      if (targetClassFqn != null && !PhpLangUtil.equalsClassNames(targetClassFqn, ((PhpClass)scope).getFQN())) {
        PsiElement movedElement = moveIntroducedField(introduceContext, settings, scope, targetClassFqn);
        assert movedElement != null;
        return new PhpIntroduceResult(introduceContext, movedElement, null, null);
      }
    } else if (targetClassFqn != null) {
      // Passes the Constant child of the inserted declaration; a null child makes
      // moveIntroducedConstant return null.
      Field movedElement = moveIntroducedConstant(introduceContext, targetClassFqn, PhpPsiUtil.getChildByCondition(introducedDeclaration, Constant.INSTANCEOF));
      assert movedElement != null;
      return new PhpIntroduceResult(introduceContext, movedElement, null, null);
    }

    return new PhpIntroduceResult(introduceContext, introducedDeclaration, result, null);
  }

  /**
   * getOnlyItem yields a class only when the FQN resolves to exactly one index entry; otherwise
   * null is returned, and callers assert a non-null result.
   */
  private static Field moveIntroducedConstant(PhpIntroduceContext introduceContext, String targetClassFqn, @Nullable Constant constant) {
    PhpClass targetClass = ContainerUtil.getOnlyItem(
      PhpIndex.getInstance(introduceContext.getProject()).getAnyByFQN(targetClassFqn));

    if (targetClass != null && constant != null) {
      return performMainRefactoring(introduceContext.getProject(),
                                    constant,
                                    targetClass,
                                    PhpMoveFileConstantProcessor.findUsages(constant));
    }
    return null;
  }

  /**
   * Usages are collected by the caller while the constant is still in the file, so they still
   * point at it. The order is then copy into the class, rewrite those usages to the class, and
   * finally delete the original declaration.
   */
  private static Field performMainRefactoring(Project project,
                                              Constant constant,
                                              PhpClass targetClass,
                                              final @NotNull Collection<UsageInfo> usages) {
    Field field = PhpMoveFileConstantProcessor.copyConstantToClass(project, constant, targetClass);
    PhpMoveFileConstantProcessor.replaceUsages(usages, constant, targetClass);
    PhpMoveFileConstantProcessor.deleteOriginalConstantDeclaration(constant);
    return field;
  }

  @Nullable
  private static PsiElement moveIntroducedField(PhpIntroduceContext introduceContext,
                                                PhpIntroduceConstantSettings settings, PsiElement scope, String targetClassFqn) {
    PhpIndex instance = PhpIndex.getInstance(introduceContext.getProject());
    PhpClass targetClass = ContainerUtil.getOnlyItem(instance.getAnyByFQN(targetClassFqn));
    Field field = ((PhpClass)scope).findOwnFieldByName(settings.getName(), true);
    if (targetClass != null && field != null) {
      List<PhpClassMember> members = Collections.singletonList(field);
      final UsageInfo[] usages = PhpMoveMemberProcessor.findUsages(members);
      Collection<PsiElement> elements =
        PhpMoveMemberProcessor.performRefactoring(scope.getProject(), usages, members,
                                                  targetClass,
                                                  (PhpClass)scope);
      return ContainerUtil.getOnlyItem(elements);
    }
    return null;
  }

  @Nullable
  private PsiElement introduceConstantDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings)
  {
    PsiElement constantDeclaration = createConstantDeclaration(introduceContext, settings);
    if (introduceContext.getScope() instanceof PhpClass) {
      return PhpCodeEditUtil.insertClassMember((PhpClass)introduceContext.getScope(), constantDeclaration);
    }
    PsiElement anchor = findAnchorInFile(introduceContext.getScope());
    if (anchor == null) {
      return null;
    }

    // Read-only status is checked on the anchor before the file is modified.
    CommonRefactoringUtil.checkReadOnlyStatus(anchor);
    return anchor.getParent().addBefore(constantDeclaration, anchor);
  }

  @Override
  protected boolean canPerformInplaceIntroduce(@NotNull PhpIntroduceContext context) {
    return true;
  }

  @NotNull
  @Override
  protected PhpBaseInplaceIntroducer<? extends PhpNamedElement, PhpIntroduceConstantSettings> getInplaceIntroducer(
    @NotNull PhpIntroduceContext context,
    @NotNull PhpIntroduceConstantSettings settings
  ) {
    // A class scope uses the class-constant introducer; file and namespace scopes use the
    // file-constant one.
    return context.getScope() instanceof PhpClass ? new PhpClassConstantInplaceIntroducer(this, context, settings)
                                                  : new PhpFileConstantInplaceIntroducer(this, context, settings);
  }

  @Override
  @NotNull
  public PhpIntroduceConstantSettings getInplaceIntroduceSettings(@NotNull PhpIntroduceContext context,
                                                                  final OccurrencesChooser.BaseReplaceChoice choice) {
    final Set<String> occupiedNames = ContainerUtil.map2Set(PhpIntroduceConstantPresenter.collectConstDeclarations(context), PhpNamedElement::getName);

    String[] suggestedNames = new PhpIntroduceConstantNameSuggestionProvider(context, occupiedNames).getSuggestedNames();
    final String suggestedName = ContainerUtil.getFirstItem(ContainerUtil.newLinkedHashSet(suggestedNames));
    return new PhpIntroduceConstantSettings() {
      @Override
      public PsiElement getScope() {
        return context.getScope();
      }

      @Override
      @Nullable
      public PhpModifier.Access getAccess() {
        return PhpClassConstantInplaceIntroducer.getLastSelectedAccess(context.getProject());
      }

      @Override
      public boolean isDefineSyntax() {
        // `define` is forced when the value is not a legal constant initializer, such as a scalar
        // expression accepted only in a function scope; otherwise the user's last syntax choice
        // applies.
        return !isAllowedConstantValue(context.getLogicalElement()) || PhpFileConstantInplaceIntroducer.lastSelectedSyntaxIsDefine(context.getProject());
      }

      @Override
      public String getName() {
        // The suggestion is made unique against reserved PHP keywords and occupied names; "C" is
        // used when there is no suggestion at all.
        return suggestedName != null
               ? PhpNameUtil.unique(suggestedName, "", "", key -> PhpLangUtil.isPhpReservedKeyword(key) || occupiedNames.contains(key))
               : "C";
      }

      @Override
      public OccurrencesChooser.BaseReplaceChoice getReplaceChoice() {
        return choice;
      }
    };
  }
}
