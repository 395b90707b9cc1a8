/*
 * Detects PHP objects whose set of named fields can be inferred and offers to document that shape.
 * The visitor inspects function parameters, PHPDoc variables, assigned variables and function
 * return values. Shapes come from `(object)[...]` casts of keyed array literals, or from every
 * field access made through a variable in its scope, each field typed from the value written to or
 * compared with it. Any uncertain step sets a shared ambiguity flag that discards the whole
 * result. The problem then offers an `ObjectShape` attribute fix, a PHPDoc fix, or both, depending
 * on language level and existing annotations.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.completion.PhpObjectShapeCompletionProvider;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpArrayShapeCanBeAddedInspection.PhpAddArrayShapeQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests an object shape for values that are only ever used as plain objects with a known set of
 * fields.
 */
public final class PhpObjectShapeCanBeAddedInspection extends PhpInspection {

  /**
   * Besides the generic object and mixed types, this is the one class type that `isValidTarget`
   * accepts.
   */
  private static final String STD_CLASS_FQN = "\\stdClass";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(Function function) {
        // parameters
        for (Parameter parameter : function.getParameters()) {
          // Parameters are checked through their field accesses in the function body, the same way
          // plain variables are.
          doCheck(parameter, holder, isOnTheFly);
        }

        // return value
        Collection<PhpShapeEntry> objectShapes = getObjectShapesFromReturnStatement(function);

        // `ContainerUtil.isEmpty` also covers the null that signals conflicting or non-cast return
        // statements.
        if (ContainerUtil.isEmpty(objectShapes)) {
          return;
        }

        registerProblem(holder, function, objectShapes, isOnTheFly);
      }

      @Override
      public void visitPhpDocVariable(PhpDocVariable variable) {
        doCheck(variable, holder, isOnTheFly);
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        Variable variable = ObjectUtils.tryCast(assignmentExpression.getVariable(), Variable.class);
        // Only a plain variable on the left side can be annotated; writes to fields or array
        // elements are ignored.
        if (variable == null) return;

        final UnaryExpression expression = ObjectUtils.tryCast(assignmentExpression.getValue(), UnaryExpression.class);

        // assigned value is not a unary expression
        if (expression == null) {
          // A non-unary value such as a constructor call or function result falls back to
          // inferring the shape from later field accesses on the variable.
          doCheck(variable, holder, isOnTheFly);
          return;
        }

        // assigned value is a unary expression, e.g. an object cast
        final Collection<PhpShapeEntry> objectShapes = getObjectShapesFromUnaryExpression(expression);

        // A unary value that is not an object cast of an array literal yields no shapes, and the
        // field-access check is deliberately not run in that case.
        if (objectShapes.isEmpty()) {
          return;
        }

        registerProblem(holder, variable, objectShapes, isOnTheFly);
      }
    };
  }

  /**
   * Walks the function's control flow from its entry and requires every reachable return to be an
   * `(object)[...]` cast producing equal, non-empty shapes. Two returns of `(object)['a' => 1]`
   * give one shape `a: int`, while a second return with key `b` sets the ambiguity flag. Returns
   * null when ambiguous, and the unset null if no return instruction was reached.
   */
  private static @Nullable Collection<PhpShapeEntry> getObjectShapesFromReturnStatement(final @NotNull Function function) {
    final Ref<Collection<PhpShapeEntry>> shapes = new Ref<>(null);
    final Ref<Boolean> ambiguity = new Ref<>(false);

    PhpControlFlowUtil.processSuccessors(function.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {

      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // Once one return has disqualified the function, the traversal stops instead of visiting
        // the remaining instructions.
        if (ambiguity.get()) return false;

        return super.processInstruction(instruction);
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        final UnaryExpression expression = ObjectUtils.tryCast(instruction.getArgument(), UnaryExpression.class);

        // A bare `return $x;` or any non-unary argument cannot be analysed, so the whole function
        // is treated as ambiguous.
        if (expression == null) {
          ambiguity.set(true);
          return false;
        }

        final Collection<PhpShapeEntry> objectShapes = getObjectShapesFromUnaryExpression(expression);

        // The first qualifying return stores its shapes, and each later return must produce an
        // equal collection to keep the traversal going.
        if (!objectShapes.isEmpty() && (shapes.isNull() || objectShapes.equals(shapes.get()))) {
          shapes.set(objectShapes);
          return super.processReturnInstruction(instruction);
        }

        ambiguity.set(true);
        return false;
      }
    });

    return ambiguity.get() ? null : shapes.get();
  }

  /**
   * Returns an empty list unless the expression is an object cast applied directly to an array
   * literal, as in `(object)['a' => 1]`.
   */
  private static Collection<PhpShapeEntry> getObjectShapesFromUnaryExpression(final @NotNull UnaryExpression expression) {
    if (!PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opOBJECT_CAST)) {
      return Collections.emptyList();
    }

    final ArrayCreationExpression arrayCreation = ObjectUtils.tryCast(expression.getValue(), ArrayCreationExpression.class);

    if (arrayCreation == null) {
      return Collections.emptyList();
    }

    return getObjectShapesFromArrayCreationExpression(arrayCreation);
  }

  /**
   * Only keyed entries are examined; child elements that are not hash elements are skipped. A
   * single entry whose key is not a string literal, or whose value has no type, aborts with an
   * empty list. For example, `['a' => 1, $k => 2]` yields nothing at all.
   */
  private static Collection<PhpShapeEntry> getObjectShapesFromArrayCreationExpression(final @NotNull ArrayCreationExpression arrayCreation) {
    Collection<PhpShapeEntry> objectShapes = new ArrayList<>();
    final Ref<Boolean> ambiguous = new Ref<>(false);

    for (PsiElement child : arrayCreation.getChildren()) {
      if (child instanceof ArrayHashElement hashElement) {
        final StringLiteralExpression key = ObjectUtils.tryCast(hashElement.getKey(), StringLiteralExpression.class);
        final PhpTypedElement typedElement = ObjectUtils.tryCast(hashElement.getValue(), PhpTypedElement.class);

        if (key == null || typedElement == null) {
          return Collections.emptyList();
        }

        tryAddObjectShape(key, typedElement, objectShapes, ambiguous);
      }
    }

    // An ambiguous entry type empties the whole result; otherwise the collected entries go through
    // `collapseSameKeys` so repeated keys are merged.
    return ambiguous.get() ? Collections.emptyList() :
           PhpAddArrayShapeQuickFix.collapseSameKeys(objectShapes);
  }

  private static void doCheck(final PhpNamedElement variable,
                              @NotNull ProblemsHolder holder,
                              boolean isOnTheFly) {
    // Variables whose type may be anything other than object, mixed or `\stdClass` are left alone.
    if (!isValidTarget(variable)) {
      return;
    }

    final Collection<PhpShapeEntry> objectShapes = getObjectShapesFromFieldAccessesByVariable(variable);

    if (objectShapes.isEmpty()) {
      return;
    }

    registerProblem(holder, variable, objectShapes, isOnTheFly);
  }

  /**
   * Chooses which fixes apply and reports the problem on the target's name identifier; nothing is
   * reported if no fix applies.
   */
  private static void registerProblem(final @NotNull ProblemsHolder holder,
                                      final @NotNull PhpNamedElement target,
                                      Collection<PhpShapeEntry> objectShapes,
                                      boolean isOnTheFly) {
    final List<LocalQuickFix> fixes = new ArrayList<>();

    // The attribute fix needs PHP 8.0 or later, a target that can carry attributes, and no
    // `ObjectShape` attribute already present.
    if (PhpLanguageLevel.current(target.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
        target instanceof PhpAttributesOwner &&
        ((PhpAttributesOwner)target).getAttributes("\\JetBrains\\PhpStorm\\ObjectShape").isEmpty()) {
      fixes.add(LocalQuickFix.from(new PhpAddObjectShapeAttribute(objectShapes, target)));
    }

    // The PHPDoc fix is offered only when no object shape is already known for the target.
    if (PhpObjectShapeCompletionProvider.getObjectShapes(target).isEmpty()) {
      fixes.add(LocalQuickFix.from(new PhpAddObjectShapeToPhpDocQuickFix(objectShapes, target)));
    }

    if (fixes.isEmpty()) {
      return;
    }

    final PsiElement nameIdentifier = target.getNameIdentifier();

    if (nameIdentifier == null) return;

    // With exactly one fix in the editor, the problem is shown at INFORMATION level; with two
    // fixes, or in batch mode, it uses the default highlighting.
    if (ContainerUtil.getOnlyItem(fixes) != null && isOnTheFly) {
      holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.php.object.shape.can.be.added"),
                             ProblemHighlightType.INFORMATION, fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
    }
    else {
      holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.php.object.shape.can.be.added"),
                             fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
    }
  }

  /**
   * Scans every instruction in the enclosing scope's control flow and derives one shape entry per
   * field access made through the variable's name. Any write that reassigns the variable
   * elsewhere, or any field use whose type cannot be inferred, empties the result.
   */
  private static Collection<PhpShapeEntry> getObjectShapesFromFieldAccessesByVariable(@NotNull PhpNamedElement variable) {
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);

    if (scopeHolder == null) {
      return Collections.emptyList();
    }

    Collection<PhpShapeEntry> objectShapes = new ArrayList<>();
    final Ref<Boolean> ambiguous = new Ref<>(false);
    final Ref<Boolean> assigned = new Ref<>(false);

    for (PhpInstruction instruction : scopeHolder.getControlFlow().getInstructions()) {
      instruction.process(new PhpInstructionProcessor() {

        @Override
        public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
          // A write to a same-named variable at a different anchor means the variable is
          // reassigned, so its fields cannot be pinned to a single object.
          if (instruction.getAnchor() != variable &&
              PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName()) &&
              instruction.getAccess().isWrite()) {
            ambiguous.set(true);
            return false;
          }

          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processAccessFieldByVariableInstruction(final PhpAccessFieldByVariableInstruction instruction) {
          if (assigned.get()) return false;

          final FieldReference fieldReference = instruction.getFieldReference();

          // Accesses through other variables, static accesses, and accesses without a field
          // reference are skipped, and processing continues.
          if (fieldReference == null ||
              !PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName()) ||
              fieldReference.isStatic()) {
            return true;
          }

          final Variable classReference = ObjectUtils.tryCast(fieldReference.getClassReference(), Variable.class);

          // A class reference that is not a variable, or that is typed as something other than a
          // plain object, makes the whole result ambiguous.
          if (classReference == null || !isValidTarget(classReference)) {
            ambiguous.set(true);
            return false;
          }

          final Access access = instruction.getAccess();

          if (access.isWrite()) {
            // For a write such as `$o->a = 5`, both the key and the type come from the field
            // reference itself.
            tryAddObjectShape(fieldReference, fieldReference, objectShapes, ambiguous);
          }
          else if (access.isRead()) {
            // For reads, the field's type is inferred from its context, with surrounding
            // parentheses ignored.
            final PsiElement parent = getParentSkipParentheses(fieldReference);

            if (parent instanceof BinaryExpression) {
              collectObjectShapeFromBinaryExpression(fieldReference, (BinaryExpression)parent, objectShapes, ambiguous);
            }
            else if (parent instanceof AssignmentExpression) {
              // For `$x = $o->a`, the field takes the type of the variable being assigned.
              final PhpTypedElement assignedVariable = ObjectUtils.tryCast(((AssignmentExpression)parent).getVariable(), PhpTypedElement.class);
              tryAddObjectShape(fieldReference, assignedVariable, objectShapes, ambiguous);
            }
            else if (parent instanceof ParameterList parameterList) {
              collectObjectShapeFromParameter(fieldReference, parameterList, objectShapes, ambiguous);
            }
            else if (parent instanceof PhpReturn phpReturn) {
              // For `return $o->a`, the field takes the enclosing function's type; the search
              // stops at a class boundary, and a missing function leaves null, which
              // `tryAddObjectShape` treats as ambiguous.
              final Function function =
                (Function)PhpPsiUtil.getParentByCondition(phpReturn, Function.INSTANCEOF, PhpClass.INSTANCEOF);
              tryAddObjectShape(fieldReference, function, objectShapes, ambiguous);
            }
            else {
              // Any other read context, such as a method call or string interpolation, cannot
              // supply a type.
              ambiguous.set(true);
              return false;
            }
          }
          else {
            // An access that is neither a read nor a write cannot be classified, so inference is
            // abandoned.
            ambiguous.set(true);
            return false;
          }

          return super.processAccessFieldByVariableInstruction(instruction);
        }
      });
    }

    return ambiguous.get() ? Collections.emptyList() :
           PhpAddArrayShapeQuickFix.collapseSameKeys(objectShapes);
  }

  /**
   * Climbs past any number of nested parentheses, so `(($o->a))` is treated like `$o->a`.
   */
  private static PsiElement getParentSkipParentheses(final @NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    while (parent instanceof ParenthesizedExpression) {
      parent = parent.getParent();
    }

    return parent;
  }

  /**
   * Types the field from the opposite operand. In `$o->a === 5`, the key is `a` and the type is
   * `int`. If neither unwrapped operand is the field reference, the value is null and the result
   * becomes ambiguous.
   */
  private static void collectObjectShapeFromBinaryExpression(@NotNull FieldReference fieldReference,
                                                             @NotNull BinaryExpression parent,
                                                             Collection<PhpShapeEntry> shapes,
                                                             Ref<Boolean> ambiguous) {
    PsiElement left = parent.getLeftOperand();
    PsiElement right = parent.getRightOperand();

    if (left instanceof ParenthesizedExpression) {
      left = ((ParenthesizedExpression)left).extract();
    }
    if (right instanceof ParenthesizedExpression) {
      right = ((ParenthesizedExpression)right).extract();
    }

    final PhpTypedElement value = left == fieldReference ? ObjectUtils.tryCast(right, PhpTypedElement.class) :
                                  right == fieldReference ? ObjectUtils.tryCast(left, PhpTypedElement.class) :
                                  null;

    tryAddObjectShape(fieldReference, value, shapes, ambiguous);
  }

  /**
   * Types the field from the parameter it is passed to. For `foo($o->x)` where `foo(int $i)`, the
   * argument index 0 maps `x` to `int`. The call must resolve to exactly one function; the search
   * for the call stops at the statement boundary.
   */
  private static void collectObjectShapeFromParameter(@NotNull FieldReference fieldReference,
                                                      @NotNull ParameterList parameterList,
                                                      Collection<PhpShapeEntry> shapes,
                                                      Ref<Boolean> ambiguous) {
    final int index = PhpCodeInsightUtil.getParameterIndex(fieldReference);
    FunctionReference functionReference = (FunctionReference)PhpPsiUtil.getParentByCondition(parameterList, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);

    if (functionReference != null && index >= 0) {
      final Function function = ContainerUtil.getOnlyItem(functionReference.multiResolveStrict(Function.class));

      if (function == null) {
        ambiguous.set(true);
        return;
      }

      // A missing parameter at that index, such as an extra argument, gives null and so marks the
      // result ambiguous.
      tryAddObjectShape(fieldReference, function.getParameter(index), shapes, ambiguous);
    }
    else {
      ambiguous.set(true);
    }
  }

  /**
   * Adds one shape entry keyed by `element`, typed from `value`, or sets `ambiguous` when either
   * is missing or the type is not fully known.
   */
  private static void tryAddObjectShape(final @Nullable PsiElement element,
                                        final @Nullable PhpTypedElement value,
                                        final Collection<PhpShapeEntry> objectShapes,
                                        final @NotNull Ref<Boolean> ambiguous) {
    if (element == null || value == null) {
      ambiguous.set(true);
      return;
    }

    PhpType type = value.getGlobalType();
    // A nullable type is widened: `int|null` becomes `int|mixed`.
    if (type.size() != type.filterNull().size()) {
      type = new PhpType().add(type.filterNull()).add(PhpType.MIXED);
    }
    // An empty inferred type is replaced by `mixed` rather than being rejected.
    if (type.isEmpty()) {
      type = new PhpType().add(type).add(PhpType.MIXED);
    }
    // Unresolved or unknown types would produce a wrong shape, so the whole inference is dropped
    // instead.
    if (type.hasUnresolved() || type.hasUnknown()) {
      ambiguous.set(true);
      return;
    }

    final PhpExpectedFunctionArgument key = PhpExpectedFunctionArgumentsIndex.getExpectedArgument(element, 0, 0, null, false);
    // The type is turned into its string form and normalised to a fully qualified name before it
    // is stored in the entry.
    final PhpShapeEntry shape = new PhpShapeEntry(key, new PhpType().add(PhpLangUtil.toFQN(type.toString())), Collections.emptyList(), true);

    objectShapes.add(shape);
  }

  private static boolean isValidTarget(final @Nullable PhpNamedElement target) {
    if (target == null) {
      return false;
    }

    final PhpType variableType = target.getGlobalType();

    // The target's type must lie within object, mixed and `\stdClass`; a variable typed `\Foo`, or
    // `\stdClass|int`, is rejected.
    return new PhpType()
      .add(PhpType.OBJECT).add(PhpType.MIXED).add(STD_CLASS_FQN)
      .containsAll(variableType);
  }

  /**
   * Adds an `ObjectShape` attribute listing the collected shapes to the reported element.
   */
  private static class PhpAddObjectShapeAttribute extends PsiUpdateModCommandAction<PsiElement> {

    private final Collection<PhpShapeEntry> myObjectShapes;

    protected PhpAddObjectShapeAttribute(Collection<PhpShapeEntry> shapes, @NotNull PsiElement element) {
      super(element);
      myObjectShapes = shapes;
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      PhpAddArrayShapeQuickFix.insertAttribute(context.project(), myObjectShapes, startElement, "\\JetBrains\\PhpStorm\\ObjectShape");
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("intention.php.add.object.shape.attribute");
    }
  }

  /**
   * Writes the collected shapes into the PHPDoc of the target, or of the function that declares
   * the target when it is a parameter.
   */
  private static class PhpAddObjectShapeToPhpDocQuickFix extends PsiUpdateModCommandAction<PhpNamedElement> {

    private final Collection<PhpShapeEntry> myObjectShapes;

    private PhpAddObjectShapeToPhpDocQuickFix(final Collection<PhpShapeEntry> shapes, PhpNamedElement target) {
      super(target);
      this.myObjectShapes = shapes;
    }

    @Override
    public @NotNull @Nls String getFamilyName() {
      return PhpBundle.message("intention.php.doc.add.object.shape");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpNamedElement target, @NotNull ModPsiUpdater updater) {
      addPhpDocTag(target, myObjectShapes);
    }

    private static @Nullable String getNewTagText(final @NotNull PhpNamedElement namedElement, Collection<PhpShapeEntry> objectShapes) {
      final String shape = "object{" + objectShapes.stream()
        .map(e -> e.getKey().getValue() + ": " + e.getType())
        .collect(Collectors.joining(", ")) + "}";

      if (namedElement instanceof Function) {
        return "@return %s".formatted(shape);
      }

      if ((namedElement instanceof Variable) || (namedElement instanceof PhpDocVariable)) {
        return "@var %s %s".formatted(shape, "$" + namedElement.getName());
      }

      if (namedElement instanceof Parameter) {
        return "@param %s %s".formatted(shape, "$" + namedElement.getName());
      }

      return null;
    }

    private static void addPhpDocTag(@NotNull PhpNamedElement target, Collection<PhpShapeEntry> objectShapes) {
      // Tags are read from the original target before a parameter is swapped for its function, so
      // the parameter's own tags are the ones that get replaced.
      final Collection<PhpDocTag> tags = target.getDocTags();
      final String newTagText = getNewTagText(target, objectShapes);

      // A parameter's doc comment lives on its function, so the search for the function stops at a
      // group statement.
      target = target instanceof Parameter ? (PhpNamedElement)PhpPsiUtil.getParentByCondition(target, Function.INSTANCEOF, GroupStatement.INSTANCEOF) : target;

      if (target == null || newTagText == null) return;

      final PhpDocComment comment = target.getDocComment();

      if (!tags.isEmpty()) {
        // Each existing tag is replaced by the new tag text followed by the old tag's value, which
        // keeps descriptions and variable names that were already there.
        tags.forEach(t -> t.replace(PhpPsiElementFactory.createPhpDocTag(t.getProject(), newTagText + " " + t.getTagValue())));
      }
      else if (comment != null) {
        // comment exists but has no tags; add tag before the end
        final PhpDocTag newTag = PhpPsiElementFactory.createPhpPsiFromText(target.getProject(), PhpDocTag.class,
                                                                           "/**\n* " + newTagText + " */\nfunction a() {}");

        // The newline before the tag is inserted together with it, so the new tag starts on its
        // own line above the comment's closing element.
        final PsiWhiteSpace newLine = (PsiWhiteSpace)PhpPsiUtil.getPrevSiblingByCondition(newTag,
                                                                                          e -> e instanceof PsiWhiteSpace &&
                                                                                               e.getText().equals("\n"));

        if (newLine == null) return;

        comment.addRangeBefore(newLine, newTag, comment.getLastChild());
      }
      else {
        // create comment
        final PsiElement anchor = target instanceof Variable ? PhpPsiUtil.getParentByCondition(target, Statement.INSTANCEOF,
                                                                                               GroupStatement.INSTANCEOF) : target;

        if (anchor == null) return;

        final PsiElement parent = anchor.getParent();

        final PhpDocComment newComment = PhpPsiElementFactory.createFromText(target.getProject(), PhpDocComment.class,
                                                                             "/** " + newTagText + "*/");

        if (newComment == null || parent == null) return;

        parent.addBefore(newComment, anchor);
      }
    }
  }
}
