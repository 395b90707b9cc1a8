/*
 * Offers to add an ArrayShape attribute or a PHPDoc `array{...}` return type to PHP functions
 * whose returns all yield the same inferable array shape. The visitor checks which of the two
 * forms is missing and calls getShapes to infer the entries by walking the function's control
 * flow. It then registers a problem carrying the quick fixes that fit. Inference runs through a
 * private registry subclass that reads array literals and element writes such as `$a['k'] = v`,
 * and hands declared shapes to PhpArrayShapeRegistry. Both quick fixes re-run getShapes when
 * applied, merge repeated keys with collapseSameKeys, and render the entries as attribute text or
 * doc text.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeRegistry;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAttributesRegistryBase;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayShapeCanBeAddedInspection extends PhpInspection {
  /**
   * Functions that infer this many entries or more get no problem: 9 entries pass, 10 are
   * rejected.
   */
  private static final int SHAPE_LIMIT = 10;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Methods go through the same checks as plain functions.
        visitPhpFunction(method);
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Methods declared only in a doc comment have no body to analyse.
        if (function instanceof PhpDocMethod) {
          return;
        }

        boolean containsArrayShapesAttribute = !function.getAttributes("\\JetBrains\\PhpStorm\\ArrayShape").isEmpty();

        boolean containsDocArrayShapes = containsDocArrayShapes(function);
        // Continue when an attribute could be added (PHP 8+ and none present) or when the doc
        // return tag has no array shape; otherwise both forms already exist.
        if (PhpLanguageLevel.current(function.getProject()).isAtLeast(PhpLanguageLevel.PHP800) && !containsArrayShapesAttribute ||
            !containsDocArrayShapes) {
          PsiElement nameIdentifier = function.getNameIdentifier();
          // Both problem registrations use the name's range, so a function without a name
          // identifier is skipped.
          if (nameIdentifier == null) {
            return;
          }

          Collection<PhpShapeEntriesIndex.PhpShapeEntry> shapes = getShapes(function);
          // Skipped when inference failed or was ambiguous, when there are too many entries, or
          // when every key is a scalar that is not a string literal. For example, a list like `[1,
          // 2]` with only implicit integer keys gets no problem.
          if (shapes == null || shapes.size() >= SHAPE_LIMIT
              || !ContainerUtil.exists(shapes, shape -> !(shape.getKey() instanceof PhpExpectedFunctionScalarArgument)
                                                        || ((PhpExpectedFunctionScalarArgument)shape.getKey()).isStringLiteral())) {
            return;
          }


          List<LocalQuickFix> quickFixes = new ArrayList<>();
          // Only PHP 8 and later can use attributes.
          if (PhpLanguageLevel.current(function.getProject()).isAtLeast(PhpLanguageLevel.PHP800) && !containsArrayShapesAttribute) {
            quickFixes.add(PhpAddArrayShapeQuickFix.INSTANCE);
          }

          if (!containsDocArrayShapes) {
            quickFixes.add(PhpAddDocArrayShapeQuickFix.INSTANCE);
          }

          // Highlighted when the fix for the current language level is missing: the attribute on
          // PHP 8+, the doc shape below PHP 8. The only other case that reaches here is PHP 8+
          // with the attribute present and no doc shape. That case is registered at INFORMATION
          // level and carries just the doc quick fix.
          boolean canBeHighlighted =
            PhpLanguageLevel.current(function.getProject()).isAtLeast(PhpLanguageLevel.PHP800) && !containsArrayShapesAttribute ||
            !PhpLanguageLevel.current(function.getProject()).isAtLeast(PhpLanguageLevel.PHP800) && !containsDocArrayShapes;

          if (canBeHighlighted) {
            holder.registerProblem(function,
                                   nameIdentifier.getTextRangeInParent(),
                                   PhpBundle.message("inspection.message.arrayshape.can.be.added"),
                                   quickFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
          }
          else {
            holder.registerProblem(function,
                                   PhpBundle.message("inspection.message.arrayshape.can.be.added"),
                                   ProblemHighlightType.INFORMATION,
                                   nameIdentifier.getTextRangeInParent(),
                                   quickFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
          }
        }
      }
    };
  }

  /**
   * True only if the doc comment's return tag already carries at least one array shape. A missing
   * comment or return tag counts as no shapes.
   */
  private static boolean containsDocArrayShapes(@NotNull Function function) {
    PhpDocComment comment = function.getDocComment();
    if (comment == null) {
      return false;
    }
    PhpDocReturnTag returnTag = comment.getReturnTag();
    if (returnTag == null) {
      return false;
    }
    return !PhpDocArrayShapeProvider.getArrayShapesFromDoc(returnTag).isEmpty();
  }


  /**
   * Walks forward from the function's entry point and infers shapes for each return's argument.
   * Every return reached must give equal entry collections, compared with equals. Returns null
   * when any return is ambiguous or empty, and also when no return was reached, since the ref then
   * stays null.
   */
  private static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getShapes(Function function) {
    Ref<Collection<PhpShapeEntriesIndex.PhpShapeEntry>> shapes = new Ref<>(null);
    Ref<Boolean> ambiguity = new Ref<>(false);

    PhpControlFlowUtil.processSuccessors(function.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // Checked before each instruction is dispatched, so traversal stops as soon as one return
        // is found ambiguous.
        if (ambiguity.get()) return false;
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        Collection<PhpShapeEntriesIndex.PhpShapeEntry> currentShapes = PhpInferredArrayShapeRegistry.INSTANCE.getValues(instruction.getArgument(), false);
        // The first return sets the reference shapes; any later return with a different or empty
        // result marks the whole function ambiguous.
        if (currentShapes.isEmpty() || !(shapes.isNull() || currentShapes.equals(shapes.get()))) {
          ambiguity.set(true);
          return false;
        }
        shapes.set(currentShapes);
        return super.processReturnInstruction(instruction);
      }
    });
    return ambiguity.get() ? null : shapes.get();
  }

  /**
   * Shape inference tuned for this inspection. Array literals and element writes become shape
   * entries, while parameters, called functions and fields reuse PhpArrayShapeRegistry.
   */
  private static class PhpInferredArrayShapeRegistry extends PhpAttributesRegistryBase<PhpShapeEntriesIndex.PhpShapeEntry> {
    static final PhpInferredArrayShapeRegistry INSTANCE = new PhpInferredArrayShapeRegistry();

    /**
     * Inferred value types with more than this many members collapse to mixed. For example,
     * int|string|null|bool has 4 members and becomes mixed.
     */
    private final static int TYPE_LIMIT = 3;

    @Override
    public List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(@Nullable PsiElement element, boolean allowAmbiguity) {
      // Array literals are converted directly, without going through the base class lookup.
      if (element instanceof ArrayCreationExpression) {
        return getValues((ArrayCreationExpression)element);
      }
      return super.getValues(element, allowAmbiguity);
    }

    @Override
    protected Collection<PhpShapeEntriesIndex.PhpShapeEntry> collectValuesFromAssignments(Variable element,
                                                                                          PhpAccessVariableInstruction accessInstruction,
                                                                                          Ref<Boolean> ambiguous,
                                                                                          boolean allowAmbiguity) {
      // Starts from the entries the base class collects from assignments to the variable, then
      // adds the keys written element by element before this access.
      final Collection<PhpShapeEntriesIndex.PhpShapeEntry> entries = super.collectValuesFromAssignments(element, accessInstruction, ambiguous, allowAmbiguity);
      if (ambiguous.get()) {
        return Collections.emptyList();
      }
      // Walks backwards from the variable access and picks up writes like `$a['k'] = v` on the
      // same variable name. Each write adds one entry, so a key written twice appears twice until
      // collapseSameKeys merges it.
      PhpControlFlowUtil.processPredecessors(accessInstruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
          if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), element.getName())) {
            if (instruction.getAccess().isWrite()) {
              final PsiElement instructionKey = instruction.getKey();
              // A dynamic or missing key, such as `$a[] = v` or `$a[$k] = v`, makes the shape
              // unknowable. The walk halts unless the caller tolerates ambiguity.
              if (isInapplicableKey(instructionKey)) {
                ambiguous.set(true);
                if (!allowAmbiguity) {
                  haltTraversal();
                }
                return false;
              }
              PhpExpectedFunctionArgument key = PhpExpectedFunctionArgumentsIndex.getExpectedArgument(instructionKey, 0, 0, null, false);
              // The type is taken from the whole `$a['k']` access expression around the key, not
              // from the assigned value alone.
              PhpType type =
                getTypeForKey(PhpPsiUtil.getParentOfClass(instructionKey, ArrayAccessExpression.class));
              entries.add(new PhpShapeEntriesIndex.PhpShapeEntry(key, type));
              return super.processArrayAccessInstruction(instruction);
            }
          }
          // Instructions for other variables, and reads, do not stop the walk.
          return true;
        }
      });
      return entries;
    }

    private static boolean isInapplicableKey(PsiElement instructionKey) {
      // Keys are rejected when absent, when they cannot serve as an expected argument, or when
      // they come from a variable or a field, whose values are only known at runtime.
      return instructionKey == null ||
             !PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(instructionKey) ||
             instructionKey instanceof Variable ||
             instructionKey instanceof FieldReference;
    }

    /**
     * Converts one array literal into entries in source order. The index i counts every child,
     * keyed or not, and is passed along so implicit keys can be derived from position. One
     * inapplicable explicit key discards the whole literal by returning an empty list, which
     * getShapes treats as ambiguity.
     */
    private static List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(ArrayCreationExpression array) {
      int i = 0;
      List<PhpShapeEntriesIndex.PhpShapeEntry> res = new ArrayList<>();
      for (PhpPsiElement child : ArrayCreationExpressionImpl.children(array)) {
        if (child instanceof ArrayHashElement && isInapplicableKey(((ArrayHashElement)child).getKey())) {
          return Collections.emptyList();
        }

        PhpExpectedFunctionArgument key = PhpShapeEntriesIndex.createShapeKeyFromArrayChild(child, i);
        // For elements without a key, the first PSI child is used as the value.
        PsiElement value = child instanceof ArrayHashElement ? ((ArrayHashElement)child).getValue() :
                           child.getFirstPsiChild();
        // Nested literals become entries with child entries, so `['tags' => ['a']]` yields a
        // `tags` entry whose children describe `['a']`.
        if (value instanceof ArrayCreationExpression arrayCreation) {
          res.add(new PhpShapeEntriesIndex.PhpShapeEntry(key, getTypeForKey(value), getValues(arrayCreation), false));
        }
        else {
          res.add(new PhpShapeEntriesIndex.PhpShapeEntry(key, getTypeForKey(value)));
        }
        i++;
      }
      return res;
    }

    private static PhpType getTypeForKey(@Nullable PsiElement value) {
      // A missing value, or a type that is partly unknown or wider than TYPE_LIMIT, is reported as
      // mixed rather than as a guess.
      if (value == null) return PhpType.MIXED;
      PhpType type = new PhpType().add(value).global(value.getProject());
      return type.hasUnknown() || type.size() > TYPE_LIMIT ? PhpType.MIXED : type;
    }

    @Override
    protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesFromAssignedValue(@Nullable Variable variable, PsiElement value) {
      // An array literal assigned to a variable is read directly; any other value goes through the
      // base class.
      if (value instanceof ArrayCreationExpression) {
        return getValues((ArrayCreationExpression)value);
      }
      return super.getValuesFromAssignedValue(variable, value);
    }

    @Override
    protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
      // Shapes of parameters, called functions and fields are looked up through
      // PhpArrayShapeRegistry.
      return PhpArrayShapeRegistry.INSTANCE.getParameterValues(function, argumentIndex);
    }

    @Override
    protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesInner(Function function) {
      return PhpArrayShapeRegistry.INSTANCE.getValues(function);
    }

    @Override
    protected @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(Field field) {
      return PhpArrayShapeRegistry.INSTANCE.getValues(field);
    }
  }

  /**
   * Quick fix that writes the inferred entries into an ArrayShape attribute in front of the
   * function.
   */
  public static class PhpAddArrayShapeQuickFix extends PsiUpdateModCommandQuickFix {
    private final static LocalQuickFix INSTANCE = new PhpAddArrayShapeQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.arrayshape.attribute");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Function function = (Function)element;
      // Shapes are inferred again when the fix runs. If the function has become ambiguous since
      // highlighting, nothing is inserted.
      Collection<PhpShapeEntriesIndex.PhpShapeEntry> shapes = collapseSameKeys(getShapes(function));
      if (shapes == null) return;

      insertAttribute(project, shapes, function, "\\JetBrains\\PhpStorm\\ArrayShape");
    }

    public static void insertAttribute(@NotNull Project project,
                                       Collection<PhpShapeEntriesIndex.PhpShapeEntry> shapes,
                                       PsiElement element, String attribute) {
      // Builds text like `\JetBrains\PhpStorm\ArrayShape(['id' => "int", 'name' => "string"])`,
      // with one hash element per entry. It parses this into an attributes list and inserts it
      // before the element's first child. Only the first attribute of the inserted list gets its
      // class references shortened.
      final @NotNull PhpAttributesList attributeList =
        PhpPsiElementFactory.createAttributesList(project, String.format("%s([%s])", attribute,
                                                                         StringUtil.join(shapes, (shape) -> getArrayHashElement(shape),
                                                                                         ", ")));
      final PhpAttributesList addedArrayShapeAttribute = (PhpAttributesList)element.addBefore(attributeList, element.getFirstChild());
      PhpAttributeCanBeAddedToOverriddenMemberInspection
        .shortenClassReferences(ContainerUtil.getFirstItem(addedArrayShapeAttribute.getAttributes()));
    }

    /**
     * Merges entries that share a key by OR-ing their types. The LinkedHashMap keeps each key at
     * its first position: 'id' int followed later by 'id' string becomes one 'id' entry typed
     * int|string. A merged entry is rebuilt from key and type only. Null input passes through as
     * null.
     */
    public static @Nullable Collection<PhpShapeEntriesIndex.PhpShapeEntry> collapseSameKeys(@Nullable Collection<PhpShapeEntriesIndex.PhpShapeEntry> shapes) {
      if (shapes == null) return null;
      Map<PhpExpectedFunctionArgument, PhpShapeEntriesIndex.PhpShapeEntry> visited = new LinkedHashMap<>();
      for (PhpShapeEntriesIndex.PhpShapeEntry shape : shapes) {
        PhpExpectedFunctionArgument key = shape.getKey();
        if (visited.containsKey(key)) {
          visited.put(key, new PhpShapeEntriesIndex.PhpShapeEntry(key, PhpType.or(shape.getType(), visited.get(key).getType())));
        }
        else {
          visited.put(key, shape);
        }
      }
      return visited.values();
    }

    /**
     * Renders one entry as `key => "type"`. Class-constant keys are written as `Fqn::NAME`. A key
     * already in quotes is kept as written, and any other key is wrapped in double quotes, so 0
     * becomes "0".
     */
    public @NlsSafe static String getArrayHashElement(PhpShapeEntriesIndex.PhpShapeEntry shape) {
      PhpExpectedFunctionArgument key = shape.getKey();
      String keyValue = key instanceof PhpExpectedFunctionClassConstantArgument
                        ? getConstantValue((PhpExpectedFunctionClassConstantArgument)key)
                        : key.getValue();
      return String.format("%s => \"%s\"", StringUtil.isQuotedString(keyValue) ? keyValue : StringUtil.wrapWithDoubleQuote(keyValue),
                           shape.getType());
    }

    private static @NotNull String getConstantValue(PhpExpectedFunctionClassConstantArgument key) {
      return key.getClassFqn() + "::" + key.getConstantName();
    }
  }

  /**
   * Quick fix that writes the inferred entries into the PHPDoc return type as `array{...}`.
   */
  private static class PhpAddDocArrayShapeQuickFix extends PsiUpdateModCommandQuickFix {
    private final static LocalQuickFix INSTANCE = new PhpAddDocArrayShapeQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.arrayshape.to.doc");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Function function = ObjectUtils.tryCast(element, Function.class);
      if (function == null) return;

      // A null shape string means inference failed or found no entries at apply time, so the
      // document is left unchanged.
      String arrayShape = generateDocArrayShapeString(PhpAddArrayShapeQuickFix.collapseSameKeys(getShapes(function)));
      if (arrayShape == null) return;

      PhpDocComment comment = function.getDocComment();
      if (comment != null) {
        PhpDocReturnTag oldReturnTag = comment.getReturnTag();
        if (oldReturnTag != null) {
          updateReturnTag(oldReturnTag, arrayShape);
        }
        else {
          // With a doc comment but no return tag, the new `@return` tag is placed right after the
          // comment's opening token.
          PhpDocTag newReturnTag = PhpPsiElementFactory.createPhpDocTag(project, "@return %s".formatted(arrayShape));
          comment.addAfter(newReturnTag, PhpPsiUtil.getChildOfType(comment, PhpDocTokenTypes.DOC_COMMENT_START));
        }
      }
      else {
        addDocCommentWithArrayShapes(function, arrayShape);
      }
    }

    private static void updateReturnTag(@NotNull PhpDocReturnTag oldReturnTag, @NotNull String arrayShape) {
      // The new tag puts the generated shape first and keeps the old tag value after it, then
      // replaces the old tag.
      PhpDocTag newTag = PhpPsiElementFactory.createPhpDocTag(oldReturnTag.getProject(),
                                                              "@return %s %s".formatted(arrayShape,
                                                                                        oldReturnTag.getTagValue()));
      oldReturnTag.replace(newTag);
    }

    private static void addDocCommentWithArrayShapes(@NotNull Function function, @NotNull String arrayShape) {
      // A new doc comment holding only the return tag is parsed from text. It is inserted before
      // the function inside its parent; if parsing gives no comment, nothing changes.
      PhpDocComment docComment = PhpPsiElementFactory.createFromText(function.getProject(), PhpDocComment.class,
                                                                     """
                                                                       /**
                                                                        * %s
                                                                        */
                                                                       """.formatted("@return " + arrayShape));
      if (docComment == null) {
        return;
      }
      PsiElement container = function.getParent();
      container.addBefore(docComment, function);
    }

    private static @NotNull String generateDocArrayShapeEntryString(@NotNull PhpShapeEntriesIndex.PhpShapeEntry arrayShapeEntry) {
      // Keys are unquoted first. A result that is unquoted and contains a space is escaped and
      // double-quoted again, so 'first name' is written as "first name". Keys without spaces, like
      // 'id', are written bare as id.
      String key = StringUtil.unquoteString(
        arrayShapeEntry.getKey().getValue());
      if (!StringUtil.isQuotedString(key) && key.contains(" ")) {
        key = StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(key));
      }
      // Entries with children render as a nested shape, such as `tags: array{0: string}`. Entries
      // without children fall back to their type, as in `id: int`.
      String children = generateDocArrayShapeString(arrayShapeEntry.getChildren());
      return StringUtil.isNotEmpty(children) ?
             key + ": " + children : key + ": " + arrayShapeEntry.getType();
    }

    private static @Nullable String generateDocArrayShapeString(Collection<PhpShapeEntriesIndex.PhpShapeEntry> arrayShapeEntries) {
      // Returning null for a null or empty collection lets callers skip empty nested shapes and
      // abort the fix when nothing was inferred.
      if (arrayShapeEntries == null || arrayShapeEntries.isEmpty()) {
        return null;
      }
      return "array{" +
             StreamEx.of(arrayShapeEntries).map(e -> generateDocArrayShapeEntryString(e)).collect(Collectors.joining(", ")) +
             "}";
    }
  }
}
