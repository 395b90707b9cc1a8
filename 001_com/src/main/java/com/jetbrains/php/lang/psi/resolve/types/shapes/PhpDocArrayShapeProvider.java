/*
 * Reads array and object shapes from PHPDoc types on variables, parameters, function returns,
 * fields and property tags. Each entry point picks the relevant doc tag plus any custom tags and
 * hands them to getArrayShapesFromTagsWithCustom. That method sends every PhpDocType child to
 * collectShapesFromAttributeList, which walks the brace list entry by entry and recurses into
 * nested types. Lists that do not open with a brace are searched level by level for nested shapes,
 * and the depth found is rebuilt as wrapping array entries.
 */
package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocTagAliasTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads array shapes from PHPDoc
 */
public abstract class PhpDocArrayShapeProvider extends PhpArrayShapesProvider {

  /**
   * The superclass result wins; only when it is empty are the variable's resolved declarations
   * searched for doc variables whose parent is a doc tag, and shapes are read from those tags
   * without custom tags.
   */
  @Override
  protected Collection<PhpShapeEntry> collectValuesFromAssignments(Variable var,
                                                                   PhpAccessVariableInstruction instruction,
                                                                   Ref<Boolean> hasImpreciseKeys,
                                                                   boolean useUnknownIndexes) {
    Collection<PhpShapeEntry> entries = super.collectValuesFromAssignments(var, instruction, hasImpreciseKeys, useUnknownIndexes);
    if (entries.isEmpty()) {
      return StreamEx.of(((VariableImpl)var).resolveVariables(false))
        .select(PhpDocVariable.class)
        .map(PhpDocVariable::getParent)
        .select(PhpDocTag.class)
        .flatMap(tag -> getArrayShapesFromTagsWithCustom(tag, Stream.empty()).stream())
        .collect(Collectors.toList());
    }
    return entries;
  }

  /**
   * Doc tags take precedence over the assigned value: the first current var tag that yields a
   * non-empty shape list is returned, and the superclass only inspects the value when none does,
   * including when the variable or its doc comment is null.
   */
  @Override
  @NotNull
  protected List<PhpShapeEntry> getValuesFromAssignedValue(@Nullable Variable var, PsiElement value) {
    if (var != null) {
      PhpDocComment comment = var.getDocComment();
      for (PhpDocParamTag doc : ((VariableImpl)var).getCurrentVarTags(comment)) {
        List<PhpShapeEntry> shapes = comment != null
                                     ? getArrayShapesFromTagsWithCustom(doc, ((VariableImpl)var).customTagsForVariable(comment))
                                     : Collections.emptyList();
        if (!shapes.isEmpty()) {
          return shapes;
        }
      }
    }
    return super.getValuesFromAssignedValue(var, value);
  }

  @Override
  @NotNull
  protected List<PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int index) {
    final Parameter parameter = function.getParameter(index);

    // A missing parameter at the index gives an empty list rather than reaching the tag lookup.
    return parameter == null
           ? Collections.emptyList()
           : getArrayShapesFromTagsWithCustom(parameter.getDocTag(), ParameterImpl.customTags(parameter));
  }

  @Override
  @NotNull
  protected List<PhpShapeEntry> getValuesInner(Function element) {

    final PhpDocComment phpDocComment = element.getDocComment();
    // The return tag may be null here; getArrayShapesFromTagsWithCustom then reads only the custom
    // tags.
    return phpDocComment == null
           ? Collections.emptyList()
           : getArrayShapesFromTagsWithCustom(phpDocComment.getReturnTag(), FunctionImpl.getCustomTags(phpDocComment).stream());
  }

  @Override
  @NotNull
  public List<PhpShapeEntry> getValues(Field field) {
    // A field declared by a property tag has no doc comment of its own, so its parent tag is read
    // directly, with no custom tags and without resolving a var tag.
    if (field instanceof PhpDocProperty) {
      return getArrayShapesFromDoc(ObjectUtils.tryCast(field.getParent(), PhpDocPropertyTag.class));
    }

    PhpDocComment phpDocComment = field.getDocComment();
    return phpDocComment == null
           ? Collections.emptyList()
           : getArrayShapesFromTagsWithCustom(phpDocComment.getVarTag(), FieldImpl.getCustomTags(phpDocComment).stream());
  }

  /**
   * Custom tags come first and the main tag is appended after them, so entries from custom tags
   * precede those of the main tag; a null main tag leaves only the custom tags.
   */
  private static <T extends PhpNamedElement> List<PhpShapeEntry> getArrayShapesFromTagsWithCustom(@Nullable PhpDocTag phpDoc,
                                                                                                  Stream<PhpDocTag> tags) {
    Stream<PhpDocTag> tagsStream = phpDoc != null ? StreamEx.of(tags).append(phpDoc) : tags;
    return tagsStream.flatMap(tag -> getArrayShapesFromDoc(tag).stream()).collect(Collectors.toList());
  }

  /**
   * Runs the same collection as getObjectShapesFromDoc over every doc type child of the tag but
   * keeps only array shapes.
   */
  public static List<PhpShapeEntry> getArrayShapesFromDoc(PhpDocTag phpDoc) {

    StreamEx<PhpDocType> docTypes = StreamEx.of(PhpPsiUtil.getChildren(phpDoc, PhpDocType.class::isInstance));
    return docTypes
      .flatMap(d -> collectShapesFromAttributeList(d).stream())
      .filter(s -> !s.isObjectShape())
      .collect(Collectors.toList());
  }

  /**
   * Keeps only entries whose doc type was named object, the complement of getArrayShapesFromDoc.
   */
  public static List<PhpShapeEntry> getObjectShapesFromDoc(PhpDocTag phpDoc) {

    StreamEx<PhpDocType> docTypes = StreamEx.of(PhpPsiUtil.getChildren(phpDoc, PhpDocType.class::isInstance));
    return docTypes
      .flatMap(d -> collectShapesFromAttributeList(d).stream())
      .filter(s -> s.isObjectShape())
      .collect(Collectors.toList());
  }

  /**
   * Scans backward from the closing brace until a "...", a comma or the opening brace, so array{a:
   * int, ...} is unsealed while array{a: int} stops at "{" and is not; a list not ending in a
   * closing brace is never unsealed.
   */
  private static boolean isUnsealedShape(PsiElement docAttributeList) {
    PsiElement brace = docAttributeList.getLastChild();
    if (!PhpPsiUtil.isOfType(brace, PhpDocTokenTypes.DOC_RBRACE)) {
      return false;
    }
    PsiElement variadic = brace.getPrevSibling();
    while (variadic != null &&
           !variadic.getText().equals("...") &&
           !variadic.getText().equals(",") &&
           !variadic.getText().equals("{")) {
      variadic = variadic.getPrevSibling();
    }
    return variadic != null && variadic.getText().equals("...");
  }

  /**
   * Only the first resolved alias tag is used, and an alias coming from an import-type tag is left
   * unresolved, so the original element is returned in that case and whenever nothing resolves.
   */
  private static @Nullable PsiElement resolveDocTagAliasTypes(@Nullable PsiElement element) {
    if (element instanceof PhpDocType) {
      PhpDocType originalDocType = (PhpDocType)element;
      Collection<PhpDocTag> resolvedDocTags = PhpDocTagAliasTypeProvider.resolveTypeAliases(originalDocType);
      PhpDocTag resolvedDocTag = ContainerUtil.getFirstItem(resolvedDocTags);
      if (resolvedDocTag != null) {
        PhpDocType resolvedDocType = PhpPsiUtil.getChildOfClass(resolvedDocTag, PhpDocType.class);
        if (resolvedDocType != null && !resolvedDocTag.getName().endsWith("import-type")) {
          return resolvedDocType;
        }
      }
    }
    return element;
  }

  public static @NotNull List<PhpShapeEntry> collectShapesFromAttributeList(PsiElement element) {
    element = resolveDocTagAliasTypes(element);

    // The object flag is taken after alias resolution, so an alias to an object shape is treated
    // as one.
    boolean isObjectShape = element instanceof PhpDocType docType && "object".equals(docType.getName());

    PsiElement docAttributeList = element != null
                                  ? PhpPsiUtil.getChildOfType(element, PhpDocElementTypes.phpDocAttributeList)
                                  : null;
    if (docAttributeList == null) {
      return Collections.emptyList();
    }

    boolean isUnsealedShape = isUnsealedShape(docAttributeList);

    List<PhpShapeEntry> result = new ArrayList<>();

    PsiElement firstChild = docAttributeList.getFirstChild();
    // Lists such as generic parameters do not open with a brace and are searched for nested shapes
    // instead.
    if (!PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_LBRACE)) {
      return collectArrayShapesFromNestedList(docAttributeList);
    }

    PsiElement child = getNextElementInMultilineDocType(firstChild);
    // Counts keyless entries so array{int, string} gets keys "0" and "1".
    int naturalCounter = 0;
    while (child != null) {
      PsiElement lastElement = child;
      // The inner loop handles one entry; it repeats only for quoted keys joined by pipes, while
      // the outer loop moves between comma-separated entries.
      while (child != null) {
        String text = child.getText();
        
        // An opening quote or optional marker is a separate token, so it is stepped over to reach
        // the key text itself.
        if ("'".equals(text) || "':".equals(text) || "?'".equals(text) || "?".equals(text)) {
          child = getNextElementInMultilineDocType(child);
          if (child == null) {
            break;
          }
          text = child.getText();
        }

        String name;
        if (child instanceof PhpDocType) {
          name = String.valueOf(naturalCounter++);
        }
        else {
          // A numeric key loses its trailing colon and question mark, so "2?:" becomes "2"; quoted
          // keys are kept as written, object property names stay bare, and other bare array keys
          // are wrapped in double quotes, so name: becomes "name".
          name = StringUtil.isNotNegativeNumber(trimNumberSuffix(text))
                 ? trimNumberSuffix(text)
                 : StringUtil.isQuotedString(text)
                   ? text
                   : isObjectShape ? text : StringUtil.wrapWithDoubleQuote(text);
        }

        // An optional key such as name?: is recognised by a question mark in the token following
        // the key.
        boolean isOptional = child.getNextSibling() != null && child.getNextSibling().getText().contains("?");

        final PhpType type = new PhpType();
        // A union value yields one entry per member, each with its own nested shapes, while all of
        // them share the combined type built up in type.
        List<PsiElement> docTypes = collectDocTypes(child, type);

        // If no doc type follows the key, lastElement is null and the outer loop stops, ending the
        // parse at that entry.
        lastElement = ContainerUtil.getLastItem(docTypes);
        for (PsiElement docType : docTypes) {
          result.add(new PhpShapeEntry(
            new PhpExpectedFunctionScalarArgument(name, 0, 0, null, false, "", false),
            type,
            collectShapesFromAttributeList(docType), isObjectShape, isUnsealedShape, true, isOptional
          ));
        }

        // Only a quoted key followed by a closing quote and then a pipe continues the inner loop,
        // with the token after the pipe read as another key for the same entry.
        if (child.getNextSibling() == null || !child.getNextSibling().getText().equals("'")) {
          break;
        }

        PsiElement closingQuote = child.getNextSibling();
        if (!PhpPsiUtil.isOfType(closingQuote.getNextSibling(), PhpDocTokenTypes.DOC_PIPE)) {
          break;
        }
        child = closingQuote.getNextSibling().getNextSibling(); //After DOC_PIPE
      }
      // The next entry is searched from the last value type, not from the key, so commas inside
      // nested shapes of the value are skipped over.
      child = lastElement;

      if (child == null) {
        break;
      }
      // With no further comma, getNextEntry returns null and the loop ends.
      child = getNextEntry(child);
    }
    return result;
  }

  /**
   * Walks attribute lists breadth first, one level per pass; the first list is the caller's
   * non-brace list, so a brace list found at depth d sits d levels down, e.g. array<array{a: int}>
   * finds the shape at depth 1.
   */
  private static List<PhpShapeEntry> collectArrayShapesFromNestedList(PsiElement attributeList) {
    List<PhpShapeEntry> arrayShapes = new ArrayList<>();

    Queue<PsiElement> attributeListQueue = new LinkedList<>();
    attributeListQueue.add(attributeList);
    int depth = 0;
    while (!attributeListQueue.isEmpty()) {
      int size = attributeListQueue.size();
      for (int i = 0; i < size; i++) {
        PsiElement attribute = attributeListQueue.poll();
        // Doc types without an attribute list enqueue null, which is skipped here.
        if (attribute == null) {
          continue;
        }

        if (PhpPsiUtil.isOfType(attribute.getFirstChild(), PhpDocTokenTypes.DOC_LBRACE)) {
          // The shape is parsed from the owning doc type so alias resolution and the object check
          // apply as usual.
          List<PhpShapeEntry> children = collectShapesFromAttributeList(attribute.getParent());
          if (!children.isEmpty()) {
            arrayShapes.add(createNestedShapeWithDepth(depth, children));
          }
        }
        else {
          Collection<PsiElement> values = PhpPsiUtil.getChildren(attribute, PhpDocType.class::isInstance);
          attributeListQueue.addAll(ContainerUtil.map(values, value -> PhpPsiUtil.getChildOfType(value, PhpDocElementTypes.phpDocAttributeList)));
        }
      }
      depth++;
    }
    return arrayShapes;
  }

  /**
   * Depth 1 gives a single array entry holding the children, and each further level adds one
   * wrapping array entry keyed by any index, so depth 3 yields an array of arrays of the shape.
   */
  private static @NotNull PhpShapeEntry createNestedShapeWithDepth(int depth, List<PhpShapeEntry> children) {
    PhpShapeEntry entry = 
      new PhpShapeEntry(PhpAnyExpressionArgument.INSTANCE, PhpType.ARRAY, children, false);
    for (int i = 1; i < depth; i++) {
      entry = new PhpShapeEntry(PhpAnyExpressionArgument.INSTANCE, PhpType.ARRAY, Collections.singletonList(entry), false);
    }
    return entry;
  }

  private static @Nullable PsiElement getNextElementInMultilineDocType(PsiElement firstChild) {
    // we expect the multiline doc type
    // * @var array{
    // *   'name': string,
    // *   'age': int
    // * }
    return firstChild != null 
           ? PhpPsiUtil.getNextSibling(firstChild, PhpDocArrayShapeProvider::isIgnoredElementInMultilineDocType)
           : null;
  }

  @Contract("null->false")
  public static boolean isIgnoredElementInMultilineDocType(@Nullable PsiElement e) {
    // Whitespace, leading asterisks and shape line comments are skipped so a shape split over
    // several doc lines reads as one token sequence; null is never ignored.
    return e instanceof PsiWhiteSpace ||
           PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK) ||
           PhpPsiUtil.isOfType(e, PhpTokenTypes.ARRAY_SHAPE_LINE_COMMENT);
  }

  private static @Nullable PsiElement getNextEntry(PsiElement child) {
    // Returns null when no comma follows, which ends the entry loop in
    // collectShapesFromAttributeList.
    final PsiElement comma = PhpPsiUtil.getNextSiblingByCondition(child, value -> PhpPsiUtil.isOfType(value, PhpDocTokenTypes.DOC_COMMA));
    return getNextElementInMultilineDocType(comma);
  }

  private static @NotNull String trimNumberSuffix(String text) {
    // The colon is removed before the question mark, so "3?:" becomes "3" but "3:?" becomes "3:".
    return StringUtil.trimEnd(StringUtil.trimEnd(text, ":"), "?");
  }

  private static List<PsiElement> collectDocTypes(PsiElement child, final PhpType type) {
    List<PsiElement> docTypes = new ArrayList<>();
    // Starts at the key's first following doc type, or at the element itself for a keyless entry,
    // then follows pipes while whitespace is ignored; the first non-pipe ends the union.
    PsiElement docType = child instanceof PhpDocType ? child : PhpPsiUtil.getNextSiblingByCondition(child, PhpDocType.INSTANCEOF);
    while (docType instanceof PhpDocType) {
      type.add(docType);
      docTypes.add(docType);
      PsiElement pipe = PhpPsiUtil.getNextSiblingIgnoreWhitespace(docType, true);
      if (!PhpPsiUtil.isOfType(pipe, PhpDocTokenTypes.DOC_PIPE)) {
        break;
      }
      docType = PhpPsiUtil.getNextSiblingIgnoreWhitespace(pipe, true);
    }
    return docTypes;
  }
}
