/*
 * Annotates PHP source while walking its PSI tree. Visit methods colour tokens through the
 * highlightInfo overloads, which emit INFORMATION-level annotations carrying a TextAttributesKey.
 * They also report syntax and placement errors through PhpAnnotatorVisitor.createErrorAnnotation,
 * often with one of the nested quick fixes attached. Every result goes to the one AnnotationHolder
 * given to the constructor, and that holder is the only state an instance keeps. visitPhpFile runs
 * file-wide checks and starts a separate recursive walker that collects class, function, constant
 * and use names to report duplicates. The nested PsiUpdateModCommandAction classes change code by
 * parsing small dummy snippets and swapping the parsed nodes into the tree.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpKeywordsCompletionContributor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpDynamicFieldDeclarationInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpRemoveAttributeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveParametersQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForeachImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instance is bound to one AnnotationHolder and holds no other mutable state. Sets used for
 * duplicate detection are created per call or per nested walker, so elements can be visited in any
 * order without results leaking between scopes.
 */
public class PhpDumbAwareAnnotatorVisitor extends PhpElementVisitor {

  /**
   * Read once when the class loads. It decides whether highlightInfo creates annotations whose
   * message is the attribute key's external name (unit-test mode) or silent annotations that only
   * apply text attributes.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
  /**
   * Element types whose contents must be compile-time constant: parameter default values, static
   * variable declarations, class constant lists and field lists. visitPhpClassReference reports a
   * "static" class reference found under any of them, stopping the upward search at a namespace.
   */
  private static final TokenSet COMPILE_TIME_CONSTANTS = TokenSet.create(
    PhpElementTypes.PARAMETER_DEFAULT_VALUE,
    PhpElementTypes.STATIC_STATEMENT,
    PhpElementTypes.CLASS_CONSTANTS,
    PhpElementTypes.CLASS_FIELDS);

  /**
   * Node kinds that can form the type part of a doc method parameter or a doc type: the array and
   * callable keywords, class references and phpDoc type nodes. getDeclaredTypeNode and
   * getDeclaredTypeNodes match against this set.
   */
  private static final TokenSet POSSIBLE_TYPE_HINT = TokenSet.create(PhpTokenTypes.kwARRAY,
                                                                     PhpTokenTypes.kwCALLABLE,
                                                                     PhpElementTypes.CLASS_REFERENCE,
                                                                     PhpDocElementTypes.phpDocType);
  /**
   * Receiver of every annotation and highlight produced by this visitor and by the nested
   * duplicate checker, which reaches it through the enclosing instance.
   */
  private final AnnotationHolder holder;

  public PhpDumbAwareAnnotatorVisitor(AnnotationHolder holder) {this.holder = holder;}


  /**
   * Only line comments whose text begins with "#[" get explicit COMMENT colouring; other comments
   * are left to the lexer-based highlighting.
   */
  @Override
  public void visitComment(@NotNull PsiComment comment) {
    if (PhpPsiUtil.isOfType(comment, PhpTokenTypes.LINE_COMMENT) && comment.getText().startsWith("#[")) {
      highlightInfo(comment.getNode(), PhpHighlightingData.COMMENT);
    }
  }

  /**
   * Callable function references share the predefined-versus-user colouring used for ordinary
   * calls.
   */
  @Override
  public void visitPhpCallableFunction(PhpCallableFunction reference) {
    highlightFunctionCall(reference);
  }

  /**
   * Colours the constant name only for static (::) access. A "class" fetch such as Foo::class,
   * compared case-insensitively, is excluded. A null name node in incomplete code is ignored by
   * highlightInfo.
   */
  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    ASTNode constantNameNode = reference.getNameNode();
    if (reference.isStatic() && !"class".equalsIgnoreCase(reference.getName())) {
      highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference constant) {
    // Built-in constants are coloured as keywords over the whole reference; any other constant
    // colours only its name node.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      highlightInfo(constant, PhpHighlightingData.KEYWORD);
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    // Constants created through define() are PhpDefineImpl instances and are skipped, so only
    // const-style declarations get their name coloured here.
    if (!(constant instanceof PhpDefineImpl)) {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    // Parameters inside a phpDoc @method tag belong to a PhpDocMethod. Each of their type nodes
    // and their name get doc colouring, and the early return keeps them out of the promoted-field
    // checks below.
    PsiElement method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method instanceof PhpDocMethod) {
      getDeclaredTypeNodes(parameter)
        .forEach(declaredTypeNode -> highlightPhpDocType(declaredTypeNode, false));
      highlightInfo(parameter.getNameNode(), PhpHighlightingData.DOC_PARAMETER);
      return;
    }
    // A promoted constructor parameter is a property too: every direct child that is a readonly
    // keyword is coloured, its type may not be callable, and its property hooks are highlighted
    // and validated.
    if (parameter.isPromotedField()) {
      for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (PhpAnnotatorVisitor.isReadonlyKeyword(parameter.getProject(), child.getNode())) {
          highlightInfo(child.getNode(), PhpHighlightingData.KEYWORD);
        }
      }

      // The argument 0 selects the property wording of the message; visitPhpFieldTypeDeclaration
      // passes 1 for class constant types.
      checkCallablePropertyTypeDeclaration(parameter.getTypeDeclaration(),
                                           PhpBundle.message("php.annotator.typed.property.callable.is.illegal", 0));
      // The hook checks take a Field, so they run only when the parameter is the promoted-field
      // implementation; other Parameter implementations skip them.
      if (parameter instanceof PhpPromotedFieldParameterImpl field) {
        highlightPropertyHooks(field);
        checkPropertyHooks(holder, field);
      }
    }
  }

  @Override
  public void visitPhpFieldTypeDeclaration(PhpFieldType fieldTypeDeclaration) {
    // Delegates to the base visitor first, then adds the callable check. For a class constant type
    // the message argument becomes 1 instead of 0.
    super.visitPhpFieldTypeDeclaration(fieldTypeDeclaration);
    checkCallablePropertyTypeDeclaration(fieldTypeDeclaration,
                                         PhpBundle.message("php.annotator.typed.property.callable.is.illegal",
                                                           fieldTypeDeclaration instanceof PhpClassConstantType ? 1 : 0));
  }

  @Override
  public void visitPhpClassConstantTypeDeclaration(PhpClassConstantType classConstantTypeDeclaration) {
    // Class constant types get the same callable check, with a message that speaks of class
    // constants.
    super.visitPhpClassConstantTypeDeclaration(classConstantTypeDeclaration);
    checkCallablePropertyTypeDeclaration(classConstantTypeDeclaration,
                                         PhpBundle.message("php.annotator.typed.class.constant.callable.is.illegal"));
  }

  /**
   * Reports every class reference in the declaration whose text equals "callable" under PHP
   * class-name comparison, so a member of a union type is flagged as well. An untyped declaration
   * (null) produces nothing.
   */
  private void checkCallablePropertyTypeDeclaration(@Nullable PhpTypeDeclaration fieldTypeDeclaration, @NotNull @Nls String message) {
    if (fieldTypeDeclaration == null) {
      return;
    }
    fieldTypeDeclaration.getClassReferences()
                        .stream()
                        .filter(r -> PhpLangUtil.equalsClassNames("callable", r.getText()))
                        .forEach(r -> PhpAnnotatorVisitor.createErrorAnnotation(holder, r, message));
  }

  @Override
  public void visitPhpDocType(PhpDocType type) {
    // A doc type with a variable child, as in a tag of the form Type $name, gets the variable
    // coloured as a doc variable before the type itself is handled.
    PhpDocVariable var = PsiTreeUtil.getChildOfType(type, PhpDocVariable.class);
    if (var != null) {
      highlightInfo(var.getNode(), PhpHighlightingData.DOC_VAR);
    }

    // The type node is either the doc type itself or its first child of a POSSIBLE_TYPE_HINT kind.
    // Template types get template-parameter colouring instead of the doc identifier colour.
    PsiElement declaredTypeNode = getDeclaredTypeNode(type);
    highlightPhpDocType(declaredTypeNode, PhpDocTypeImpl.isTemplateType(type));
  }

  @Override
  public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
    // Native type declarations are checked one class reference at a time. Only names that
    // PhpType.isPrimitiveType accepts are recoloured; class names keep their reference colouring.
    Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();
    for (ClassReference reference : classReferences) {
      highlightPrimitiveTypeHint(reference);
    }
  }

  /**
   * Resolves the node that carries the type name, then colours it only when its text is a
   * primitive type name. Null input or a missing type node does nothing.
   */
  private void highlightPrimitiveTypeHint(@Nullable PsiElement element) {
    PsiElement declaredTypeNode = getDeclaredTypeNode(element);

    if (declaredTypeNode != null && PhpType.isPrimitiveType(declaredTypeNode.getText())) {
      highlightInfo(declaredTypeNode.getNode(), PhpHighlightingData.PRIMITIVE_TYPE_HINT);
    }
  }

  /**
   * Returns every direct child that is a POSSIBLE_TYPE_HINT kind, in tree order; a doc method
   * parameter can contain several such nodes.
   */
  private static List<PsiElement> getDeclaredTypeNodes(@NotNull Parameter docMethodParameter) {
    return PhpPsiUtil.getChildren(docMethodParameter, e -> PhpPsiUtil.isOfType(e, POSSIBLE_TYPE_HINT));
  }

  /**
   * Returns the element itself when it already is a type-hint kind, otherwise its first direct
   * child of such a kind, or null. Null input returns null so callers can chain without checks.
   */
  private static PsiElement getDeclaredTypeNode(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    if (PhpPsiUtil.isOfType(element, POSSIBLE_TYPE_HINT)) {
      return element;
    }
    return PhpPsiUtil.getChildOfType(element, POSSIBLE_TYPE_HINT);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    // Incomplete labels may have no name node, so colouring is skipped instead of passing null.
    ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      highlightInfo(nameNode, PhpHighlightingData.GOTO_LABEL);
    }
  }

  /**
   * Returns the cast keyword's range relative to the operation's own text, trimming whitespace
   * inside the enclosing characters. Example: for "( int )" (length 7), start moves from 1 to 2
   * and end moves from 6 to 5, giving (2,5), which covers "int". For "()" both loops stop at once,
   * start 1 >= end 1, and null is returned. The first and last characters are never examined,
   * because the scan starts and ends inside them.
   */
  public static @Nullable TextRange getCastKeywordRange(@NotNull PsiElement operation) {
    String text = operation.getText();
    int start = 1;
    int end = text.length() - 1;

    for (; start < text.length() - 1 && Character.isWhitespace(text.charAt(start)); start++) {
      //skipping
    }
    for (; end > 1 && Character.isWhitespace(text.charAt(end - 1)); end--) {
      //skipping
    }
    // Nothing but whitespace lies between the delimiters, so there is no keyword to colour.
    if (start >= end) {
      return null;
    }
    return TextRange.create(start, end);
  }

  private void highlightDocTagNamePart(PhpDocTag tag) {
    if (tag instanceof PhpDocMethodTag) {
      PsiElement firstChild = tag.getFirstChild();
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.opSILENCE)) {
        PsiElement nextSibling = firstChild.getNextSibling();
        if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.IDENTIFIER) && nextSibling.textMatches("method")) {
          highlightInfo(TextRange.create(firstChild.getTextRange().getStartOffset(), nextSibling.getTextRange().getEndOffset()),
                        PhpHighlightingData.DOC_TAG);
        }
      }
    }
  }

  /**
   * Colours the type node as a template parameter or a doc identifier. Leading asterisks inside
   * the type and inside its attribute list are then recoloured as doc comment, and array-shape
   * line comments as comments, so multi-line doc types do not colour these tokens as part of the
   * type.
   */
  private void highlightPhpDocType(@Nullable PsiElement declaredTypeNode, boolean isTemplateType) {
    if (declaredTypeNode == null) {
      return;
    }
    highlightInfo(declaredTypeNode.getNode(), isTemplateType ? PhpHighlightingData.DOC_TEMPLATE_PARAMETER : PhpHighlightingData.DOC_IDENTIFIER);

    PsiElement attributeList = PhpPsiUtil.getChildOfType(declaredTypeNode, PhpDocElementTypes.phpDocAttributeList);
    highlightAsterisks(attributeList);
    highlightAsterisks(declaredTypeNode);
    highlightLineComment(attributeList);
  }

  /**
   * Walks the siblings that follow the first child and colours each DOC_LEADING_ASTERISK found.
   * The loop ends when getNextSiblingByCondition returns null.
   */
  private void highlightAsterisks(@Nullable PsiElement element) {
    if (element == null) {
      return;
    }
    PsiElement child = element.getFirstChild();
    while ((child = getNextLeadingAsterisk(child)) != null) {
      highlightInfo(child.getNode(), PhpHighlightingData.DOC_COMMENT);
    }
  }

  /**
   * Same walk as highlightAsterisks, but for ARRAY_SHAPE_LINE_COMMENT tokens, which get plain
   * comment colouring.
   */
  private void highlightLineComment(@Nullable PsiElement element) {
    if (element == null) {
      return;
    }
    PsiElement child = element.getFirstChild();
    while ((child = getNextComment(child)) != null) {
      highlightInfo(child.getNode(), PhpHighlightingData.COMMENT);
    }
  }

  private static @Nullable PsiElement getNextComment(PsiElement child) {
    return PhpPsiUtil.getNextSiblingByCondition(child, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.ARRAY_SHAPE_LINE_COMMENT));
  }

  private static @Nullable PsiElement getNextLeadingAsterisk(PsiElement child) {
    return PhpPsiUtil.getNextSiblingByCondition(child, e -> PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK));
  }

  /**
   * A constant field gets the constant colour, a static property the static-field colour, and any
   * other property the colour chosen by PhpAnnotatorVisitor.getInstanceFieldHighlightingData. A
   * missing name node leaves the field uncoloured.
   */
  private void highlightFieldNameNode(@NotNull Field field, @Nullable ASTNode nameNode) {
    if (nameNode == null) {
      return;
    }

    if (field.isConstant()) {
      highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
    }
    else {
      highlightInfo(nameNode, field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD
                                                             : PhpAnnotatorVisitor.getInstanceFieldHighlightingData(field));
    }
  }

  /**
   * In each hook, the direct child matching the hook keyword token set is coloured as a keyword;
   * hooks without one are skipped.
   */
  private void highlightPropertyHooks(Field field) {
    field.getPropertyHooksList().forEach((it) -> {
      ASTNode kw = it.getNode().findChildByType(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS);
      if (kw != null) {
        highlightInfo(kw, PhpHighlightingData.KEYWORD);
      }
    });
  }

  /**
   * Validation runs only when the project language level supports property hooks, the field has a
   * containing class and it actually has a hooks container. The four checks then run in a fixed
   * order over the same hook list.
   */
  private static void checkPropertyHooks(AnnotationHolder holder, Field field) {
    if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(field.getProject())) {
      return;
    }
    PhpClass clazz = field.getContainingClass();
    if (clazz == null) {
      return;
    }
    if (!field.hasPropertyHooksContainer()) {
      return;
    }
    List<PhpPropertyHook> hooksList = field.getPropertyHooksList();
    checkForDuplicatedHook(holder, hooksList);
    checkForIncompatibleAbstractnessOfThePropertyHook(holder, field, hooksList, clazz);
    checkGetHookParameterList(holder, hooksList);
    checkSetHookParameterList(holder, hooksList);
  }

  /**
   * A set hook with an explicit parameter list must declare exactly one parameter. It must not be
   * variadic, passed by reference or have a default value. A set hook with no parameter list
   * passes, and only the first set hook in the list is examined.
   */
  private static void checkSetHookParameterList(AnnotationHolder holder, List<PhpPropertyHook> hooksList) {
    PhpPropertyHook setHook = ContainerUtil.find(hooksList, PhpPropertyHook.IS_SET_HOOK);
    if (setHook != null) {
      ParameterList parameterList = setHook.getParameterList();
      if (parameterList != null) {
        if (parameterList.getParameters().length != 1) {
          String message = PhpBundle.message("php.annotator.set.hook.must.accept.exactly.one.parameter");
          // With zero parameters the error goes on the sibling just before the empty list and the
          // fix removes the whole list. With two or more, the list itself is marked and the fix
          // keeps only the first parameter.
          if (parameterList.getParameters().length == 0) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                                      parameterList.getPrevSibling(),
                                                      message,
                                                      new PhpRemoveParameterListQuickFix(setHook));
          }
          else {
            PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                                      parameterList,
                                                      message,
                                                      new PhpLeaveOneSetHookParameterQuickFix(setHook));
          }
        }
        else {
          // With exactly one entry, anything that is not a Parameter ends the check quietly.
          Parameter singleParameter = ObjectUtils.tryCast(parameterList.getParameters()[0], Parameter.class);
          if (singleParameter == null) {
            return;
          }
          // The variadic and by-reference errors are placed on the "..." and "&" tokens
          // themselves, so the delete fix removes exactly that token. If the token node cannot be
          // found, no error is raised.
          if (singleParameter.isVariadic()) {
            ASTNode variadic = singleParameter.getNode().findChildByType(PhpTokenTypes.opVARIADIC);
            if (variadic != null) {
              PhpAnnotatorVisitor.createErrorAnnotation(
                holder,
                variadic.getPsi(),
                PhpBundle.message("php.annotator.parameter.of.set.hook.must.not.be.variadic"),
                new PhpDeleteElementQuickFix(variadic.getPsi())
              );
            }
          }
          if (singleParameter.isPassByRef()) {
            ASTNode bitAnd = singleParameter.getNode().findChildByType(PhpTokenTypes.opBIT_AND);
            if (bitAnd != null) {
              PhpAnnotatorVisitor.createErrorAnnotation(
                holder,
                bitAnd.getPsi(),
                PhpBundle.message("php.annotator.parameter.of.set.hook.must.not.be.pass.by.ref"),
                new PhpDeleteElementQuickFix(bitAnd.getPsi())
              );
            }
          }
          // The default-value error marks the whole parameter; the fix removes the value together
          // with its "=".
          PsiElement defaultValue = singleParameter.getDefaultValue();
          if (defaultValue != null) {
            PhpAnnotatorVisitor.createErrorAnnotation(
              holder,
              singleParameter,
              PhpBundle.message("php.annotator.parameter.of.set.hook.must.not.have.default.value"),
              new PhpRemoveDefaultValueQuickFix(singleParameter)
            );
          }
        }
      }
    }
  }

  /**
   * A get hook may not have a parameter list at all, even an empty one. An empty list is reported
   * on the sibling just before it, a non-empty one on the list itself, and both offer removing the
   * list.
   */
  private static void checkGetHookParameterList(AnnotationHolder holder, List<PhpPropertyHook> hooksList) {
    PhpPropertyHook getHook = ContainerUtil.find(hooksList, PhpPropertyHook.IS_GET_HOOK);
    if (getHook != null) {
      ParameterList parameterList = getHook.getParameterList();
      if (parameterList != null) {
        String message = PhpBundle.message("php.annotator.get.hook.must.not.have.parameter.list");
        if (parameterList.getParameters().length == 0) {
          PhpAnnotatorVisitor.createErrorAnnotation(
            holder,
            parameterList.getPrevSibling(),
            message,
            new PhpRemoveParameterListQuickFix(getHook));
        }
        else {
          PhpAnnotatorVisitor.createErrorAnnotation(
            holder,
            parameterList,
            message,
            new PhpRemoveParameterListQuickFix(getHook)
          );
        }
      }
    }
  }


  /**
   * Checks each hook against its field. In an interface an abstract property's hooks must not have
   * bodies, and a hook marked abstract requires the property to be abstract. Both checks run
   * independently, so one hook can receive two errors.
   */
  private static void checkForIncompatibleAbstractnessOfThePropertyHook(AnnotationHolder holder,
                                                                        Field field,
                                                                        List<PhpPropertyHook> hooksList,
                                                                        PhpClass clazz) {
    hooksList.forEach(hook -> {
      if (field.isAbstract() && clazz.isInterface() && !hook.isAbstract()) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, hook, PhpBundle.message("php.annotator.abstract.property.hook.cannot.have.a.body"));
      }
      if (!field.isAbstract() && hook.isAbstract()) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, hook,
                                                  PhpBundle.message("php.annotator.non.abstract.property.hook.must.have.a.body"));
      }
    });
  }


  /**
   * Keeps the first set hook and the first get hook and reports every later one with a delete fix.
   * Example: hooks get, set, get report only the third. The two kinds are counted separately.
   */
  private static void checkForDuplicatedHook(AnnotationHolder holder, List<PhpPropertyHook> hooksList) {
    hooksList.stream().filter(PhpPropertyHook.IS_SET_HOOK).skip(1).forEach((it) -> {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, it,
                                                PhpBundle.message("php.annotator.cannot.redeclare.property.hook.0", "set"),
                                                new PhpDeleteElementQuickFix(it));
    });
    hooksList.stream().filter(PhpPropertyHook.IS_GET_HOOK).skip(1).forEach((it) -> {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, it,
                                                PhpBundle.message("php.annotator.cannot.redeclare.property.hook.0", "get"),
                                                new PhpDeleteElementQuickFix(it));
    });
  }


  /**
   * Names listed in PHP_PREDEFINED_FUNCTIONS are coloured as predefined symbols and all others as
   * ordinary calls; the match is exact, case-sensitive Set membership. References without a name
   * node are skipped.
   */
  private void highlightFunctionCall(@NotNull PhpReference reference) {
    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) {
      return;
    }
    if (PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS.contains(nameNode.getText())) {
      highlightInfo(nameNode, PhpHighlightingData.PREDEFINED_SYMBOL);
    }
    else {
      highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
    }
  }

  /**
   * Only leaf tokens are checked here. Each check is independent, so one token can get several
   * errors.
   */
  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (element instanceof LeafPsiElement) {
      // "match" as a bare identifier is an error only when the language level supports match
      // expressions and the token is not in a context where keywords may name things, such as
      // class members or named arguments.
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER)
          && "match".equalsIgnoreCase(element.getText())
          && PhpLanguageFeature.MATCH_EXPRESSION.isSupported(element.getProject()) && !isAllowedKeywordAsIdentifierContext(element)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("cannot.use.match.as.identifier"));
      }
      // A readonly keyword token used as an identifier is reported unless
      // isAllowedReadonlyKeywordAsIdentifierContext accepts its position.
      if (PhpAnnotatorVisitor.isReadonlyKeyword(element.getProject(), element.getNode())
          && !isAllowedReadonlyKeywordAsIdentifierContext(element)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("cannot.use.readonly.as.identifier"));
      }
      // The closing-tag token whose text is "__halt_compiler();" must sit directly in a file-level
      // or namespace-level block: its grandparent (token, then block, then owner) must be the file
      // or a namespace.
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_CLOSING_TAG) && "__halt_compiler();".equals(element.getText())) {
        PsiElement grandParent = element.getParent().getParent();
        if (!(grandParent instanceof PhpFile) &&
            !(grandParent instanceof PhpNamespace)) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, element,
                                         PhpBundle.message("halt.compiler.can.only.be.used.from.the.outermost.scope"));

        }
      }
    }
  }

  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    super.visitPhpGroupStatement(groupStatement);
    PsiElement child = groupStatement.getFirstChild();
    // A leading EMPTY_INPUT child marks a block the parser gave up on. A weak warning over that
    // child says the fragment is treated as plain text.
    if (PhpPsiUtil.isOfType(child, PhpElementTypes.EMPTY_INPUT)) {
      holder
        .newAnnotation(HighlightSeverity.WEAK_WARNING,
                       PhpBundle.message(
                         "inspection.message.code.fragment.too.complex.to.parse.this.piece.code.will.be.treated.as.plain.text"))
        .range(child)
        .create();
    }
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    // Colours the namespace name and checks goto labels and static variables in the namespace
    // scope before the syntax checks below.
    super.visitPhpNamespace(namespace);
    highlightInfo(namespace.getNameNode(), PhpHighlightingData.IDENTIFIER);
    checkControlFlow(namespace);
    PsiElement firstChild = namespace.getFirstChild();
    // The first non-whitespace token after the leading keyword being another "namespace" keyword
    // is reported, since the name would begin with that keyword.
    PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);
    if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.kwNAMESPACE)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                     nextSibling,
                                     PhpBundle.message(
                                       "namespace.cannot.start.with.namespace.due.to.conflict.with.ns.relative.names"));
    }
    // The global namespace, whose FQN is "\", must use the braced form. The error marks the
    // leading keyword.
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced() && firstChild != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, firstChild,
                                                PhpBundle.message("global.namespace.should.use.braced.syntax"));
    }

    PsiElement parent = namespace.getParent();
    // A namespace is accepted only directly inside the file's top-level group statement; anything
    // deeper is reported as nested.
    if (!(parent instanceof GroupStatement && parent.getParent() instanceof PhpFile) && firstChild != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, firstChild, PhpBundle.message("namespace.declarations.cannot.be.nested"));
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    super.visitPhpAssignmentExpression(expr);
    // Only the left-hand side is checked; the right-hand value is never a write target here.
    checkIsVariableAssignable(expr.getVariable());
  }

  /**
   * Recursively validates a write target. The checks run in a fixed order, and the first that
   * matches reports the one error for the element: "$this", then temporary expressions, then
   * non-assignable expressions, then nullsafe member access. Null input, such as a foreach without
   * a key, does nothing.
   */
  private void checkIsVariableAssignable(@Nullable PsiElement element) {
    if (element == null) {
      return;
    }
    // Array value wrappers in destructuring are unwrapped to their first PSI child, so [$a, $b] =
    // ... checks $a and $b one by one.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE)) {
      checkIsVariableAssignable(((PhpPsiElement)element).getFirstPsiChild());
    }
    else if (element instanceof AssignmentExpression) {
      checkIsVariableAssignable(((AssignmentExpression)element).getVariable());
      checkIsVariableAssignable(((AssignmentExpression)element).getValue());
    }
    else if (element instanceof Variable && PhpLangUtil.equalsVariableNames("this", ((Variable)element).getName())) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
    else if (isTemporaryExpression(element)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("cant.use.temporary.expression.in.write.context"));
    }
    else if (!PhpAnnotatorVisitor.isAssignable(element)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("expression.is.not.assignable"));
    }
    else if (element instanceof MemberReference && ((MemberReference)element).hasNullSafeDereference()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("can.t.use.nullsafe.operator.in.write.context"));
    }
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    super.visitPhpExpression(expression);
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.NUMBER)) {
      // Any run of two underscores in a number literal is an error, for example 1__000; the fix
      // squashes repeats into one underscore.
      if (expression.getText().contains("__")) {
        PhpAnnotatorVisitor.createErrorAnnotation(
          holder,
          expression,
          PhpBundle.message("multiple.subsequent.underscores.in.a.numeric.literal.are.not.allowed"),
          new PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix(expression)
        );
      }
      PsiElement child = expression.getFirstChild();
      // Only tokens lexed as octal integers are checked. A digit 8 or 9 anywhere in the literal
      // text, as in 0128, is reported, because PHP accepts it without complaint yet reads a
      // different value.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.OCTAL_INTEGER)) {
        String text = PhpPsiUtil.getLiteralText(expression);
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, expression,
                                         PhpBundle.message(
                                           "invalid.octal.literal.won.t.be.reported.by.php.but.will.work.incorrectly"));
        }
      }
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);
    // Searches upward, stopping at the enclosing statement, for a list assignment whose target
    // contains this array. Empty slots are legal in a destructuring target, so the empty-element
    // check is skipped there.
    MultiassignmentExpression parent = PhpPsiUtil.getParentByCondition(expression, false,
                                                                       MultiassignmentExpression.INSTANCEOF,
                                                                       Statement.INSTANCEOF);
    boolean multiAssignmentVariable = parent != null && PsiTreeUtil.isAncestor(parent.getFirstPsiChild(), expression, false);
    if (!multiAssignmentVariable) {
      // Scans direct children, keeping a flag that says whether a value has been seen since the
      // last comma. Example: [1,,2] sets the flag at 1, clears it at the first comma, and the
      // second comma finds it clear and is reported. A trailing comma, as in [1,], passes.
      boolean expectedDelimiter = false;
      for (PsiElement child = expression.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opCOMMA)) {
          if (!expectedDelimiter) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, child, PhpBundle.message("cannot.use.empty.array.elements.in.arrays"));
          }
          expectedDelimiter = false;
        }
        else if (child instanceof ArrayHashElement ||
                 PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE) ||
                 PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
          expectedDelimiter = true;
        }
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    super.visitPhpArrayAccessExpression(expression);
    PsiElement index = expression.getIndex();
    // Applies only to the append form with an empty index, as in $a[]. The index must be distinct
    // from the value, so a node whose index is its own value is not checked.
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      PsiElement parent = expression.getParent();
      // These parents take the append form as a write target: further indexing, list assignment,
      // argument lists and property access on the result.
      if (parent instanceof ArrayAccessExpression ||
          parent instanceof MultiassignmentExpression ||
          parent instanceof ParameterList ||
          parent instanceof FieldReference) {
        return;
      }
      // Searches upward to the enclosing statement for an assignment. Being one of its targets,
      // the value of an assignment that is itself the target of another assignment, or any
      // by-reference assignment all allow the append form.
      AssignmentExpression assignmentExpression = PhpPsiUtil.getParentByCondition(parent,
                                                                                  false,
                                                                                  AssignmentExpression.INSTANCEOF,
                                                                                  Statement.INSTANCEOF);
      if (assignmentExpression != null) {
        Collection<? extends PsiElement> variables = assignmentExpression instanceof MultiassignmentExpression
                                                     ? ((MultiassignmentExpression)assignmentExpression).getVariables()
                                                     : Collections.singleton(assignmentExpression.getVariable());
        if (variables.contains(expression)) {
          return;
        }
        if (assignmentExpression.getValue() == expression) {
          PsiElement parentOfParent = parent.getParent();
          if (parentOfParent instanceof AssignmentExpression
              && ((AssignmentExpression)parentOfParent).getVariable() == parent) {
            return;
          }
        }
        if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
          return;
        }
      }
      // Any other position reads from $a[], which PHP does not allow.
      PhpAnnotatorVisitor.createErrorAnnotation(holder, expression, PhpBundle.message("cannot.use.for.reading"));
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();
    PhpPsiElement value = expr.getValue();
    if (node != null) {
      IElementType elementType = node.getElementType();
      // For a cast, the keyword inside the parentheses is located by getCastKeywordRange and
      // shifted from operation-relative to file offsets before colouring. Example: an operation
      // starting at offset 40 with local range (2,5) colours 42 to 45.
      if (elementType == PhpElementTypes.CAST_EXPRESSION) {
        PsiElement operation = expr.getOperation();
        if (operation == null) {
          return;
        }

        TextRange castKeywordRange = getCastKeywordRange(operation);
        if (castKeywordRange == null) {
          return;
        }
        TextRange rangeToHighlight = castKeywordRange.shiftRight(operation.getTextRange().getStartOffset());
        highlightInfo(rangeToHighlight, PhpHighlightingData.PRIMITIVE_TYPE_HINT);
      }
      // Increment and decrement write to their operand, so it goes through the same assignability
      // check as an assignment target.
      if (value != null && PhpPsiUtil.isOfType(expr.getOperation(),
                                               com.jetbrains.php.lang.parser.parsing.expressions.UnaryExpression.INC_DEC_OPERATORS)) {
        checkIsVariableAssignable(value);
      }
    }
  }


  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);
    // Only the outermost concatenation of a chain is coloured, so $a . $b . $c gets one range, not
    // one for each nested binary node.
    if (expression instanceof ConcatenationExpression && !(expression.getParent() instanceof ConcatenationExpression)) {
      highlightInfo(expression, PhpHighlightingData.PHP_CONCATENATION);
    }
    // For instanceof, a class-reference right operand gets class colouring. A right operand with a
    // parameter-list child, meaning a call, is an error.
    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        if (PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.CLASS_REFERENCE)) {
          highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
        }
        if (isFunction(rightOperand)) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, rightOperand, PhpBundle.message("function.call.is.not.allowed.here"));
        }
      }
    }
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Compound assignments reuse the plain assignment checks, so $this += 1 or (1) .= 'x' are
    // reported the same way.
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    super.visitPhpMultiassignmentExpression(multiassignmentExpression);
    PhpPsiElement child = multiassignmentExpression.getFirstPsiChild();
    // Only the first long-form array(...) inside the target is reported; see
    // checkFullSyntaxArrayDestructing.
    checkFullSyntaxArrayDestructing(child);
    List<PhpPsiElement> variables = multiassignmentExpression.getVariables();
    // An empty target list is reported on the array literal when the target is one, otherwise on
    // the first child, such as the list keyword.
    if (variables.isEmpty()) {
      PhpAnnotatorVisitor.createErrorAnnotation(
        holder, child instanceof ArrayCreationExpression ? child : multiassignmentExpression.getFirstChild(),
                                              PhpBundle.message("cannot.use.empty.list"));
    }
    for (PhpPsiElement expression : variables) {
      checkIsVariableAssignable(expression);
    }
    // If at least one entry has a key, every unkeyed entry is reported, and commas with nothing
    // before them are then checked separately, since keyed destructuring forbids empty slots.
    Collection<PhpPsiElement> keyedEntries = PhpAnnotatorVisitor.getKeyedEntries(variables);
    if (!keyedEntries.isEmpty()) {
      // there is at least one keyed entry
      for (PhpPsiElement variable : variables) {
        if (!keyedEntries.contains(variable)) {
          PhpAnnotatorVisitor.createErrorAnnotation(
            holder,
            variable,
            PhpBundle.message("cannot.mix.keyed.and.unkeyed.array.entries.in.assignments")
          );
        }
      }
      checkEmptyEntries(multiassignmentExpression, child);
    }
    // Delegates the check that nested destructuring targets use one array style, passing the array
    // literal or the whole expression.
    PhpAnnotatorVisitor.checkSameArrayStyle(holder, child instanceof ArrayCreationExpression ? child : multiassignmentExpression);
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);
    // A variable variable such as $$name gets the VAR_VAR attribute. The name is compared with the
    // enclosing function's parameters only for ordinary variables.
    if (VariableImpl.isVariableVariable(variable)) {
      holder.newAnnotation(HighlightSeverity.INFORMATION, PhpBundle.message("annotation.variable.variable"))
        .textAttributes(PhpHighlightingData.VAR_VAR)
        .create();
    }
    else {
      // Uses of a name that matches one of the innermost enclosing function's parameters are
      // coloured as parameters; the scan stops at the first match.
      Function fun = PhpPsiUtil.getParentOfClass(variable, Function.class);
      if (fun != null) {
        for (Parameter parameter : fun.getParameters()) {
          if (PhpLangUtil.equalsVariableNames(parameter.getNameCS(), variable.getNameCS())) {
            highlightInfo(variable.getNameNode(), PhpHighlightingData.PARAMETER);
            break;
          }
        }
      }
    }
    // "$this" is coloured separately and also receives parameter colouring when a parameter
    // matches it.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      highlightInfo(variable.getNode(), PhpHighlightingData.THIS_VAR);
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);

    // A call with an empty name is a callable-expression call. When its callee is an array
    // literal, it must have exactly two elements, object or class and method name; for example
    // ['A','b','c']() is reported.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof ArrayCreationExpression) {
        long childrenCount = ArrayCreationExpressionImpl.children((ArrayCreationExpression)name).stream().count();
        if (childrenCount != 2) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                         name,
                                         PhpBundle.message("array.callback.must.have.exactly.two.elements"));
        }
      }
    }
    else {
      highlightFunctionCall(reference);
    }
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);

    // Unfinished spread operators are reported for every argument list except attribute arguments
    // and a new expression whose list holds only a variadic operator.
    if (!(list.getParent() instanceof PhpAttribute)) {
      if (!(list.getParent() instanceof NewExpression) || !PhpAnnotatorVisitor.hasOnlyVariadicOperator(list)) {
        PhpAnnotatorVisitor.reportIncompleteSpreadOperators(list, holder);
      }
    }

    // Named-argument processing needs a ParameterListOwner parent such as a call; other lists stop
    // here.
    var owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) {
      return;
    }

    // Colours each name:value pair's name and colon. A spread operator directly after the colon is
    // an error, because named arguments cannot be unpacked.
    for (ParameterListImpl.PhpNamedArgumentPart range : ((ParameterListImpl)list).getNamedArgumentsParts()) {
      highlightInfo(range.getNameIdentifier().getNode(), PhpHighlightingData.NAMED_ARGUMENT);
      PsiElement colon = range.getColon();
      highlightInfo(colon.getNode(), PhpHighlightingData.NAMED_ARGUMENT);
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(colon, true);
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opVARIADIC)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nextSibling,
                                       PhpBundle.message("spread.operator.on.named.arguments.is.forbidden"));
      }
    }
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    super.visitPhpIsset(issetExpression);

    // Each isset argument must be an array access, variable or property access. Every other
    // argument is reported, and the fix rewrites the whole isset into null comparisons.
    PsiElement[] children = issetExpression.getChildren();
    for (PsiElement param : children) {
      if (!allowedForIssetCheck(param)) {
        PhpAnnotatorVisitor.createErrorAnnotation(
          holder,
          param,
          PhpBundle.message("isset.only.works.with.variables.and.arrays"),
          new PhpReplaceWithNullCheckQuickFix(issetExpression)
        );
      }
    }
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);

    ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      // Static property access such as A::$x gets its name coloured, unless the name is part of a
      // variable variable or the reference is a class-name literal.
      PsiElement parent = nameNode.getPsi().getParent();
      if (!(parent instanceof Variable) || !VariableImpl.isVariableVariable((Variable)parent)) {
        if (!FieldReferenceImpl.isClassNameLiteral(reference)) {
          if (reference.getReferenceType().isStatic()) {
            highlightInfo(nameNode, PhpHighlightingData.STATIC_FIELD);
          }
        }
      }
    }

    // A "??" written where a nullsafe "?->" was meant is reported on the token, with a fix that
    // replaces it.
    checkCorrectNullsafeDereferencing(reference);
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);

    // Besides the nullsafe check, calls such as get or set on a property reference are validated
    // against the enclosing hook.
    checkCorrectNullsafeDereferencing(reference);
    checkPropertyHookReferenceCall(reference);
  }

  /**
   * For a method call whose qualifier refers to a property through hook syntax, the property must
   * be the enclosing hook's own field, compared case-insensitively. A call named get or set must
   * also match the hook's type. Any missing piece (field reference, enclosing hook before a field,
   * field, names) stops the check quietly.
   */
  private void checkPropertyHookReferenceCall(MethodReference reference) {
    FieldReference fieldReference = MethodReferenceImpl.getFieldReferencedFromPropertyHookCall(reference.getClassReference());
    if (fieldReference == null) {
      return;
    }
    // The upward search stops at a Field, so only a hook between the call and its field counts.
    PhpPropertyHook hook = PhpPsiUtil.getParentByCondition(reference, PhpPropertyHook.INSTANCEOF, Field.INSTANCEOF);
    if (hook == null) {
      return;
    }
    Field field = hook.getContainingField();
    if (field == null) {
      return;
    }
    String fieldNameFromCall = fieldReference.getName();
    if (fieldNameFromCall == null) {
      return;
    }
    String fieldName = field.getName();
    // The field-mismatch error does not end the method; the hook-type check below still runs.
    if (!fieldName.equalsIgnoreCase(fieldNameFromCall)) {
      PsiElement psiElementToRegisterProblem = getIdentifier(fieldReference);
      if (psiElementToRegisterProblem == null) {
        return;
      }
      PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                                psiElementToRegisterProblem,
                                                PhpBundle.message("php.annotator.must.not.call.0.in.different.property",
                                                                  fieldNameFromCall,
                                                                  fieldName));
    }
    String methodName = reference.getName();
    if (methodName == null) {
      return;
    }
    // Only method names "get" or "set", in any case, are compared with the hook type; every other
    // name ends the check.
    PhpPropertyHook.PhpPropertyHookType callType = methodName.equalsIgnoreCase("get") ?
                                                   PhpPropertyHook.PhpPropertyHookType.GET :
                                                   (methodName.equalsIgnoreCase("set") ? PhpPropertyHook.PhpPropertyHookType.SET : null);
    if (callType == null) {
      return;
    }
    PhpPropertyHook.PhpPropertyHookType hookType = hook.getHookType();
    if (hookType != callType) {
      PsiElement psiElementToRegisterProblem = getIdentifier(reference);
      if (psiElementToRegisterProblem == null) {
        return;
      }
      PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                                psiElementToRegisterProblem,
                                                PhpBundle.message("php.annotator.must.not.call.0.in.hook.1",
                                                                  callType.keyWord,
                                                                  hookType.keyWord));
    }
  }

  /**
   * Returns the PSI of the reference's name node so errors mark just the name, or null when the
   * reference has no name.
   */
  private static @Nullable PsiElement getIdentifier(PhpReference reference) {
    ASTNode nodeToRegisterProblem = reference.getNameNode();
    if (nodeToRegisterProblem == null) {
      return null;
    }
    return nodeToRegisterProblem.getPsi();
  }

  @Override
  public void visitPhpFile(PhpFile file) {
    super.visitPhpFile(file);
    // The file scope gets the control-flow checks (too-big flow, duplicate labels and static
    // variables) before the declaration walk.
    checkControlFlow(file);

    // A fresh walker per file, so its name sets start empty and hold only this file's top-level
    // declarations.
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    // Namespace style consistency is checked among the children of the file's first group
    // statement only.
    GroupStatement groupStatement = PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);

    String referenceText = classReference.getText();
    // self, parent and static, compared case-insensitively, are coloured as keywords.
    if ("self".equalsIgnoreCase(referenceText) ||
        "parent".equalsIgnoreCase(referenceText) ||
        "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
    else if (PhpTargetElementEvaluator.getElementByReference(classReference) != null) {
      highlightInfo(classReference.getNameNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
    else {
      PsiElement parent = classReference.getParent();
      IElementType parentType = PsiUtilCore.getElementType(parent);
      if (parentType == PhpElementTypes.METHOD_REFERENCE ||
          parentType == PhpElementTypes.FIELD_REFERENCE ||
          parentType == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
      }
    }
    // "static" is forbidden under any COMPILE_TIME_CONSTANTS node up to the nearest namespace,
    // except as a class constant type.
    if ("static".equalsIgnoreCase(referenceText)) {
      PsiElement element = PhpPsiUtil.getParentByCondition(
        classReference,
        e -> PhpPsiUtil.isOfType(e, COMPILE_TIME_CONSTANTS),
        PhpNamespace.INSTANCEOF
      );
      if (element != null && !(classReference.getParent() instanceof PhpClassConstantType)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, classReference.getNode(), PhpBundle.message(
          "static.is.not.allowed.in.compile.time.constants"));
      }
    }
    // A class reference spelled like the list keyword is an error outside doc comments.
    if (PhpTokenTypes.kwLIST.toString().equalsIgnoreCase(referenceText) &&
        PhpPsiUtil.getParentOfClass(classReference, PhpDocComment.class) == null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, classReference.getNode(), PhpBundle.message("list.is.not.allowed.as.class.reference"));
    }
  }

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
    super.visitPhpNamespaceReference(reference);

    // Only the first reference of the namespace reference is considered; when it resolves, the
    // first child is coloured as an alias.
    PsiReference firstReference = ArrayUtil.getFirstElement(reference.getReferences());
    if (firstReference != null && PhpTargetElementEvaluator.getElementByReference(firstReference) != null) {
      highlightInfo(reference.getFirstChild().getNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
  }

  @Override
  public void visitPhpUseList(PhpUseList useList) {
    super.visitPhpUseList(useList);

    PsiElement parent = useList.getParent();
    PsiElement grandParent = parent != null ? parent.getParent() : null;

    // A use list directly under a function or class is always accepted. Under a group statement,
    // that block must belong to the file or to a namespace; any other parent is also reported.
    if ((!(parent instanceof Function) && !(parent instanceof PhpClass) && !(parent instanceof GroupStatement)) ||
        (parent instanceof GroupStatement
         && !(grandParent instanceof PhpFile)
         && !(grandParent instanceof PhpNamespace))) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                     useList,
                                     PhpBundle.message(
                                       "the.use.keyword.must.be.declared.in.the.outermost.scope.of.a.file.the.global.scope.or.inside.namespace.declarations"));
    }

    // For a closure's use list, each captured variable is checked for a repeat and for whether it
    // may be captured at all. Names are compared case-sensitively, so $a and $A are distinct.
    if (parent instanceof Function && ((Function)parent).isClosure()) {
      Set<String> usedVariableNames = new HashSet<>();
      for (Variable variable : PhpPsiUtil.<Variable>getChildren(useList, Variable.INSTANCEOF)) {
        // HashSet.add returns false for a name seen before, so the first occurrence is kept and
        // each later one is reported with a removal fix.
        if (!usedVariableNames.add(variable.getName())) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, variable,
                                                    PhpBundle.message("duplicate.variable.0", variable.getText()),
                                                    new PhpRemoveVariableIntention(variable));
        }

        if (!PhpAnnotatorVisitor.canBeUsedAsLexicalVariable(variable)) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, variable,
                                                    PhpBundle.message("cannot.use.0.as.lexical.variable", variable.getName()));
        }
      }
    }
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    super.visitPhpUse(expression);

    PhpReference reference = expression.getTargetReference();
    if (reference != null) {
      // Inside group-use braces the imported names are relative, so a target starting with "\" is
      // reported; the check stops at the use list.
      if (reference.getImmediateNamespaceName().startsWith("\\") &&
          PhpPsiUtil.getParentByCondition(expression, PhpUseImpl.USE_BRACES_CONDITION, PhpUseList.INSTANCEOF) != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, reference, PhpBundle.message("absolute.reference.is.not.allowed"));
      }
      String alias = expression.getAliasName();
      // An alias that is a reserved class name is reported on the use statement's name node.
      if (PhpLangUtil.isPhpReservedClassName(alias)) {
        PhpAnnotatorVisitor.createErrorAnnotation(
          holder,
          expression.getNameNode(),
          PhpBundle.message("annotator.special.class.name", reference.getText(), alias)
        );
      }
    }
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    super.visitPhpClass(clazz);

    ASTNode nameNode = clazz.getNameNode();
    String className = clazz.getName();
    boolean anInterface = clazz.isInterface();
    // The readonly keyword of a readonly class is coloured separately, because it is a modifier
    // token outside the name.
    if (clazz.isReadonly()) {
      highlightInfo(FieldImpl.getReadonlyKeyword(clazz), PhpHighlightingData.KEYWORD);
    }
    highlightInfo(nameNode, anInterface ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);
    if (PhpLangUtil.isPhpReservedClassName(className)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                PhpBundle.message("annotator.reserved.class.name", className));
    }
    // A strict parent search, excluding the class itself, finds any outer class; nested
    // declarations are reported on the inner name.
    if (PhpPsiUtil.getParentOfClass(clazz, true, PhpClass.class) != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                     PhpBundle.message("class.declarations.may.not.be.nested"));
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    super.visitPhpFunction(function);
    // Runs for closures and named functions alike.
    checkControlFlow(function);
    ASTNode nameNode = function.getNameNode();
    // Named functions get their name coloured. A static keyword among a named function's direct
    // children is an error, because only anonymous functions may be static.
    if (!function.isClosure()) {
      highlightInfo(nameNode, PhpHighlightingData.FUNCTION);
      PsiElement staticKeyword = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.kwSTATIC);
      if (staticKeyword != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, staticKeyword, PhpBundle.message("anonymous.function.expected"));
      }
      PsiElement parent = function.getParent();
      // A named function inside a CLOSURE expression node is reported on its name, because an
      // anonymous function was expected there.
      if (parent instanceof PhpExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE) && nameNode != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode, PhpBundle.message("anonymous.function.expected"));
      }
    }
  }

  @Override
  public void visitPhpMethod(Method method) {
    // Hooks are methods as well; after the control-flow check they return, skipping the body and
    // name rules below.
    checkControlFlow(method);
    if (method instanceof PhpPropertyHook) {
      return;
    }
    ASTNode nameNode = method.getNameNode();
    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);
    PhpClass clazz = method.getContainingClass();
    // A method needs exactly one of a body and the abstract modifier. Example: abstract with a
    // body, or neither, is an error; in an interface a body gets the more specific interface
    // message.
    boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    boolean isAbstract = method.isAbstract();
    if ((!isAbstract && !hasBody || isAbstract && hasBody) && nameNode != null) {
      if (clazz != null && clazz.isInterface() && hasBody) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode, PhpBundle.message("interface.method.can.t.have.body"));
      }
      else {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                       PhpBundle.message("method.should.either.have.body.or.be.abstract"));
      }
    }
    PsiElement last = method.getLastChild();
    // A non-abstract method whose last child is a ";" leaf is reported on that semicolon.
    if (!method.isAbstract() && last instanceof LeafPsiElement && Objects.equals(last.getText(), ";")) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, last, PhpBundle.message("method.should.not.be.finished.with"));
    }

    CharSequence name = method.getNameCS();
    // Method names that PhpAnnotatorVisitor.isForbiddenEnumMethodName rejects are errors only
    // inside an enum. The fix deletes the whole method.
    if (PhpAnnotatorVisitor.isForbiddenEnumMethodName(name)) {
      if (clazz != null && clazz.isEnum() && nameNode != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode.getTextRange(),
                                       PhpBundle.message("enum.may.not.include.0", name),
                                       new PhpDeleteElementQuickFix(method, PhpBundle.message("quick.fix.delete", name)));
      }
    }

    // A __clone method with any parameters gets the error on its parameter list. The class name is
    // empty when there is no containing class.
    if (nameNode != null && PhpLangUtil.equalsMethodNames("__clone", method.getNameCS()) && method.getParameters().length != 0) {
      final ParameterList parameters = PhpPsiUtil.getChildByCondition(method, ParameterList.INSTANCEOF);
      assert parameters != null;
      final String className = clazz != null ? clazz.getName() : "";
      final String message = PhpBundle.message("method.0.clone.cannot.accept.any.arguments", className);
      PhpAnnotatorVisitor.createErrorAnnotation(holder, parameters, message);
    }
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);
    PhpClass aClass = field.getContainingClass();
    // Fields are expected to always belong to a class; with assertions on, a field without one
    // fails here.
    assert aClass != null;
    ASTNode nameNode = field.getNameNode();
    highlightFieldNameNode(field, nameNode);
    if (field.isConstant()) {
      // Class constants may not be named "class", which is reserved for class-name fetches.
      checkClassConstantNamedClass(nameNode);
    }
    // readonly properties and properties with asymmetric visibility require a type; asymmetric
    // visibility is also forbidden on static properties. Each rule reports on the name node
    // independently.
    if (field.isReadonly() && field.getTypeDeclaration() == null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode, PhpBundle.message("readonly.property.must.have.type"));
    }
    if (field.isPropertyWithAsymmetricVisibility() && field.getTypeDeclaration() == null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                PhpBundle.message("php.annotator.property.with.asymmetric.visibility.must.have.type"));
    }
    if (field.isPropertyWithAsymmetricVisibility() && field.getModifier().isStatic()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                PhpBundle.message("php.annotator.static.property.may.not.have.asymmetric.visibility"));
    }
    // Colouring runs first, then validation, sharing the same helpers as promoted constructor
    // parameters.
    highlightPropertyHooks(field);
    checkPropertyHooks(holder, field);
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    super.visitPhpEnumCase(enumCase);
    ASTNode nameNode = enumCase.getNameNode();
    highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
    PhpClass containingClass = enumCase.getContainingClass();
    // An enum case inside a non-enum class is reported with two fixes: turn the class into an enum
    // or delete the case.
    if (containingClass != null && !containingClass.isEnum()) {
      PhpAnnotatorVisitor.createErrorAnnotation(
        holder,
        enumCase,
        PhpBundle.message("enum.case.should.be.located.only.inside.enum.classes"),
        new PhpMakeClassEnumQuickFix(containingClass),
        new PhpDeleteElementQuickFix(enumCase)
      );
    }
    checkClassConstantNamedClass(nameNode);
  }

  @Override
  public void visitPhpBreak(@NotNull PhpBreak breakStatement) {
    super.visitPhpBreak(breakStatement);
    // Shares the loop-depth and finally checks with continue.
    checkBreakOrContinue(holder, breakStatement);
  }

  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    super.visitPhpContinue(continueStatement);
    checkBreakOrContinue(holder, continueStatement);
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    super.visitPhpYield(element);
    // The "from" of a "yield from" is a separate token and is coloured as a keyword.
    LeafPsiElement from = PhpYieldImpl.getFrom(element);
    if (from != null) {
      highlightInfo(from.getNode(), PhpHighlightingData.KEYWORD);
    }

    // A yield with no enclosing function is an error. Inside a by-reference function, only the
    // yield-from form is reported, on its "from" token.
    Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
    if (function == null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element,
                                                PhpBundle.message("the.yield.expression.can.only.be.used.inside.a.function"));
    }
    else if (function.isReturningByReference() && from != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, from, PhpBundle.message("cannot.use.yield.from.inside.a.by.reference.generator"));
    }
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    super.visitPhpStatement(statement);

    if (statement instanceof Declare) {
      // Only declare statements with a strict_types directive take the placement checks: wrong
      // position first, otherwise a block-form body. The value check runs in either case.
      if (DeclareImpl.getStrictTypesDirective((Declare)statement) != null) {
        if (!PhpAnnotatorVisitor.allowedPlaceForStrictTypesDeclareStatement(statement)) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, statement,
                                         PhpBundle
                                           .message("php.annotator.strict.types.first.statement"));
        }
        else if (statement.getLastChild() instanceof GroupStatement) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, statement,
                                         PhpBundle.message("php.annotator.strict.types.block.mode"));
        }
        PhpExpression value = PhpCodeInsightUtil.getStrictTypeDirectiveValue((Declare)statement);
        // The value text must be exactly "1" or "0"; anything else, such as "true", is reported
        // with one fix for each valid value.
        if (value != null && !"1".equals(value.getText()) && !"0".equals(value.getText())) {
          PhpAnnotatorVisitor.createErrorAnnotation(
            holder, value, PhpBundle.message("strict.types.declaration.must.have.0.or.1.as.its.value"),
            new PhpReplaceWithCorrectStrictTypeValueQuickFix(value, 0), new PhpReplaceWithCorrectStrictTypeValueQuickFix(value, 1)
          );
        }
      }
      // Runs for every declare statement, with or without strict_types.
      checkSupportedDirectiveNames(statement);
    }
  }

  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    super.visitPhpForeach(foreach);
    Variable key = foreach.getKey();
    // Both the key and the value expression must be writable; a missing key is skipped by the null
    // check.
    checkIsVariableAssignable(key);
    checkIsVariableAssignable(((ForeachImpl)foreach).getValueExpression());
    // An "&" before the key is an error. The annotation spans from the "&" to the end of the key,
    // and the fix deletes only the "&".
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opBIT_AND)) {
      holder
        .newAnnotation(HighlightSeverity.ERROR,
                       PhpBundle.message("inspection.message.key.element.cannot.be.reference"))
        .range(
          TextRange.create(prevSibling.getTextRange().getStartOffset(), key.getTextRange().getEndOffset()))
        .withFix(new PhpDeleteElementQuickFix(prevSibling, PhpBundle.message("remove.pass.by.ref.sign")))
        .create();
    }
    // An empty destructuring pattern in the iteration target, [] or list(), is reported
    // separately.
    checkEmptyListInIteratedValue(foreach);
  }

  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    super.visitPhpUnset(unsetStatement);
    for (PhpPsiElement argument : unsetStatement.getArguments()) {
      // Static properties cannot be unset; every other argument must be a writable target.
      if (argument instanceof FieldReference && ((FieldReference)argument).isStatic()) {
        PhpAnnotatorVisitor.createErrorAnnotation(
          holder, argument, PhpBundle.message("static.property.cannot.be.unset"));
      }
      else {
        checkIsVariableAssignable(argument);
      }
    }
  }

  @Override
  public void visitPhpDocTag(PhpDocTag tag) {
    super.visitPhpDocTag(tag);
    // Handles the split "@" plus "method" tag name before the references are coloured.
    highlightDocTagNamePart(tag);
    PhpDocRef[] refs = PsiTreeUtil.getChildrenOfType(tag, PhpDocRef.class);
    if (refs != null) {
      for (PhpDocRef ref : refs) {
        // References that PhpDocRefImpl.hasDocPathSymbols accepts keep their own colouring; the
        // rest get doc identifier colouring.
        if (!PhpDocRefImpl.hasDocPathSymbols(ref)) {
          highlightInfo(ref.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
        }
      }
    }
    // For @method tags, every phpDocMethodType node anywhere in the tag is coloured, not just
    // direct children.
    if (tag instanceof PhpDocMethodTag) {
      for (PsiElement docMethodType : SyntaxTraverser.psiTraverser(tag)
        .filter(e -> PhpPsiUtil.isOfType(e, PhpDocElementTypes.phpDocMethodType))) {
        highlightPhpDocType(docMethodType, false);
      }
    }

    String name = tag.getName();
    PhpDocVariable var = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);
    if (var != null) {
      // A doc variable gets parameter colouring under @param, compared case-insensitively, and
      // variable colouring under any other tag.
      highlightInfo(var.getNode(),
                    "@param".equalsIgnoreCase(name) ? PhpHighlightingData.DOC_PARAMETER : PhpHighlightingData.DOC_VAR);
    }
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Template parameters are coloured and then checked for clashes with the containing class's
    // templates.
    if (element instanceof PhpDocTemplateParameter parameter) {
      highlightInfo(parameter.getNameNode(), PhpHighlightingData.DOC_TEMPLATE_PARAMETER);
      checkTemplateParameterShadowing(parameter);
    }

    if (element instanceof PhpDocMethod) {
      highlightInfo(((PhpDocMethod)element).getNameNode(), PhpHighlightingData.DOC_METHOD_IDENTIFIER);
    }

    if (element instanceof PhpDocProperty) {
      highlightInfo(((PhpDocProperty)element).getNameNode(), PhpHighlightingData.DOC_PROPERTY_IDENTIFIER);
    }

    // Code next to a namespace declaration must be inside one. An element after a namespace is
    // reported, and so is one before a namespace unless it is a declare statement or HTML.
    // Namespaces and doc comments are exempt.
    if (!(element instanceof PhpNamespace) &&
        !(element instanceof PhpDocComment) &&
        (element.getPrevPsiSibling() instanceof PhpNamespace ||
         !PhpPsiUtil.isOfType(element, PhpElementTypes.DECLARE, PhpElementTypes.HTML) &&
         element.getNextPsiSibling() instanceof PhpNamespace)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element,
                                                PhpBundle.message("global.code.should.be.enclosed.in.global.namespace.declaration"));
    }

    // html before namespace
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML) &&
        PhpPsiUtil.getPrevSiblingByCondition(element, e -> PhpPsiUtil.isOfType(e, PhpElementTypes.HTML)) == null) {
      PsiElement parent = element.getParent();
      // Applies only to the first HTML element of the file-level block: unless it is a shebang
      // line, any later namespace at that level makes it an error.
      if (parent instanceof GroupStatement && parent.getParent() instanceof PhpFile &&
          !PhpAnnotatorVisitor.isShebang(element) &&
          PhpPsiUtil.getNextSiblingByCondition(element, PhpNamespace.INSTANCEOF) != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("no.content.allowed.before.namespace.declaration"));
      }
    }

    // A type group nested directly in another type group is reported on the inner group.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_REFERENCES_GROUP) &&
        PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.CLASS_REFERENCES_GROUP)) {
      // a nested case
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("nested.type.groups.are.not.allowed"));
    }
  }


  @Override
  public void visitPhpClassFieldsList(PhpClassFieldsList classFieldsList) {
    super.visitPhpClassFieldsList(classFieldsList);

    // The first field stands for the whole list; checkMemberModifiers validates the shared
    // modifier list against it. An empty list or a missing modifier list ends the method.
    Field field = ContainerUtil.getFirstItem(classFieldsList.getFields());
    if (field == null) {
      return;
    }

    PhpModifierList modifierList = classFieldsList.getModifierList();
    if (modifierList == null) {
      return;
    }

    // Every child node of the modifier list is scanned, so each readonly keyword is coloured.
    ASTNode[] nodes = modifierList.getNode().getChildren(null);
    Project project = classFieldsList.getProject();
    for (ASTNode node : nodes) {
      if (PhpAnnotatorVisitor.isReadonlyKeyword(project, node)) {
        highlightInfo(node, PhpHighlightingData.KEYWORD);
      }
    }
    PhpAnnotatorVisitor.checkMemberModifiers(field, modifierList, holder);

    PhpClass containingClass = field.getContainingClass();
    // Only property lists are forbidden in an enum; constant lists (PhpClassConstantsListImpl) are
    // allowed.
    if (!(classFieldsList instanceof PhpClassConstantsListImpl) && containingClass != null && containingClass.isEnum()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, classFieldsList, PhpBundle.message("enums.may.not.include.properties"),
                                                new PhpDeleteElementQuickFix(classFieldsList));
    }
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    // The first child is the match keyword.
    highlightInfo(matchExpression.getFirstChild().getNode(), PhpHighlightingData.KEYWORD);

    checkConditionToBodySeparator(matchExpression);
    checkDefaultArms(matchExpression);
  }

  @Override
  public void visitPhpAttributesList(PhpAttributesList attributesList) {
    // The first and last children are the opening and closing delimiters of the attribute list.
    highlightInfo(attributesList.getFirstChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    highlightInfo(attributesList.getLastChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    // Attributes on a CONSTANTS element are reported, with a fix that deletes the list.
    if (PhpPsiUtil.isOfType(attributesList.getParent(), PhpElementTypes.CONSTANTS)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, attributesList, PhpBundle.message("attributes.are.inapplicable.for.constants"),
                                                new PhpDeleteElementQuickFix(attributesList));
    }
    // Any earlier sibling other than whitespace, comments or another attribute list means the
    // attributes are not first in their owner; the fix moves them to the front.
    PsiElement prevInvalidSibling = PhpPsiUtil
      .getPrevSibling(attributesList, PsiWhiteSpace.class::isInstance, PsiComment.class::isInstance, PhpAttributesList.class::isInstance);
    if (prevInvalidSibling != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, attributesList,
                                                PhpBundle.message("attribute.must.be.first.child.of.parent.element"),
                                                new PhpMoveAttributeToStartOfElementQuickFix(attributesList));
    }
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    PsiElement lParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chLPAREN);
    PsiElement rParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chRPAREN);
    TextRange attributeTextRange = attribute.getTextRange();
    // With parentheses, the text before "(" and after ")" is coloured; the arguments keep their
    // own colours. Without parentheses, the whole attribute is coloured.
    if (lParen != null && rParen != null) {
      PsiElement attributesList = attribute.getParent();
      TextRange lRange = TextRange.create(attributeTextRange.getStartOffset(), lParen.getTextRange().getStartOffset());
      // An empty range is widened by one character before comparison, and a range equal to the
      // list's opening delimiter, already coloured by visitPhpAttributesList, is not coloured
      // again. The closing side is compared with the list's last child the same way.
      if (!(lRange.isEmpty() ? lRange.grown(1) : lRange).equals(attributesList.getFirstChild().getNode().getTextRange())) {
        highlightInfo(lRange, PhpHighlightingData.ATTRIBUTE);
      }
      TextRange rRange = TextRange.create(rParen.getTextRange().getEndOffset(), attributeTextRange.getEndOffset());
      if (!(rRange.isEmpty() ? rRange.grown(1) : rRange).equals(attributesList.getLastChild().getNode().getTextRange())) {
        highlightInfo(rRange, PhpHighlightingData.ATTRIBUTE);
      }
    }
    else {
      highlightInfo(attributeTextRange, PhpHighlightingData.ATTRIBUTE);
    }
    ParameterList list = attribute.getParameterList();
    // Scans the argument list's direct children; each "..." token is reported, since unpacking is
    // not allowed in attribute arguments.
    for (PsiElement child = list != null ? list.getFirstChild() : null; child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, child, PhpBundle.message("cannot.use.unpacking.in.attribute.argument.list"));
      }
    }

    // The AllowDynamicProperties attribute, compared by FQN, gets the owner checks below.
    if (PhpLangUtil.equalsClassNames("\\AllowDynamicProperties", attribute.getFQN())) {
      checkValidAllowDynamicPropertiesAttributeOwner(attribute);
    }
  }

  /**
   * A case with two or more expressions separated by commas is reported from the first comma to
   * the end of the last expression; the fix splits it into separate case labels. Example: case 1,
   * 2: marks ", 2".
   */
  public void visitPhpCase(PhpCase phpCase) {
    List<PsiElement> expressions = PhpPsiUtil.getChildren(phpCase, PhpExpression.INSTANCEOF);
    if (expressions.size() <= 1) {
      return;
    }
    // If the second expression has no preceding sibling there is nothing to mark.
    PsiElement prevComma = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(expressions.get(1), true);
    if (prevComma == null) {
      return;
    }

    PhpAnnotatorVisitor.createErrorAnnotation(
      holder,
      TextRange.create(prevComma.getTextRange().getStartOffset(),
                       ContainerUtil.getLastItem(expressions).getTextRange().getEndOffset()),
      PhpBundle.message("invalid.syntax.for.multiple.case.expressions"),
      PhpSplitIntoSeparateCasesQuickFix.INSTANCE
    );
  }

  /**
   * The attribute is rejected on traits, interfaces and readonly classes, tested in that order so
   * only one error is raised; each comes with a removal fix. Owners that are not classes are not
   * checked here.
   */
  private void checkValidAllowDynamicPropertiesAttributeOwner(PhpAttribute attribute) {
    var owner = attribute.getOwner();
    if (owner instanceof PhpClass phpClass) {
      if (phpClass.isTrait()) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, attribute,
                                                  PhpBundle
                                                    .message("cannot.apply.0.to.trait", PhpDynamicFieldDeclarationInspection.ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT),
                                                  new PhpRemoveAttributeQuickFix(attribute));
      }
      else if (phpClass.isInterface()) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, attribute,
                                                  PhpBundle.message("cannot.apply.0.to.interface",
                                                                    PhpDynamicFieldDeclarationInspection.ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT),
                                                  new PhpRemoveAttributeQuickFix(attribute));
      }
      else if (phpClass.isReadonly()) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, attribute,
                                                  PhpBundle
                                                    .message("cannot.apply.0.to.readonly.class", PhpDynamicFieldDeclarationInspection.ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT),
                                                  new PhpRemoveAttributeQuickFix(attribute));
      }
    }
  }

  private void checkConditionToBodySeparator(@NotNull PhpMatchExpression matchExpression) {
    for (PhpMatchArm arm : ((PhpMatchExpressionImpl)matchExpression).getAllMatchArms()) {
      // A ":" directly inside a match arm is reported on each occurrence; the fix replaces it with
      // "=>".
      SyntaxTraverser.psiApi().children(arm).filter(e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOLON)).forEach(
        opColon -> {
          String message = PhpBundle.message("invalid.condition.to.body.separator.should.be.used");
          PhpAnnotatorVisitor.createErrorAnnotation(holder, opColon, message, new PhpReplaceWithOpHashFix(opColon));
        }
      );
    }
  }

  /**
   * Within each default arm, the first default keyword is kept; every other condition or extra
   * default keyword is reported with a delete fix that also removes its comma. An arm with no
   * default keyword is skipped.
   */
  private void checkDefaultArms(@NotNull PhpMatchExpression matchExpression) {
    final List<PhpDefaultMatchArm> defaultArms = PhpPsiUtil.getChildren(matchExpression, PhpDefaultMatchArm.class::isInstance);
    for (PhpDefaultMatchArm defaultArm : defaultArms) {
      final var defaultKeywordBlueprint = defaultArm.getNode().getChildren(TokenSet.create(PhpTokenTypes.kwDEFAULT));
      List<PsiElement> defaultKeywords = ContainerUtil.map(defaultKeywordBlueprint, (it) -> it.getPsi());
      final var firstDefaultKeyword = ContainerUtil.getFirstItem(defaultKeywords);
      if (firstDefaultKeyword == null) {
        continue;
      }
      for (PsiElement condition : ContainerUtil.concat(defaultArm.getConditions(), defaultKeywords)) {
        if (condition != firstDefaultKeyword) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                                    condition,
                                                    PhpBundle.message("annotator.only.default.condition.allowed"),
                                                    new PhpDeleteElementQuickFix(condition, PhpTokenTypes.opCOMMA));
        }
      }
      // When the match has more than one default arm, each arm's first keyword is reported,
      // including the first arm's, and the fix removes the whole arm.
      if (defaultArms.size() > 1) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                                  firstDefaultKeyword,
                                                  PhpBundle.message("annotator.duplicate.default.match.condition"),
                                                  new PhpDeleteElementQuickFix(
                                                    defaultArm,
                                                    PhpBundle.message("quickfix.remove.default.arm"), PhpTokenTypes.opCOMMA
                                                  ));
      }
    }
  }

  private void checkEmptyListInIteratedValue(ForeachStatement foreach) {
    PsiElement element = PhpPsiUtil.getChildOfType(foreach, PhpTokenTypes.kwAS);
    Statement statement = foreach.getStatement();
    // Walks the siblings from "as" up to the loop body and reports each "[" followed directly by
    // "]" and each "list" followed by "(" and ")", spanning the whole empty pattern.
    for (; element != null && element != statement; element = element.getNextSibling()) {
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLBRACKET)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
        if (PhpPsiUtil.isOfType(next, PhpTokenTypes.chRBRACKET)) {
          PhpAnnotatorVisitor.createErrorAnnotation(
           holder, TextRange.create(element.getTextRange().getStartOffset(), next.getTextRange().getEndOffset()),
                                         PhpBundle.message("cannot.use.empty.list"));
        }
      }
      else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwLIST)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
        if (PhpPsiUtil.isOfType(next, PhpTokenTypes.chLPAREN)) {
          next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(next, true);
          if (PhpPsiUtil.isOfType(next, PhpTokenTypes.chRPAREN)) {
            PhpAnnotatorVisitor.createErrorAnnotation(
             holder, TextRange.create(element.getTextRange().getStartOffset(), next.getTextRange().getEndOffset()),
                                          PhpBundle.message("cannot.use.empty.list"));
          }
        }
      }
    }
  }

  private void checkSupportedDirectiveNames(Statement statement) {
    for (PsiElement directive : (DeclareImpl.getDirectivesNames((Declare)statement))) {
      String directiveName = directive.getText();
      // Directive names are lower-cased before the lookup, so matching is case-insensitive;
      // unknown names get the suggested-directive fixes.
      if (!PhpKeywordsCompletionContributor.ALL_DIRECTIVES.contains(StringUtil.toLowerCase(directiveName))) {
        PhpAnnotatorVisitor.createErrorAnnotation(
          holder, directive, PhpBundle.message("unsupported.declare.0", directiveName),
          PhpAnnotatorVisitor.PhpChangeToSupportDirectiveQuickFix.getFixes(directive));
      }
    }
  }

  /**
   * A missing argument means depth 1. A non-literal argument, for which toInt returns null, is
   * checked at depth 1 and reported as "any". Example: continue 2; inside a single loop finds no
   * loop at depth 2 and is reported with 2.
   */
  private static void checkBreakOrContinue(AnnotationHolder holder, StatementWithArgument breakOrContinue) {
    PsiElement argument = breakOrContinue.getArgument();
    Integer arg = null;
    if (argument == null) {
      arg = 1;
    }
    else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    final Statement loopStatement;
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    if (loopStatement == null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, breakOrContinue,
                                     PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
    else {
      // When a loop is found, jumping out of an enclosing finally block is checked separately.
      final Finally finallyStatement = PhpPsiUtil.getParentOfClass(breakOrContinue, true, Finally.class);
      PhpAnnotatorVisitor.checkJumpOutOfFinallyStatement(holder, finallyStatement, breakOrContinue, loopStatement);
    }
  }

  private void checkClassConstantNamedClass(@Nullable ASTNode nameNode) {
    // The comparison is case-sensitive.
    if (nameNode != null && "class".equals(nameNode.getText())) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                     nameNode,
                                     PhpBundle.message(
                                       "a.class.constant.must.not.be.called.class.it.is.reserved.for.class.name.fetching"));
    }
  }

  /**
   * The first namespace in the block sets the style, braced or not. Each later namespace with the
   * other style is reported on its first child. Example: braced, unbraced, braced reports only the
   * second.
   */
  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      PsiElement[] children = groupStatement.getChildren();
      Boolean isBraced = null;

      for (PsiElement it : children) {
        if (it instanceof PhpNamespace namespace) {
          String text =
            PhpBundle.message("multiple.namespaces.in.a.file.should.use.same.preferably.braced.syntax");
          if (isBraced == null) {
            isBraced = namespace.isBraced();
          }
          if (isBraced.booleanValue() != namespace.isBraced()) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, namespace.getFirstChild(), text);
          }
        }
      }
    }
  }

  private void checkCorrectNullsafeDereferencing(MemberReference reference) {
    // Looks at the first non-whitespace token after the object expression; a "??" there means a
    // nullsafe operator was mistyped.
    PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference.getClassReference(), true);
    if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opCOALESCE)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, sibling,
                                                PhpBundle.message("incorrect.null.safe.operator"),
                                                PhpReplaceWithQuestionQuickFix.INSTANCE);
    }
  }

  /**
   * Only templates declared in a method's doc comment are compared with the containing class's
   * templates. A match raises a warning on the parameter, since the method template hides the
   * class one.
   */
  private void checkTemplateParameterShadowing(PhpDocTemplateParameter parameter) {
    final PhpDocComment comment = PhpPsiUtil.getParentOfClass(parameter, PhpDocComment.class);
    PsiElement owner = comment != null ? comment.getOwner() : null;
    if (owner instanceof Method method) {
      final String parameterName = parameter.getName();
      PhpClass aClass = method.getContainingClass();
      if (aClass == null) {
        return;
      }
      final Collection<String> classTemplates = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(aClass);
      if (classTemplates.contains(parameterName)) {
        holder
          .newAnnotation(HighlightSeverity.WARNING,
                         PhpBundle.message("method.template.parameter.shadows.class.template.parameter",
                                           parameterName))
          .range(parameter)
          .create();
      }
    }
  }

  /**
   * The argument kinds isset accepts here; the null-check quick fix uses the same test to group
   * arguments.
   */
  private static boolean allowedForIssetCheck(PsiElement param) {
    return param instanceof ArrayAccessExpression || param instanceof Variable || param instanceof FieldReference;
  }

  /**
   * Null nodes are ignored, so callers may pass name nodes that are missing in incomplete code.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) {
      return;
    }
    highlightInfo(node.getTextRange(), textAttributeKey);
  }

  /**
   * Range-based form used for parts of a token or spans across tokens. Unit-test mode gives the
   * annotation the key's external name as its message; otherwise it is silent.
   */
  private void highlightInfo(@NotNull final TextRange range, final TextAttributesKey textAttributeKey) {
    @NlsSafe String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
      .range(range)
      .textAttributes(textAttributeKey)
      .create();
  }

  /**
   * Same as the range form but covers the whole element.
   */
  private void highlightInfo(@NotNull final PsiElement element, final TextAttributesKey textAttributeKey) {
    @NlsSafe String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
      .range(element)
      .textAttributes(textAttributeKey)
      .create();
  }

  /**
   * Collects this element and every array literal inside it, sorts them by text offset and reports
   * only the first one not written in short [] syntax.
   */
  private void checkFullSyntaxArrayDestructing(PhpPsiElement array) {
    PhpPsiUtil.findChildrenNonStrict(array, ArrayCreationExpression.class).stream()
      .sorted(Comparator.comparingInt(PsiElement::getTextOffset))
      .filter(Predicate.not(ArrayCreationExpression::isShortSyntax))
      .findFirst()
      .ifPresent(c -> PhpAnnotatorVisitor.createErrorAnnotation(holder, c, PhpBundle.message("array.can.t.be.used.for.array.destructuring.assignment")));
  }

  /**
   * A right operand counts as a call when any direct child is a parameter list.
   */
  private static boolean isFunction(@NotNull PsiElement operand) {
    PsiElement[] children = operand.getChildren();
    for (PsiElement child : children) {
      if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARAMETER_LIST)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gathers the commas of the array literal or, when the target is not one, of the expression
   * itself. A comma whose previous non-whitespace sibling is not a PHP element (another comma or a
   * bracket) marks an empty slot. Example: ['a'=>$x, , 'b'=>$y] is reported from the first comma
   * through the second.
   */
  private void checkEmptyEntries(MultiassignmentExpression multiassignmentExpression, PhpPsiElement child) {
    Collection<PsiElement> commas = Arrays
      .stream((child instanceof ArrayCreationExpression ? child : multiassignmentExpression)
                .getNode()
                .getChildren(TokenSet.create(PhpTokenTypes.opCOMMA)))
      .map(ASTNode::getPsi)
      .filter(Objects::nonNull)
      .toList();
    for (PsiElement comma : commas) {
      PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(comma, true);
      if (prev != null && !(prev instanceof PhpPsiElement)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder,
                                       TextRange.create(prev.getTextRange().getStartOffset(), comma.getTextRange().getEndOffset()),
                                       PhpBundle.message("cannot.use.empty.array.entries.in.keyed.array.assignment"));
      }
    }
  }

  /**
   * Returns whether a write target is a temporary value. Null is not temporary. Parentheses are
   * looked through.
   */
  private static boolean isTemporaryExpression(@Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    if (element instanceof ParenthesizedExpression) {
      return isTemporaryExpression(((ParenthesizedExpression)element).getArgument());
    }
    if (element instanceof Variable) {
      return false;
    }
    if (element instanceof ClassReference) {
      return false;
    }
    // Member or index access is temporary only if its base is temporary, and a function-call base
    // is never temporary here. Example: foo()->x counts as writable, while (1+2)->x is temporary.
    if (element instanceof MemberReference) {
      PhpExpression reference = ((MemberReference)element).getClassReference();
      return !(reference instanceof FunctionReference) && isTemporaryExpression(reference);
    }
    if (element instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)element).getValue();
      return !(value instanceof FunctionReference) && isTemporaryExpression(value);
    }
    // An array literal that is an array value is a nested destructuring pattern; an array value
    // wrapper is temporary only if its content is, and nested array literals are not.
    if (element instanceof ArrayCreationExpression && PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.ARRAY_VALUE)) {
      return false;
    }
    if (element instanceof PhpPsiElement && PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE)) {
      PhpPsiElement value = ((PhpPsiElement)element).getFirstPsiChild();
      return !(value instanceof ArrayCreationExpression) && isTemporaryExpression(value);
    }
    // Anything else, such as literals or arithmetic, is temporary.
    return true;
  }

  /**
   * The control-flow graph of a scope feeds the duplicate label and static variable checks. Sets
   * are local to each call, so every scope is checked on its own.
   */
  public void checkControlFlow(PhpScopeHolder scope) {
    PhpInstruction[] instructions = scope.getControlFlow().getInstructions();
    // Identity comparison with the shared EMPTY array, which the builder uses when the flow was
    // too big to analyse.
    if (instructions == PhpControlFlowImpl.EMPTY) {
      // The warning is placed on the scope's first child, or the first child of a leading block,
      // to keep the marked range small.
      PsiElement mark = scope.getFirstChild();
      if (mark instanceof GroupStatement) {
        mark = mark.getFirstChild();
      }
      holder
        .newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.message.control.flow.too.big.to.analyze"))
        .range(mark)
        .create();
    }
    else {
      Set<String> labels = new HashSet<>();
      Set<String> staticVars = new HashSet<>();
      Project project = scope.getProject();
      for (PhpInstruction instruction : instructions) {
        if ((instruction instanceof PhpStatementInstruction)) {
          PsiElement statement = ((PhpStatementInstruction)instruction).getStatement();
          if (statement instanceof PhpStaticStatement) {
            PhpStaticStatement staticStatement = (PhpStaticStatement)statement;
            // Duplicate static variable names are reported only when the project language level is
            // at least PhpLanguageLevel.PHP830. Only plain variable targets are counted; the first
            // declaration is kept and each later one with the same name is reported.
            if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP830)) {
              for (AssignmentExpression declaration : staticStatement.getDeclarations()) {
                if (declaration.getVariable() instanceof Variable) {
                  Variable staticVar = (Variable)declaration.getVariable();
                  String name = staticVar.getName();
                  if (staticVars.contains(name)) {
                    PhpAnnotatorVisitor
                      .createErrorAnnotation(
                        holder, staticVar,
                        PhpBundle.message("static.variable.with.same.name.already.defined.in.current.scope", name));
                  }
                  else {
                    staticVars.add(name);
                  }
                }
              }
            }
          }
        }
        // Goto labels must be unique within the scope; each later definition with the same name is
        // reported on its label.
        if (instruction instanceof PhpGotoLabelDefinitionInstruction) {
          PhpGotoLabel label = ((PhpGotoLabelDefinitionInstruction)instruction).getLabel();
          String name = label.getName();
          if (labels.contains(name)) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, label,
                                           PhpBundle.message("label.with.same.name.already.defined.in.current.scope"));
          }
          else {
            labels.add(name);
          }
        }
      }
    }
  }

  /**
   * A class whose name is not this token accepts it (readonly as a class modifier). Otherwise the
   * token is allowed in keyword-as-identifier places, in modifier lists and functions, in
   * anonymous classes when the language level supports readonly ones, and as a function-call name.
   */
  private static boolean isAllowedReadonlyKeywordAsIdentifierContext(@NotNull PsiElement readonlyIdentifier) {
    PsiElement parent = readonlyIdentifier.getParent();
    if (parent instanceof PhpClass) {
      PsiElement nameIdentifier = ((PhpClass)parent).getNameIdentifier();
      if (readonlyIdentifier != nameIdentifier) {
        return true;
      }
    }
    return isAllowedKeywordAsIdentifierContext(readonlyIdentifier) ||
           parent instanceof PhpModifierList ||
           parent instanceof Function ||
           parent != null && parent.getParent() instanceof NewExpression &&
           PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(parent.getProject()) ||
           parent instanceof FunctionReference;
  }

  /**
   * Keywords may be used as names of class members, member accesses, namespaces and namespace
   * references, and as parameter-list children such as named arguments.
   */
  private static boolean isAllowedKeywordAsIdentifierContext(@NotNull PsiElement matchIdentifier) {
    PsiElement parent = matchIdentifier.getParent();
    return parent instanceof PhpClassMember ||
           parent instanceof MemberReference ||
           parent instanceof PhpNamespace ||
           parent instanceof PhpNamespaceReference ||
           parent instanceof ParameterList;
  }

  /**
   * Walks one file and reports repeated top-level declarations and use imports. Classes and
   * functions are compared by FQN case-insensitively, and constants case-sensitively within a
   * case-insensitive namespace key.
   */
  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {

    /**
     * The TreeSets use case-insensitive ordering, so names differing only in case count as equal,
     * matching PHP's rules for class and function names.
     */
    final Set<String> classes = new TreeSet<>(String::compareToIgnoreCase);
    final Set<String> functions = new TreeSet<>(String::compareToIgnoreCase);

    /**
     * Namespace name maps to a set of const names. The map keys compare case-insensitively, while
     * the SmartHashSet values compare exactly.
     */
    final MultiMap<String, String> constants = new MultiMap<>(new TreeMap<>(String::compareToIgnoreCase)) {
      @Override
      protected @NotNull Collection<String> createCollection() {
        return new SmartHashSet<>();
      }
    };

    /**
     * Dispatches by type, then skips subtrees of classes, functions, doc comments, constants and
     * most statements. Only group statements and CONSTANTS statements are descended into, which
     * keeps the walk at declaration level and avoids descending into nested bodies.
     */
    @Override
    public void visitElement(@NotNull PsiElement element) {
      if (element instanceof PhpClass) {
        this.visitPhpClass((PhpClass)element);
      }
      if (element instanceof Function) {
        this.visitPhpFunction((Function)element);
      }
      if (element instanceof Constant) {
        this.visitPhpConstant((Constant)element);
      }
      if (element instanceof PhpUse) {
        this.visitPhpUse((PhpUse)element);
      }
      if (element instanceof PhpClass || element instanceof Function || element instanceof PhpDocComment || element instanceof Constant
          || element instanceof Statement && !(element instanceof GroupStatement || PhpPsiUtil
        .isOfType(element, PhpElementTypes.CONSTANTS))) {
        return;
      }
      super.visitElement(element);

    }

    /**
     * Trait imports inside classes are ignored. Function imports go into the functions set as
     * namespace plus name, const imports into the constants map under their namespace, and the
     * rest into the classes set.
     */
    public void visitPhpUse(PhpUse use) {
      if (!use.isTraitImport()) {
        final String name = use.getName();
        final String namespace = use.getNamespaceName();

        if (PhpUseImpl.isOfFunction(use)) {
          checkUseDupe(use, namespace + name, functions);
        }
        else {
          if (PhpUseImpl.isOfConst(use)) {
            checkUseDupe(use, name, constants.getModifiable(namespace));
          }
          else {
            checkUseDupe(use, namespace + name, classes);
          }
        }
      }
    }

    /**
     * The first import of a name is recorded; each later one is reported with the imported name in
     * the message.
     */
    private void checkUseDupe(@NotNull PhpUse use, @NotNull String name, Collection<String> collection) {
      if (collection.contains(name)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, use,
                                       PhpBundle.message("annotator.duplicate.use.statement", use.getName()));
      }
      else {
        collection.add(name);
      }
    }

    public void visitPhpClass(PhpClass clazz) {
      checkDupe(clazz, classes);
    }

    public void visitPhpFunction(Function function) {
      // Functions carrying the PhpStormStubsElementAvailable attribute are skipped.
      if (!function.getAttributes("\\JetBrains\\PhpStorm\\Internal\\PhpStormStubsElementAvailable").isEmpty()) {
        return;
      }

      checkDupe(function, functions);
    }

    /**
     * Reports a constant when its name is already recorded under its namespace. This method only
     * reads the map; entries come from const use statements.
     */
    public void visitPhpConstant(@NotNull Constant constant) {
      final ASTNode name = constant.getNameNode();
      if (name == null) {
        return;
      }

      if (constants.getModifiable(constant.getNamespaceName()).contains(constant.getName())) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, name,
                                       PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }

    /**
     * Declarations under an else or elseif branch are exempt, since conditional alternatives may
     * define the same name. Set.add returns false for a repeat, so the first definition is kept
     * and later ones are reported on their name.
     */
    void checkDupe(PhpNamedElement e, Set<String> set) {
      // declarations inside else/elseif branches are not reported
      if (PhpPsiUtil.getParentOfClass(e, Else.class) != null) {
        return;
      }
      if (PhpPsiUtil.getParentOfClass(e, ElseIf.class) != null) {
        return;
      }

      final @NonNls String fqn = e.getFQN();
      final ASTNode name = e.getNameNode();
      if (name == null) {
        return;
      }
      if (!set.add(fqn)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, name,
                                       PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }
  }

  /**
   * Replaces an isset whose arguments include non-variables with an equivalent chain of isset
   * calls and null comparisons.
   */
  private static class PhpReplaceWithNullCheckQuickFix extends PsiUpdateModCommandAction<PhpIsset> {

    private PhpReplaceWithNullCheckQuickFix(PhpIsset issetCheck) {
      super(issetCheck);
    }

    /**
     * With a single argument the label shows the concrete replacement, for example "$x !== null";
     * otherwise the family name is used.
     */
    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpIsset element) {
      var text = (element.getVariables().length == 1)
                 ? PhpBundle.message("intention.family.name.replace.with", (element.getVariables()[0].getText() + " !== null"))
                 : getFamilyName();
      return Presentation.of(text);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpIsset startElement, @NotNull ModPsiUpdater updater) {
      Project project = context.project();
      PhpExpression[] variables = startElement.getVariables();
      int i = 0;
      List<String> toCheckInIsset = new ArrayList<>();
      List<PsiElement> finalArguments = new ArrayList<>();
      // Consecutive allowed arguments are grouped into one isset, and each other argument becomes
      // "x !== null". Example: isset($a, foo(), $b['k']) becomes isset($a)&&foo() !==
      // null&&isset($b['k']). Both inner loops advance i, so the outer loop ends.
      while (i < variables.length) {
        while (i < variables.length && allowedForIssetCheck(variables[i])) {
          toCheckInIsset.add(variables[i++].getText());
        }
        if (!toCheckInIsset.isEmpty()) {
          String issetText = "isset(" + StringUtil.join(toCheckInIsset, ",") + ")";
          finalArguments.add(PhpPsiElementFactory.createPhpPsiFromText(project, PhpIsset.class, issetText));
          toCheckInIsset.clear();
        }
        while (i < variables.length && !allowedForIssetCheck(variables[i])) {
          finalArguments.add(PhpPsiElementFactory.createPhpPsiFromText(project, BinaryExpression.class,
                                                                       variables[i++].getText() + " !== null"));
        }
      }
      // A single piece replaces the isset directly; several are joined with "&&" and parsed as one
      // binary expression.
      final PsiElement toReplace = finalArguments.size() == 1
                                   ? finalArguments.get(0)
                                   : PhpPsiElementFactory.createPhpPsiFromText(project, BinaryExpression.class,
                                                                               StringUtil.join(finalArguments, PsiElement::getText, "&&"));
      startElement.replace(toReplace);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.check");
    }
  }

  private static class PhpRemoveVariableIntention extends PsiUpdateModCommandAction<Variable> {
    protected PhpRemoveVariableIntention(@NotNull Variable variable) {
      super(variable);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Variable variable, @NotNull ModPsiUpdater updater) {
      PhpCodeEditUtil.removeStatementWithDelivery(variable, PhpTokenTypes.opCOMMA);
    }

    @Override
    protected @NotNull Presentation getPresentation(@NotNull ActionContext context, @NotNull Variable element) {
      return Presentation.of(PhpBundle.message("annotator.fix.remove", element.getText()));
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("remove.variable");
    }
  }

  private static class PhpMakeClassEnumQuickFix extends PsiUpdateModCommandAction<PhpClass> {
    private PhpMakeClassEnumQuickFix(@NotNull PhpClass containingClass) {
      super(containingClass);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpClass startElement, @NotNull ModPsiUpdater updater) {
      // The first non-attribute child is the declaration keyword, such as class or trait, which
      // gets swapped for enum.
      ASTNode firstChild = PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(startElement);
      // Replace only if it's not already enum
      if (firstChild.getElementType() != PhpTokenTypes.kwENUM) {
        // the enum keyword is taken from a parsed dummy declaration
        PsiElement kwEnum = PhpPsiElementFactory.createPhpPsiFromText(context.project(), PhpClass.class, "enum a{}").getFirstChild();
        firstChild.getPsi().replace(kwEnum);
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.containing.class.enum");
    }
  }

  private static class PhpReplaceWithCorrectStrictTypeValueQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private final int myValue;

    private PhpReplaceWithCorrectStrictTypeValueQuickFix(@NotNull PsiElement directiveValue, int value) {
      super(directiveValue);
      myValue = value;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myValue);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Parses a dummy declare with the chosen value and takes its value node, so the replacement
      // is a proper PSI expression; if parsing yields no value, nothing changes.
      PhpExpression value = PhpCodeInsightUtil
        .getStrictTypeDirectiveValue(
          PhpPsiElementFactory.createPhpPsiFromText(context.project(), Declare.class, "declare(strict_types=" + myValue + ")"));
      if (value == null) {
        return;
      }
      element.replace(value);
    }
  }

  /**
   * Turns "case a, b, c:" into separate case labels that share the original body.
   */
  private static class PhpSplitIntoSeparateCasesQuickFix extends PsiUpdateModCommandAction<PhpCase> {
    static final ModCommandAction INSTANCE = new PhpSplitIntoSeparateCasesQuickFix();

    PhpSplitIntoSeparateCasesQuickFix() {
      super(PhpCase.class);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.separate.case.statements");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpCase phpCase, @NotNull ModPsiUpdater updater) {
      List<PsiElement> children = PhpPsiUtil.getChildren(phpCase, PhpExpression.INSTANCEOF);

      PsiElement anchor = phpCase;
      // Walks the expressions from the second-to-last down to the first, removing each with its
      // comma and inserting a new empty case before the anchor. The anchor then moves to the
      // inserted case, which keeps the order. Example: case 1, 2, 3: becomes case 1: case 2: case
      // 3:, with the original case keeping 3 and the body.
      for (int i = children.size() - 2; i >= 0; i--) {
        PsiElement child = children.get(i);

        PhpCodeEditUtil.removeStatementWithDelivery(child, PhpTokenTypes.opCOMMA);

        PhpCase emptyCase = PhpPsiElementFactory.createPhpPsiFromText(context.project(), PhpCase.class,
                                                                      String.format("switch(){case %s: }", child.getText()));

        anchor = anchor.getParent().addBefore(emptyCase, anchor);
      }
    }
  }

  private static class PhpReplaceWithOpHashFix extends PsiUpdateModCommandAction<PsiElement> {

    protected PhpReplaceWithOpHashFix(PsiElement quest) {
      super(quest);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The "=>" token is taken from a parsed dummy match expression and replaces the colon.
      element.replace(PhpPsiElementFactory.createFromText(context.project(), PhpTokenTypes.opHASH_ARRAY, "match(1) { true => 1 };"));
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("replace.with.01", "'=>'");
    }
  }

  private static class PhpReplaceWithQuestionQuickFix extends PsiUpdateModCommandAction<MemberReference> {

    static final ModCommandAction INSTANCE = new PhpReplaceWithQuestionQuickFix();

    PhpReplaceWithQuestionQuickFix() {
      super(MemberReference.class);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("replace.with.quest");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull MemberReference memberReference, @NotNull ModPsiUpdater updater) {
      PhpExpression classReference = memberReference.getClassReference();
      PsiElement coalesce = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);

      // Replaces the "??" after the object expression with the token that createQuest builds; if
      // no "??" is there, nothing changes.
      if (PhpPsiUtil.isOfType(coalesce, PhpTokenTypes.opCOALESCE)) {
        coalesce.replace(PhpPsiElementFactory.createQuest(context.project()));
      }
    }
  }

  private static class PhpMoveAttributeToStartOfElementQuickFix extends PsiUpdateModCommandAction<PhpAttributesList> {
    private PhpMoveAttributeToStartOfElementQuickFix(PhpAttributesList attribute) {
      super(attribute);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpAttributesList startElement, @NotNull ModPsiUpdater updater) {
      PsiElement parent = startElement.getParent();
      // The copy is inserted before the parent's first child first, then the original is deleted.
      parent.addBefore(startElement.copy(), parent.getFirstChild());
      startElement.delete();
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.move.attribute.to.start.element");
    }
  }

  private static class PhpLeaveOneSetHookParameterQuickFix extends PsiUpdateModCommandAction<PhpPropertyHook> {

    protected PhpLeaveOneSetHookParameterQuickFix(@NotNull PhpPropertyHook element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpPropertyHook element, @NotNull ModPsiUpdater updater) {
      Parameter[] parameters = element.getParameters();
      // Every parameter after the first is deleted along with the comma before it, leaving the
      // first one.
      for (int i = 1; i < parameters.length; i++) {
        Parameter param = parameters[i];
        if (param != null) {
          PsiElement comma = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(param, true);
          if (PhpPsiUtil.isOfType(comma, PhpTokenTypes.opCOMMA)) {
            comma.delete();
          }
          param.delete();
        }
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.leave.one.hook.parameter.family.name");
    }
  }

  public static class PhpRemoveDefaultValueQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    protected PhpRemoveDefaultValueQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PsiElement defaultValue = null;
      // For a parameter, the parent of the default value is removed; for a field, the default
      // value itself. In both cases a preceding "=" is deleted first so no dangling operator
      // remains.
      if (element instanceof Field) {
        Field field = (Field)element;
        defaultValue = field.getDefaultValue();
      }
      else if (element instanceof Parameter) {
        Parameter parameter = (Parameter)element;
        defaultValue = parameter.getDefaultValue();
        if (defaultValue != null) {
          defaultValue = defaultValue.getParent();
        }
      }
      if (defaultValue != null) {
        PsiElement assign = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(defaultValue, true);
        if (PhpPsiUtil.isOfType(assign, PhpTokenTypes.opASGN)) {
          assign.delete();
        }
        defaultValue.delete();
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.remove.default.value");
    }
  }

  /**
   * Removes a hook's parameter list through the shared helper in PhpRemoveParametersQuickFix; used
   * for get hooks with any list and set hooks with an empty one.
   */
  private static class PhpRemoveParameterListQuickFix extends PsiUpdateModCommandAction<PhpPropertyHook> {

    protected PhpRemoveParameterListQuickFix(@NotNull PhpPropertyHook element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpPropertyHook element, @NotNull ModPsiUpdater updater) {
      PhpRemoveParametersQuickFix.removePropertyHookParameter(element);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.remove.parameter.list");
    }
  }
}
