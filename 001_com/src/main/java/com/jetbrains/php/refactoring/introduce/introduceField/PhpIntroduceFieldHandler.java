/*
 * Turns a selected PHP expression or variable inside a class method into a class field. The
 * selected element, and any occurrences the user chose, are replaced with `$this->name`, or with
 * `self::$name` in a static context. Applicability is decided by findScope, isSupportedScope and
 * isSupportedContext, and getOccurrences finds the repeated uses. doRefactoring then edits in a
 * fixed order: it builds the replacement expression, inserts the field declaration, places the
 * initialization, replaces the original element, and finally replaces the occurrences. When the
 * initialization place is a constructor or setUp method that does not exist, that method is
 * created on demand.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type parameters bind this handler to its settings type and presenter type. The inplace path
 * builds its settings from code style and remembered choices, while the dialog path goes through
 * PhpIntroduceFieldPresenter.
 */
public class PhpIntroduceFieldHandler
    extends PhpIntroduceBaseHandler<PhpIntroduceFieldSettings, PhpIntroduceFieldPresenter> {
  @Override
  @Nullable
  protected PhpPsiElement getParentIntroducibleElement(@NotNull PsiElement element, boolean strict) {
    // Climbing to the enclosing Variable makes a caret inside a variable name select the whole
    // variable. Only when there is no such variable does the base lookup decide.
    Variable variable = PhpPsiUtil.getParentOfClass(element, strict, Variable.class);
    return variable == null ? super.getParentIntroducibleElement(element, strict) : variable;
  }

  public static boolean isStaticContext(@Nullable PsiElement context) {
    // Only a Method marked static counts. A plain function, a define, or null is treated as
    // non-static, so its fields are referenced through `$this`.
    return context instanceof Method && ((Method)context).isStatic();
  }

  private static String getFieldReferenceText(@NotNull PhpIntroduceFieldSettings settings) {
    return getFieldReferenceText(settings.isStatic(), settings.getName());
  }

  private static String getFieldReferenceText(boolean isStatic, @NotNull String name) {
    // For example, isStatic true with name "count" gives "self::$count", and false gives
    // "$this->count". The text is spliced into strings, heredocs and binary expressions, and into
    // the init statement.
    if (isStatic) {
      return "self::$" + name;
    }
    else {
      return "$this->" + name;
    }
  }

  @NotNull
  private static PsiElement getFieldDeclaration(final PhpIntroduceContext introduceContext,
                                                final PhpIntroduceFieldSettings settings) {
    // The selected expression becomes the field's default value only when the init place is
    // FIELD_DECLARATION. Every other place leaves the declaration without an initializer.
    return getFieldDeclaration(introduceContext, settings, settings.getInitPlace()
                                 .equals(PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION), settings.getName());
  }

  @NotNull
  public static PsiElement getFieldDeclaration(final PhpIntroduceContext introduceContext,
                                               final PhpIntroduceFieldSettings settings,
                                               final boolean inFieldDeclaration,
                                               final String name) {
    PhpModifier.Access access = settings.getAccess();
    final PhpModifier modifier = PhpModifier.instance(access, PhpModifier.Abstractness.IMPLEMENTED,
                                                      settings.isStatic() ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC);
    // A null default value makes the factory create the field with no initializer; the value is
    // then assigned in a method instead.
    String defaultValue = inFieldDeclaration ? introduceContext.getElementDeclarationText() : null;
    PhpPsiElement element = PhpPsiElementFactory.createClassField(introduceContext.getProject(), modifier, false, name, defaultValue, null);
    assert element != null;
    return element;
  }

  @NotNull
  public static Statement getFieldInitialization(final Project project, final String name, final boolean isStatic, final String initValueText) {
    // The parser needs a complete class and method to produce an assignment, so a throwaway
    // wrapper is built around it. For example, name "x", non-static, init "1 + 2" gives "class
    // A{public function f() { $this->x = 1 + 2;}}". The assignment's parent is the detached
    // Statement that putInitStatementInMethodBlock later inserts.
    String builder = "class A{public function f() { " +
                     getFieldReferenceText(isStatic, name) +
                     " = " +
                     initValueText +
                     ";}}";

    PsiElement element = PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.ASSIGNMENT_EXPRESSION, builder);
    //noinspection ConstantConditions
    return (Statement)element.getParent();
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(final PhpIntroduceContext introduceContext,
                                                          final PhpIntroduceFieldSettings settings) {
    // The static setting chooses between `self::$name` and `$this->name`, matching
    // getFieldReferenceText.
    if (settings.isStatic()) {
      FieldReference reference =
        PhpPsiElementFactory.createFieldReferenceUsingSelf(introduceContext.getProject(), settings.getName());
      assert reference != null;
      return reference;
    }
    else {
      FieldReference reference =
        PhpPsiElementFactory.createFieldReferenceUsingThis(introduceContext.getProject(), settings.getName());
      assert reference != null;
      return reference;
    }
  }

  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(final PhpIntroduceContext introduceContext,
                                                               final PhpIntroduceFieldSettings settings) {
    // A physical selection covers a whole element, so that element is simply swapped for the field
    // reference. Otherwise the selection is a sub-range of a larger element, which is rebuilt with
    // the reference text spliced into the logical range.
    if (introduceContext.isPhysical()) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }

    if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      // Part of a binary expression was selected, so the expression is regenerated with the field
      // reference in place of the selected operands.
      PhpPsiElement element = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                                         introduceContext.getLogicalElementRange(), getFieldReferenceText(settings));
      assert element != null;
      return element;
    }

    if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      // For a plain string, the embed setting decides the method: the reference is either
      // interpolated into the literal, or the literal is split and joined to the reference by
      // concatenation.
      if (settings.isEmbedVariable()) {
        PhpPsiElement element = insertIntoStringByEmbeding(
          (StringLiteralExpression)introduceContext.getPhysicalElement(),
          introduceContext.getLogicalElementRange(),
          getFieldReferenceText(settings));
        assert element != null;
        return element;
      }
      else {
        PhpPsiElement element = insertIntoStringByConcatenation(
          (StringLiteralExpression)introduceContext.getPhysicalElement(),
          introduceContext.getLogicalElementRange(),
          getFieldReferenceText(settings));
        assert element != null;
        return element;
      }
    }

    // A heredoc is always rebuilt with the reference interpolated. isSupportedContext has already
    // rejected this case for static methods, because `self::$name` cannot be interpolated.
    if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.HEREDOC)) {
      PhpPsiElement element = insertIntoHeredoc(
        (StringLiteralExpression)introduceContext.getPhysicalElement(),
        introduceContext.getLogicalElementRange(), getFieldReferenceText(settings));
      assert element != null;
      return element;
    }

    // This point is reached only for a physical element type that none of the branches above
    // handles.
    assert false : "Not supported element type: " + introduceContext.getPhysicalElement().getNode().getElementType();

    return null;
  }

  @Nullable
  private static Method getOrCreateInitMethod(PhpIntroduceFieldSettings.InitPlace initPlace, PhpIntroduceContext context) {
    // The constructor and setUp places may create their method. Any other place, in practice
    // CURRENT_METHOD, uses the refactoring's context when it is a Method, and yields null
    // otherwise.
    if (initPlace == PhpIntroduceFieldSettings.InitPlace.CONSTRUCTOR) {
      return PhpIntroduceFieldHandler.getOrCreateConstructor(context);
    }
    else if (initPlace == PhpIntroduceFieldSettings.InitPlace.SET_UP) {
      return PhpIntroduceFieldHandler.getOrCreateSetUp(context);
    }
    else {
      return ObjectUtils.tryCast(context.getContext(), Method.class);
    }
  }

  /**
   * Put initialization field statement in the method specified in the settings.
   *
   * @return top-level statement that includes initialization statement. Null when there is no method to put it in.
   */
  @Nullable
  public static PsiElement putInitStatementInMethodBlock(@NotNull PhpIntroduceFieldSettings.InitPlace initPlace,
                                                         @NotNull Statement initStatement,
                                                         @NotNull PhpIntroduceContext introduceContext,
                                                         @NotNull PhpIntroduceFieldSettings settings) {
    Method method = getOrCreateInitMethod(initPlace, introduceContext);
    if (method == null) {
      return null;
    }
    // A method body is asserted to exist here; an abstract method would fail this assertion.
    GroupStatement methodBlock = PsiTreeUtil.getChildOfType(method, GroupStatement.class);
    assert methodBlock != null;
    //Empty method block.
    if (methodBlock.getChildren().length == 0) {
      return methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
    }
    else {
      // Inserting before the first top-level statement that uses the selection makes the field
      // assigned before it is read. For example, in `{ $a = 1; echo $x + 1; }` with `$x + 1`
      // selected, the init goes between the two statements. With no use in this block, such as a
      // constructor, it goes before the block's last child, at the end.
      PsiElement anchor = findAnchorInMethodBlock(methodBlock, introduceContext, settings);
      if (anchor == null) {
        return methodBlock.addBefore(initStatement, methodBlock.getLastChild());
      }
      else {
        return anchor.getParent().addBefore(initStatement, anchor);
      }
    }
  }

  @Nullable
  private static PsiElement findAnchorInMethodBlock(GroupStatement methodBlock,
                                                    PhpIntroduceContext introduceContext,
                                                    PhpIntroduceFieldSettings settings) {
    // The selected element comes first, then the chosen occurrences. Because block children are
    // walked in source order, the first match is the earliest statement that contains any use.
    List<PsiElement> occurrences = new ArrayList<>();
    occurrences.add(introduceContext.getPhysicalElement());
    occurrences.addAll(introduceContext.getOccurrences(settings.getReplaceChoice()));
    for (PsiElement child : methodBlock.getChildren()) {
      for (PsiElement occurrence : occurrences) {
        if (PsiTreeUtil.isAncestor(child, occurrence, false)) {
          return child;
        }
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement replaceOriginalElement(@NotNull PhpIntroduceContext context, @NotNull PsiElement newElement) {
    PsiElement physicalElement = context.getPhysicalElement();
    // When the selected variable is the target of an assignment that is its own statement, the
    // whole statement is deleted, since the new init statement now carries the value. Null then
    // tells doRefactoring to take its result element from the first replaced occurrence.
    if (context.isToReplaceSourceElement()) {
      assert physicalElement instanceof Variable;
      AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(physicalElement, AssignmentExpression.class);
      if (assignment != null) {
        PsiElement statement = assignment.getParent();
        if (statement instanceof Statement) {
          statement.getParent().deleteChildRange(statement, statement);
          return null;
        }
        else {
          // The assignment is nested in a larger expression, so the assignment itself, not just
          // the variable, is replaced by the field reference.
          physicalElement = assignment;
        }
      }
    }
    return physicalElement.replace(newElement);
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // A method maps to its owning class, the scope where the field is declared. A file, function
    // or global scope yields null, which isSupportedScope rejects.
    PsiElement scope = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class, Global.class);
    if (scope instanceof Method) {
      return PhpPsiUtil.getParentOfClass(scope, PhpClass.class);
    }
    if (scope instanceof PhpFile || scope instanceof Function || scope instanceof Global) {
      return null;
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // A `key => value` element is not a standalone expression, so it cannot become a field value.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  @Override
  protected boolean isSupportedScope(@Nullable final PsiElement scope, @NotNull final PsiElement expression) {
    // Inside a `static` statement, declared variables are refused but other expressions are
    // allowed. This branch does not check the scope at all.
    PhpStaticStatement staticStatement = PhpPsiUtil.getParentOfClass(expression, PhpStaticStatement.class);
    if (staticStatement != null) {
      //Declaration of the same static variable is interesting, but not others.
      return !(expression instanceof Variable) || !((Variable)expression).isDeclaration();
    }
    return scope != null;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull PsiElement logicalExpression,
                                       PsiElement physicalExpression) {
    // A selection is physical when the logical and physical elements coincide, meaning no
    // sub-range of a string, heredoc or binary expression is involved.
    final boolean isPhysical = logicalExpression == physicalExpression;
    // Defines are always accepted. Any other context must be a method, since functions and
    // top-level code have no class to hold the field.
    if (context instanceof PhpDefine) {
      return true;
    }
    if (!(context instanceof Method)) {
      return false;
    }
    if (((Method)context).isStatic() && !isPhysical) {
      //A static field reference can't be interpolated into a heredoc
      if (PhpElementTypes.HEREDOC.equals(physicalExpression.getNode().getElementType())) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected Collection<PsiElement> getOccurrences(@NotNull final PsiElement scope,
                                                  @NotNull final PsiElement sample,
                                                  boolean isPhysical,
                                                  @NotNull PsiElement sampleContext,
                                                  @NotNull TextRange elementRange,
                                                  @NotNull PhpIntroduceContext introduceContext) {
    // A selected variable in a scope holder is tracked through control flow. Starting from its
    // access instruction, every later variable access with the same name becomes an occurrence, so
    // only uses reachable after the selection are collected.
    if (sampleContext instanceof PhpScopeHolder && sample instanceof Variable) {
      final PhpAccessVariableInstruction instruction =
        PhpControlFlowUtil.getAccessInstruction((Variable)sample, PhpAccessVariableInstruction.class);
      if (instruction != null) {
        final CharSequence variableName = ((Variable)sample).getNameCS();
        final List<PsiElement> occurrences = new SmartList<>();
        PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
            PhpPsiElement variable = instruction.getAnchor();
            if (variable instanceof Variable && PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) {
              occurrences.add(variable);
            }
            // Returning true keeps the traversal going, so every reachable access is examined.
            return true;
          }
        });
        return occurrences;
      }
    }
    // Any other sample is matched by the generic collector, which consults processContext for each
    // enclosing context it meets.
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      boolean isStaticContext;
      boolean isConstExpression;
      boolean isReferenceFree;

      @Override
      protected void init() {
        // The flags are computed once per collection. They decide whether a match found in a
        // different method may be replaced.
        isStaticContext = PhpIntroduceFieldHandler.isStaticContext(mySampleContext);
        if (isStaticContext) {
          isReferenceFree = false;
          // In a static method, the value must be initialized once for the whole class. Matches in
          // other methods therefore qualify only if the sample is valid as a field default value.
          isConstExpression = PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(sample);
        }
        else {
          // In an instance method, a match elsewhere qualifies only if
          // PhpRefactoringUtil.isReferenceFreeExpression accepts the sample. Static matches never
          // qualify through this flag.
          isReferenceFree = PhpRefactoringUtil.isReferenceFreeExpression(sample);
          isConstExpression = false;
        }
      }

      @Override
      protected boolean processContext(PsiElement context) {
        // Matches inside nested functions or closures, class bodies or field declarations are
        // refused.
        if (PhpRefactoringUtil.isFunction(context) ||
            context instanceof PhpClass ||
            context instanceof Field) {
          return false;
        }
        else if (context instanceof Method) {
          // A method whose static modifier differs from the sample's would need the other
          // reference form, so its matches are refused.
          if (isStaticContext != ((Method)context).isStatic()) {
            return false;
          }
          // The sample's own method always qualifies. Another method qualifies only through the
          // flag computed in init.
          if (contextStack.peek() != mySampleContext) {
            if (isStaticContext) {
              return isConstExpression;
            }
            else {
              return isReferenceFree;
            }
          }
        }
        return true;
      }
    };
    return collector.getOccurrences();
  }

  @Override
  @NotNull
  protected PhpIntroduceFieldPresenter getPresenter(PhpIntroduceContext introduceContext) {
    // The dialog path wraps a fresh PhpIntroduceFieldDialog for the project.
    return new PhpIntroduceFieldPresenter(new PhpIntroduceFieldDialog(introduceContext.getProject()), this, introduceContext);
  }

  @Override
  protected boolean canPerformInplaceIntroduce(@NotNull PhpIntroduceContext context) {
    // Inplace settings never embed variables, so when embedding is possible the dialog path is
    // used instead.
    return !PhpRefactoringUtil.isEmbedVariableAllowed(context);
  }

  @Override
  @NotNull
  protected PhpBaseInplaceIntroducer<Field, PhpIntroduceFieldSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext context,
                                                                                   @NotNull PhpIntroduceFieldSettings settings) {
    return new PhpFieldInplaceIntroducer(this, context, settings);
  }

  @Override
  @NotNull
  protected PhpIntroduceFieldSettings getInplaceIntroduceSettings(final @NotNull PhpIntroduceContext introduceContext,
                                                                  final OccurrencesChooser.BaseReplaceChoice choice) {
    PhpPsiElement scope = ObjectUtils.tryCast(introduceContext.getScope(), PhpPsiElement.class);
    // The names of fields already declared in the class are collected and passed to the name
    // suggester as occupied. With no PHP scope, the occupied set is empty.
    Set<String> occupiedNames = scope != null
                                ? ContainerUtil.map2Set(FieldImpl.collectFieldDeclarations(scope),
                                                        (PsiElement declaration) -> ((PhpNamedElement)declaration).getName())
                                : Collections.emptySet();
    PhpIntroduceFieldNameSuggestionProvider suggestionProvider = new PhpIntroduceFieldNameSuggestionProvider(introduceContext, occupiedNames);
    String[] suggestedNames = suggestionProvider.getSuggestedNames();
    // The linked set drops duplicate suggestions but keeps their order, so getName returns the
    // first distinct suggestion, or "t" when there are none.
    LinkedHashSet<String> uniqueSuggestedNames = ContainerUtil.newLinkedHashSet(suggestedNames);

    return new PhpIntroduceFieldSettings() {
      @Override
      public PhpModifier.Access getAccess() {
        // Visibility comes from the PHP code style's default field visibility, read for the
        // current file on every call.
        PhpCodeStyleSettings styleSettings = CodeStyle.getCustomSettings(introduceContext.getFile(), PhpCodeStyleSettings.class);
        return styleSettings.FIELDS_DEFAULT_VISIBILITY;
      }

      @Override
      public InitPlace getInitPlace() {
        // The place last chosen in this project is reused only while it is still allowed here. For
        // example, a remembered SET_UP falls back to CURRENT_METHOD when allowInitInSetUp rejects
        // the context.
        InitPlace lastSelectedInitPlace = PhpFieldInplaceIntroducer.getLastSelectedInitPlace(introduceContext.getProject());
        if (isSuitableInitPlace(lastSelectedInitPlace)) {
          return lastSelectedInitPlace;
        }
        return InitPlace.CURRENT_METHOD;
      }

      private boolean isSuitableInitPlace(InitPlace lastSelectedInitPlace) {
        return (lastSelectedInitPlace == InitPlace.FIELD_DECLARATION && PhpFieldInplaceIntroducer.allowInitInFieldDeclaration(introduceContext)) ||
               (lastSelectedInitPlace == InitPlace.CONSTRUCTOR && PhpFieldInplaceIntroducer.allowInitInConstructor(introduceContext)) ||
               (lastSelectedInitPlace == InitPlace.SET_UP && PhpFieldInplaceIntroducer.allowInitInSetUp(introduceContext));
      }

      @Override
      public boolean isStatic() {
        // Static-ness follows the context, never a user choice: a static method gives a static
        // field.
        return PhpIntroduceFieldHandler.isStaticContext(introduceContext.getContext());
      }

      @Override
      public boolean isEmbedVariable() {
        // Embedding is never offered inplace, which is why canPerformInplaceIntroduce refuses
        // contexts that allow it.
        return false;
      }

      @Override
      public String getName() {
        return ObjectUtils.notNull(ContainerUtil.getFirstItem(uniqueSuggestedNames), "t");
      }

      @Override
      public OccurrencesChooser.BaseReplaceChoice getReplaceChoice() {
        return choice;
      }
    };
  }

  @Override
  @Nls
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.field.name");
  }

  @Override
  @Nullable
  public PhpIntroduceResult doRefactoring(@NotNull PhpIntroduceContext introduceContext,
                                          @NotNull PhpIntroduceFieldSettings settings) {
    super.doRefactoring(introduceContext, settings);
    // The replacement is built before the class is edited, while the physical element and its
    // logical range still describe the untouched source.
    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

    PhpClass clazz = ObjectUtils.tryCast(introduceContext.getScope(), PhpClass.class);
    // A context with no enclosing class, such as a define, ends here with no edits made by this
    // method.
    if (clazz == null) return null;
    // insertClassMember returns the container of the inserted member. The new Field is then found
    // in that container by name.
    PsiElement classFields = PhpCodeEditUtil.insertClassMember(clazz, getFieldDeclaration(introduceContext, settings));

    final PsiElement introducedField =
      PhpPsiUtil.getChildByCondition(classFields, (child) -> child instanceof Field && StringUtil.equals(((Field)child).getName(), settings.getName()));

    // For FIELD_DECLARATION the field itself holds the initializer and serves as the init element.
    // Otherwise a detached assignment from the selected text is placed, and the result is null
    // when there is no method to hold it.
    PsiElement initStatement = introducedField;
    if (!PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION.equals(settings.getInitPlace())) {
      initStatement = PhpIntroduceFieldHandler.putInitStatementInMethodBlock(settings.getInitPlace(),
                                                                             PhpIntroduceFieldHandler
                                                                               .getFieldInitialization(introduceContext.getProject(),
                                                                                                       settings.getName(),
                                                                                                       settings.isStatic(),
                                                                                                       introduceContext
                                                                                                         .getElementDeclarationText()),
                                                                             introduceContext, settings);
    }

    // The original element is replaced only after the init statement is placed, because
    // findAnchorInMethodBlock locates the first use through ancestry of the still-attached
    // original element and occurrences.
    PsiElement element = replaceOriginalElement(introduceContext, expressionForOriginalElement);

    if (settings.getReplaceChoice() != OccurrencesChooser.ReplaceChoice.NO) {
      PsiElement expressionForOccurrences;
      // A physical selection was already turned into a plain reference that can be reused. A
      // partial selection produced a rebuilt string or expression instead, so occurrences get a
      // separately built plain reference.
      if (introduceContext.isPhysical()) {
        expressionForOccurrences = expressionForOriginalElement;
      }
      else {
        expressionForOccurrences = PhpIntroduceFieldHandler.getNewExpressionForOccurrences(introduceContext, settings);
      }
      for (PsiElement occurrence : introduceContext.getOccurrences(settings.getReplaceChoice())) {
        // When the source assignment was deleted, element is null, and the first replaced
        // occurrence becomes the result's element.
        if (element == null) {
          element = occurrence.replace(expressionForOccurrences);
        }
        else {
          occurrence.replace(expressionForOccurrences);
        }
      }
    }
    assert introducedField != null;
    // The result bundles the new field, the element shown as the reference, and the init element,
    // which may be null.
    return new PhpIntroduceResult(introduceContext, introducedField, element, initStatement);
  }

  @Nullable
  public static Method getOrCreateConstructor(@NotNull final PhpIntroduceContext introduceContext) {
    // Only a class scope can own a constructor; any other scope yields null.
    PhpClass clazz = ObjectUtils.tryCast(introduceContext.getScope(), PhpClass.class);
    if (clazz == null) return null;
    return getOrCreateConstructor(clazz);
  }

  @Nullable
  public static Method getOrCreateConstructor(PhpClass clazz) {
    // The class's own constructor is reused. If there is none, one is created, and when the
    // superclass has a constructor its signature is copied.
    Method constructor = clazz.getOwnConstructor();
    if (constructor == null) {
      PhpClass superClass = clazz.getSuperClass();
      PsiElement classConstructor;
      if (superClass != null) {
        Method superClassConstructor = superClass.getConstructor();
        if (superClassConstructor != null) {
          // Parameter texts are copied verbatim and forwarded by name. For example, a parent
          // `__construct(int $a, $b = 1)` gives "public function __construct(int $a,$b = 1){
          // parent::__construct($a,$b); }". The parent call is omitted when the parent constructor
          // is abstract.
          String constructorParameters = Arrays.stream(superClassConstructor.getParameters()).map(e -> e.getText())
            .collect(Collectors.joining(","));
          String constructorArguments = Arrays.stream(superClassConstructor.getParameters()).map(e -> "$" + e.getName())
            .collect(Collectors.joining(","));
          classConstructor = PhpPsiElementFactory.createMethod(clazz.getProject(), "public function __construct(" + constructorParameters + "){ "
                                                                                   + (superClassConstructor.isAbstract()
                                                                                      ? ""
                                                                                      : "parent::__construct(" + constructorArguments +
                                                                                        ");") + " }");
        } else {
          classConstructor = PhpPsiElementFactory.createClassEmptyConstructor(clazz.getProject());
        }
      } else {
        classConstructor = PhpPsiElementFactory.createClassEmptyConstructor(clazz.getProject());
      }
      // The inserted member is cast to Method because insertClassMember returns a generic element.
      constructor = (Method) PhpCodeEditUtil.insertClassMember(clazz, classConstructor);
    }
    return constructor;
  }

  @Nullable
  public static Method getOrCreateSetUp(@NotNull PhpIntroduceContext introduceContext) {
    PhpClass clazz = ObjectUtils.tryCast(introduceContext.getScope(), PhpClass.class);
    if (clazz == null) return null;
    // Only the class's own methods are searched. An inherited setUp does not prevent a new one
    // from being generated from the project's "PHPUnit SetUp Method" code template.
    Method setUp = clazz.findOwnMethodByName("setUp");
    if (setUp == null) {
      String methodText = FileTemplateManager.getInstance(introduceContext.getProject()).getCodeTemplate("PHPUnit SetUp Method").getText();
      PsiElement setUpMethod = PhpPsiElementFactory.createMethod(introduceContext.getProject(), methodText);
      setUp = (Method)PhpCodeEditUtil.insertClassMember(clazz, setUpMethod);
    }
    return setUp;
  }

  @Override
  protected boolean replaceSourceElementIfPossible() {
    // Returning true unconditionally opts this handler into replacing the source element, the case
    // that replaceOriginalElement handles when the context reports isToReplaceSourceElement.
    return true;
  }
}
