/*
 * Implements the PHP "introduce variable" refactoring, which assigns a chosen expression to a new
 * variable declared before it and uses that variable in its place. doRefactoring drives the edit.
 * It first runs the base handler, then may turn a short arrow function into a closure and rebuild
 * the context. If the expression stands alone as a statement, that statement becomes the
 * assignment. Otherwise it builds the replacement for the original element, finds the anchor
 * statement, swaps the element, inserts the assignment before the anchor and replaces the chosen
 * occurrences. findAnchor must run while the physical element and its occurrences are still in the
 * tree.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.intentions.PhpConvertShortArrowFunctionToClosureIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler that supplies the variable-specific choices to the shared introduce framework: scope and
 * context checks, occurrence collection, anchor placement, the arrow-function target choice, and
 * in-place settings.
 */
public class PhpIntroduceVariableHandler extends PhpIntroduceBaseHandler<PhpIntroduceVariableSettings, PhpIntroduceVariablePresenter> {
  protected static final Logger LOG = Logger.getInstance(PhpIntroduceVariableHandler.class);

  /**
   * Builds the assignment statement from text, for example name "sum" and declaration text "$a +
   * $b" give "$sum=$a + $b;\n", which the factory parses into a Statement.
   */
  @NotNull
  public static Statement getVariableDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings, String elementDeclarationText) {
    return PhpPsiElementFactory
      .createStatement(introduceContext.getProject(), "$" + settings.getName() + "=" + elementDeclarationText + ";\n");
  }

  /**
   * Creates a new variable element from the chosen name; each call produces a separate element.
   */
  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    PsiElement expression = PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);

    return expression;
  }

  /**
   * When the selection covers the whole physical element, or that element is a new expression, a
   * plain variable replaces it. Otherwise the selection is only the logical range inside a binary
   * expression, string or heredoc, so the variable text is spliced into that enclosing element at
   * the logical range.
   */
  @NotNull
  public static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    PsiElement expression;
    if (introduceContext.isPhysical() || introduceContext.getPhysicalElement() instanceof NewExpression) {
      expression = getNewExpressionForOccurrences(introduceContext, settings);
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      expression = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                              introduceContext.getLogicalElementRange(),
                                              "$" + settings.getName());
    }
    else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.STRING)) {
      // The settings decide whether a string receives the variable embedded in its text or by
      // concatenation around it.
      if (settings.isEmbedVariable()) {
        expression = insertIntoStringByEmbeding((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                introduceContext.getLogicalElementRange(),
                                                "$" + settings.getName());
      }
      else {
        expression = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                     introduceContext.getLogicalElementRange(),
                                                     "$" + settings.getName());
      }
    }
    else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.HEREDOC)) {
      expression = insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                     introduceContext.getLogicalElementRange(),
                                     "$" + settings.getName());
    }
    else {
      // Only the element kinds checked above are expected to reach this method.
      assert false;
      expression = null;
    }

    return expression;
  }

  /**
   * Walks upward from the element itself and returns the first Statement. ElseIf, Include and
   * PhpYield are passed over, so the search continues to an enclosing statement instead. Returns
   * null when no ancestor qualifies.
   */
  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement element) {
    PsiElement curElement = element;
    while (curElement != null) {
      if ((curElement instanceof Statement) && !(curElement instanceof ElseIf) && !(curElement instanceof Include) &&
          !(curElement instanceof PhpYield)) {
        return (Statement)curElement;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  /**
   * Returns the node to replace outright with the assignment, or null. This applies only when the
   * whole physical element is selected, no other occurrences are replaced, and the element sits
   * directly in a group statement, or inside a STATEMENT node that does. For example, the
   * statement "foo();" becomes "$x=foo();" rather than being kept as "$x;" after a new
   * declaration.
   */
  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    if (introduceContext.isPhysical() && settings.getReplaceChoice() == OccurrencesChooser.ReplaceChoice.NO) {
      PsiElement anchor = introduceContext.getPhysicalElement();
      PsiElement parent = anchor.getParent();
      IElementType parentNodeType = PsiUtilCore.getElementType(parent);
      IElementType grandParentNodeType = parent == null ? null : PsiUtilCore.getElementType(parent.getParent());
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
        return anchor;
      }
      else if (PhpElementTypes.STATEMENT == parentNodeType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentNodeType)) {
        return parent;
      }
    }
    return null;
  }

  @Override
  @NotNull
  protected List<PsiElement> collectIntroducibleElements(PhpIntroduceContext context) {
    // If the caret is on the right-hand side of an assignment, that expression is offered as the
    // only candidate, and the base chooser is skipped.
    int offset = context.getEditor().getCaretModel().getOffset();
    PhpExpression expression = PhpExtractMethodHandler.getExtractableExpressionFromAssignmentRHS(offset, context.getPhysicalElement());
    if (expression != null) {
      return Collections.singletonList(expression);
    }

    return super.collectIntroducibleElements(context);
  }

  /**
   * Does nothing for ReplaceChoice.NO. For a physical selection the original's replacement element
   * is reused for every occurrence; otherwise one new variable element is created and used for all
   * occurrences.
   */
  public static void replaceOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings, PsiElement expressionForOriginalElement) {
    if (settings.getReplaceChoice() != OccurrencesChooser.ReplaceChoice.NO) {
      PsiElement expressionForOccurrences =
        introduceContext.isPhysical() ? expressionForOriginalElement : getNewExpressionForOccurrences(introduceContext, settings);
      //TODO: do I need to get new expression for every occurrence or only for (context.isPhysical() == true)
      for (PsiElement occurrence : introduceContext.getOccurrences(settings.getReplaceChoice())) {
        occurrence.replace(expressionForOccurrences);
      }
    }
  }

  @Override
  @Nls
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.variable.name");
  }

  @Override
  protected String getFeatureId() {
    return "refactoring.introduceVariable";
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // The nearest enclosing class, file, function, method or namespace is the scope. A class
    // answers null, so isSupportedScope rejects expressions whose nearest such ancestor is a class
    // body.
    PsiNamedElement scope =
      (PsiNamedElement)PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class, PhpNamespace.class);
    if (scope instanceof PhpClass) {
      return null;
    }
    else {
      return scope;
    }
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // A "key => value" array element is not an expression that can be assigned alone.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  @Override
  protected boolean isSupportedScope(@Nullable PsiElement scope, @NotNull PsiElement expression) {
    return scope != null;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    // Rejects parameters and anything inside an attribute. Among constants, only define() calls
    // are accepted.
    if (context instanceof Parameter) {
      return false;
    }
    else if (context instanceof Constant) {
      return context instanceof PhpDefine;
    }
    else if (PhpPsiUtil.getParentOfClass(physicalExpression, PhpAttribute.class) != null) {
      return false;
    }
    return true;
  }

  @Override
  protected Collection<PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                  @NotNull PsiElement sample,
                                                  boolean isPhysical,
                                                  @NotNull PsiElement sampleContext,
                                                  @NotNull TextRange elementRange,
                                                  @NotNull PhpIntroduceContext introduceContext) {
    return getOccurrences(scope, sample, isPhysical, sampleContext, elementRange);
  }

  public Collection<PsiElement> getOccurrences(@NotNull PsiElement scope,
                                               @NotNull PsiElement sample,
                                               boolean isPhysical,
                                               @NotNull PsiElement sampleContext,
                                               @NotNull TextRange elementRange) {
    // Matching is left to OccurrencesCollector; this override answers false to processContext for
    // classes, functions and fields.
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      @Override
      protected boolean processContext(PsiElement element) {
        return !(element instanceof PhpClass) && !(element instanceof Function) && !(element instanceof Field);
      }
    };
    return collector.getOccurrences();
  }

  @Override
  @NotNull
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceVariablePresenter(new PhpIntroduceVariableDialog(introduceContext.getProject()), this, introduceContext);
  }

  /**
   * With occurrences to replace, the anchor search starts from the statement enclosing the common
   * parent of all occurrences plus the physical element. Without them, it starts from the physical
   * element's own statement. When that statement is a block, the anchor is its first direct child
   * that contains any of those expressions. Given block { a(); b($e); c($e); }, the anchor is
   * "b($e);", so the declaration lands just before the first use. Returns null if nothing matches.
   */
  @Nullable
  public static PsiElement findAnchor(PhpIntroduceContext introduceContext, OccurrencesChooser.BaseReplaceChoice replaceChoice) {
    Statement commonStatement;
    if (replaceChoice != OccurrencesChooser.ReplaceChoice.NO) {
      PsiElement[] introducedExpressions =
        ArrayUtil.append(PsiUtilCore.toPsiElementArray(introduceContext.getOccurrences(replaceChoice)),
                         introduceContext.getPhysicalElement());
      // All elements come from the same file, so a common parent is expected to exist.
      commonStatement = getParentStatement(Objects.requireNonNull(PsiTreeUtil.findCommonParent(introducedExpressions)));
    }
    else {
      commonStatement = getParentStatement(introduceContext.getPhysicalElement());
    }

    PhpPsiElement result;
    if (commonStatement instanceof GroupStatement) {
      List<PsiElement> introducedExpressions = new ArrayList<>(introduceContext.getOccurrences(replaceChoice));
      introducedExpressions.add(introduceContext.getPhysicalElement());
      PhpPsiElement anchor = commonStatement.getFirstPsiChild();
      // The labeled block lets the inner loop stop both loops at the first child containing any
      // expression.
      anchorLoop:
      {
        while (anchor != null) {
          for (PsiElement curExpression : introducedExpressions) {
            if (PsiTreeUtil.isAncestor(anchor, curExpression, false)) {
              break anchorLoop;
            }
          }
          anchor = anchor.getNextPsiSibling();
        }
      }
      result = anchor;
    }
    else {
      result = commonStatement;
    }

    return result;
  }

  @Override
  protected void chooseTargetBlockAndPerformIntroduce(PhpIntroduceContext introduceContext, Consumer<PhpIntroduceContext> performIntroduceCallback) {
    // In a short arrow function, an expression that may have side effects would run at a different
    // time if it were moved out of the function. The user therefore picks between converting the
    // function to a closure (the body expression) and the block containing the anchor.
    final Function function = ObjectUtils.tryCast(introduceContext.getContext(), Function.class);
    if (function != null && FunctionImpl.isShortArrowFunction(function) &&
        PhpSideEffectDetector.canContainSideEffect(introduceContext.getPhysicalElement())) {
      final PsiElement anchor = findAnchor(introduceContext, OccurrencesChooser.ReplaceChoice.NO);
      final PhpExpression bodyExpression = PhpPsiUtil.getChildByCondition(function, PhpExpression.INSTANCEOF);
      if (anchor == null || ApplicationManager.getApplication().isUnitTestMode()) {
        // Without a chooser the arrow function is converted to a closure.
        introduceContext.setTransformArrowFunction(true);
      }
      else {
        final List<PsiElement> expressions = Arrays.asList(bodyExpression, anchor.getParent());
        // The introduce runs from the chooser callback after a pick, so the method returns without
        // calling the base implementation.
        IntroduceTargetChooser.showChooser(introduceContext.getEditor(), expressions, new Pass<PsiElement>() {
          @Override
          public void pass(PsiElement element) {
            introduceContext.setTransformArrowFunction(element == bodyExpression);
            performIntroduceCallback.accept(introduceContext);
          }
        }, target -> target == bodyExpression ? PhpBundle.message("popup.select.target.code.block.closure") : PhpBundle.message("popup.select.target.code.block.containing.block"), PhpBundle.message("popup.title.select.target.code.block"));
        return;
      }
    }
    super.chooseTargetBlockAndPerformIntroduce(introduceContext, performIntroduceCallback);
  }

  @Override
  @Nullable
  public PhpIntroduceResult doRefactoring(@NotNull PhpIntroduceContext introduceContext, @NotNull PhpIntroduceVariableSettings settings) {
    super.doRefactoring(introduceContext, settings);

    final Function function = ObjectUtils.tryCast(introduceContext.getContext(), Function.class);
    if (function != null && introduceContext.isTransformArrowFunction()) {
      // The conversion replaces the function in the tree, so the context is rebuilt around the
      // matching element inside the new closure.
      introduceContext = replaceShortArrowFunctionWithClosure(introduceContext, function);
    }

    // This is checked before any replacement element is built, because that path replaces the
    // statement directly and skips anchor search and occurrence replacement.
    final PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
    final Statement assignStatement = getVariableDeclaration(introduceContext, settings, introduceContext.getElementDeclarationText());
    if (deleteSelf != null) {
      return new PhpIntroduceResult(introduceContext, deleteSelf.replace(assignStatement), null, null);
    }

    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
    // The anchor is found before replaceAnchor swaps the physical element out of the tree.
    PsiElement anchor = findAnchor(introduceContext, settings.getReplaceChoice());
    anchor = replaceAnchor(introduceContext, expressionForOriginalElement, anchor);
    if (anchor != null) {
      // The assignment is inserted before the anchor first, and occurrences are replaced only
      // afterwards.
      Statement result = PhpCodeEditUtil.putStatementBefore(anchor, assignStatement);
      replaceOccurrences(introduceContext, settings, expressionForOriginalElement);
      return new PhpIntroduceResult(introduceContext, result, null, null);
    }
    else {
      // With no anchor, replaceAnchor returned early, so the physical element is left unchanged
      // and only an error hint is shown.
      showErrorHint(introduceContext.getProject(), introduceContext.getEditor(),
                    PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
    }
    return null;
  }

  /**
   * Converts the arrow function, then expects the closure body to hold a single return statement.
   * Within that return it takes the first descendant of the same PSI class whose text equals the
   * original element's text, and builds a new context from it. If the only statement is not a
   * return, the original context is returned unchanged.
   */
  @NotNull
  private PhpIntroduceContext replaceShortArrowFunctionWithClosure(@NotNull PhpIntroduceContext introduceContext,
                                                                   @NotNull Function function) {
    final PsiElement physicalElement = introduceContext.getPhysicalElement();
    final PsiElement closure =
      PhpConvertShortArrowFunctionToClosureIntention.convertArrowFunctionToClosure(introduceContext.getProject(), function);
    final GroupStatement body = PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
    assert body != null;
    final PsiElement returnStatement = body.getOnlyStatement();
    if (returnStatement instanceof PhpReturn) {
      final PsiElement element = ContainerUtil.find(
        PsiTreeUtil.findChildrenOfAnyType(returnStatement, physicalElement.getClass()),
        childElement -> childElement.getText().equals(physicalElement.getText()));

      try {
        return getIntroduceContext(introduceContext.getEditor(), element);
      }
      catch (RefactoringErrorException e) {
        assert false : "Failed to update introduce context after short-arrow function -> closure conversion";
      }
    }

    return introduceContext;
  }

  @Nullable
  public static PsiElement replaceAnchor(PhpIntroduceContext introduceContext, PsiElement expressionForOriginalElement, @Nullable PsiElement anchor) {
    if (anchor == null) {
      return null;
    }

    PsiElement physicalElement = introduceContext.getPhysicalElement();
    if (anchor == physicalElement) {
      anchor = physicalElement.replace(expressionForOriginalElement);
    }
    else {
      physicalElement.replace(expressionForOriginalElement);
    }
    return anchor;
  }

  @Override
  protected boolean canPerformInplaceIntroduce(@NotNull PhpIntroduceContext context) {
    // In-place introduce is used only when embedding a variable is not allowed for this context.
    return !PhpRefactoringUtil.isEmbedVariableAllowed(context);
  }

  @Override
  @NotNull
  protected PhpBaseInplaceIntroducer<? extends PhpNamedElement, PhpIntroduceVariableSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext context,
                                                                                                                  @NotNull PhpIntroduceVariableSettings settings) {
    return new PhpVariableInplaceIntroducer(this, context, settings);
  }

  @Override
  @NotNull
  protected PhpIntroduceVariableSettings getInplaceIntroduceSettings(@NotNull PhpIntroduceContext introduceContext,
                                                                     OccurrencesChooser.BaseReplaceChoice choice) {
    // In-place settings use the replace choice given by the caller and never embed the variable
    // into a string.
    return new PhpIntroduceVariableSettings() {
      @Override
      public OccurrencesChooser.BaseReplaceChoice getReplaceChoice() {
        return choice;
      }

      @Override
      public boolean isEmbedVariable() {
        return false;
      }

      @Override
      public String getName() {
        // The name is computed on the first call from current suggestions, avoiding existing
        // declarations, and reused afterwards. It falls back to "x" when nothing is suggested.
        if (myName == null) {
          PhpIntroduceVariableNameSuggestionProvider provider =
            new PhpIntroduceVariableNameSuggestionProvider(introduceContext, getOccupiedElements(introduceContext));
          String[] names = provider.getSuggestedNames();
          myName = names.length > 0 ? names[0] : "x";
        }
        return myName;
      }

      private String myName;

    };
  }

  @NotNull
  public static Set<? extends PhpNamedElement> getOccupiedElements(@NotNull PhpIntroduceContext context) {
    return VariableImpl.collectDeclarations(context.getPhysicalElement(), true, null);
  }
}
