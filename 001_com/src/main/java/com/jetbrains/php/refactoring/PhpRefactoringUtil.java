/*
 * Static helpers for PHP refactorings that classify PSI elements (expressions, constructors,
 * scalar or reference-free expressions), rewrite PSI (adding fields and constructor assignments,
 * wrapping statements in braces, pruning extends and implements lists), and find the reference or
 * identifier at the editor caret. No state is kept between calls. The mutating methods change the
 * PSI tree, so they belong inside a write action, as the platform requires.
 * getVariableIdentifierRange feeds adjustCaretOffsetToIdentifierRange, and
 * initializeFieldsByParameters uses createFieldTypeDeclaration to choose each new field's declared
 * type.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtilRt;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpMissingFieldTypeInspection;
import com.jetbrains.php.lang.intentions.PhpDeclareFieldIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefactoringUtil {

  private PhpRefactoringUtil() {
  }

  /**
   * Closures count as expressions even though they are not PhpExpression. A Variable that is
   * itself a declaration and any ArrayIndex are rejected, and every other PhpExpression passes.
   */
  public static boolean isExpression(@NotNull PsiElement element) {
    if (!(element instanceof PhpExpression)) {
      return element instanceof Function && ((Function)element).isClosure();
    }
    if (element instanceof Variable && ((Variable)element).isDeclaration()) {
      return false;
    }
    return !(element instanceof ArrayIndex);
  }

  /**
   * Narrows isExpression: a self-style class reference cannot stand as a value on its own, so it
   * is refused, while other class references pass.
   */
  public static boolean canBeAssignmentValue(@NotNull PsiElement element) {
    if (!isExpression(element)) {
      return false;
    }
    if (element instanceof ClassReference) {
      return !PhpLangUtil.isSelfReference((ClassReference)element);
    }
    return true;
  }

  /**
   * True only when the context is not physical and its physical element is a plain STRING literal
   * whose text opens with a double quote, because PHP interpolates variables in double-quoted
   * strings but not in single-quoted ones.
   */
  public static boolean isEmbedVariableAllowed(final @NotNull PhpIntroduceContext introduceContext) {
    final PsiElement physicalElement = introduceContext.getPhysicalElement();
    if (!introduceContext.isPhysical() && physicalElement instanceof StringLiteralExpression
        && PhpElementTypes.STRING.equals(physicalElement.getNode().getElementType())) {
      return physicalElement.getText().charAt(0) == '"';
    }
    return false;
  }

  /**
   * Non-PHP elements and key => value array elements are never treated as scalar. Otherwise the
   * answer comes from PhpType.isScalar on the inferred type.
   */
  public static boolean isScalarExpressions(@NotNull PsiElement expression) {
    if (!(expression instanceof PhpExpression)) {
      return false;
    }
    if (expression instanceof ArrayHashElement) {
      return false;
    }
    return PhpType.isScalar(((PhpExpression)expression).getType(), expression.getProject());
  }

  /**
   * Depth-first walk that clears the flag at the first reference other than a constant or class
   * constant reference. The one-element array lets the anonymous visitor write the result. An
   * expression made only of literals, constants and class constants stays true.
   */
  public static boolean isReferenceFreeExpression(@NotNull PsiElement expression) {
    final boolean[] result = {true};

    expression.accept(new PhpElementVisitor() {
      public void visitElement(@NotNull PsiElement element) {
        if (element instanceof PhpReference &&
            !(element instanceof ConstantReference) &&
            !(element instanceof ClassConstantReference)) {
          result[0] = false;
        }
        // Once the flag is false, no more children are visited, so the walk stops early and the
        // flag never returns to true.
        if (result[0]) {
          element.acceptChildren(this);
        }
      }
    });
    return result[0];
  }

  /**
   * Any Variable reached sets the flag. The empty field-reference override keeps the walk out of
   * field references, so the $this qualifier of $this->x is never visited and that expression
   * alone yields false.
   */
  public static boolean containsLocalVariables(@NotNull PsiElement expression) {
    final boolean[] result = {false};

    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        result[0] = true;
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (!result[0]) {
          element.acceptChildren(this);
        }
      }
    });
    return result[0];
  }


  /**
   * Chooses the name prefixes by reference kind. Any other reference, including null, gets an
   * empty array.
   */
  public static String[] getPrefixesByReference(PhpReference ref) {
    if (ref instanceof MethodReference) {
      return PhpLangUtil.METHOD_PREFIXES;
    }
    else if (ref instanceof FieldReference) {
      return PhpLangUtil.FIELD_PREFIXES;
    }
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  /**
   * Plain functions and closures qualify, methods do not.
   */
  public static boolean isFunction(@NotNull PsiElement element) {
    return element instanceof Function && !(element instanceof com.jetbrains.php.lang.psi.elements.Method);
  }

  /**
   * Compares identity with the constructor the containing class reports, and returns false when
   * there is no class or no constructor. isElementConstructor asks the method for its own type
   * instead.
   */
  public static boolean isConstructor(@NotNull Method method) {
    com.jetbrains.php.lang.psi.elements.PhpClass phpClass = method.getContainingClass();
    if (phpClass == null) {
      return false;
    }
    final Method constructor = phpClass.getConstructor();
    if (constructor == null) {
      return false;
    }
    return method == constructor;
  }

  /**
   * Returns an empty string, never null, when the parameter has no type declaration.
   */
  @NotNull
  public static String getParameterTypeDeclarationString(Parameter parameter) {
    final PhpTypeDeclaration typeDeclaration = parameter.getTypeDeclaration();
    if (typeDeclaration != null) {
      return typeDeclaration.getText().trim();
    }
    return "";
  }

  /**
   * Creates new fields with given access level and assignments at the end of the constructor body, e.g. <code>$this->name = $name;</code>.
   */
  public static void initializeFieldsByParameters(@NotNull PhpClass clazz,
                                                  @NotNull Collection<? extends Parameter> parameters,
                                                  @NotNull PhpModifier.Access access) {
    // With no parameters there is nothing to add, and the constructor is not looked up.
    if (parameters.isEmpty()) return;
    Method constructor = clazz.getConstructor();
    PsiElement constructorBody = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    // Without a constructor body group nothing changes: no fields and no assignments are added.
    if (constructorBody != null) {
      // Private fields declared in another class cannot be reached from this class, so they are
      // left out. A parameter with the same name therefore gets its own field here.
      Set<String> existingFieldNames = new HashSet<>();
      for (Field field : clazz.getFields()) {
        if (field.getModifier().isPrivate() && field.getContainingClass() != clazz) continue;
        existingFieldNames.add(field.getName());
      }
      Project project = clazz.getProject();
      for (Parameter parameter : parameters) {
        String parameterName = parameter.getName();
        // A field is created only for a name not yet present, but the assignment below is added
        // for every parameter, so existing fields are assigned too.
        if (!existingFieldNames.contains(parameterName)) {
          PhpModifier modifier = PhpModifier.instance(access, PhpModifier.Abstractness.IMPLEMENTED, PhpModifier.State.DYNAMIC);
          // A variadic parameter collects its arguments into an array, so its field is typed array
          // and not the element type.
          PhpType type = parameter.isVariadic() ? PhpType.ARRAY : parameter.getGlobalType();
          PhpPsiElement field = PhpPsiElementFactory.createClassField(
            project, modifier, false, parameterName, null, createFieldTypeDeclaration(project, type, clazz));
          PhpDocComment docComment = PhpDeclareFieldIntention.getDocComment(project, field, clazz, type);
          PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, field, docComment);
        }
        // Parsing "$this->name = $name;" gives the assignment expression, and its next sibling is
        // the semicolon. addRangeBefore copies both before the body's last child, the closing
        // brace, which appends the statement at the end of the constructor.
        AssignmentExpression assignmentExpression = PhpPsiElementFactory.createPhpPsiFromText(
          project, AssignmentExpression.class, "$this->" + parameterName + " = $" + parameterName + ";");
        PsiElement semicolon = assignmentExpression.getNextSibling();
        assert semicolon != null;
        constructorBody.addRangeBefore(assignmentExpression, semicolon, constructorBody.getLastChild());
      }
    }
  }

  @Nullable
  public static String createFieldTypeDeclaration(@NotNull Project project, @Nullable PhpType type, @NotNull PsiElement scope) {
    // Gives null when the type is null or the project's language level lacks typed properties.
    // Otherwise the global type is composed into a field type and rendered as declared-type text
    // relative to scope.
    if (type != null && PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) {
      PhpType fieldType = PhpMissingFieldTypeInspection.composeFieldType(project, type.global(project), PhpType.EMPTY);
      return PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, fieldType, scope);
    }
    return null;
  }

  public static boolean isElementConstructor(@Nullable PsiElement element) {
    return element instanceof Method && ((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  /**
   * Holds a single entry, the key => value pair type, and isExtractableExpression reads index 0
   * only.
   */
  private static final IElementType[] NON_EXTRACTABLE_EXPRESSION_TYPES = new IElementType[]{
    PhpElementTypes.HASH_ARRAY_ELEMENT
  };

  public static boolean isExtractableExpression(PhpExpression expression) {
    return !PhpPsiUtil.isOfType(expression, NON_EXTRACTABLE_EXPRESSION_TYPES[0]);
  }

  /**
   * Result is relative to the scope's start offset. For a named scope with a name node, the name
   * node range, shifted by the scope start, replaces initialRange. A leading '$' is then dropped,
   * so scope text $count with range 0..6 gives 1..6, which covers count.
   */
  public static @NotNull TextRange getVariableIdentifierRange(@NotNull TextRange initialRange, @NotNull PsiElement scope) {
    TextRange range = initialRange;
    if (scope instanceof PhpNamedElement) {
      ASTNode nameNode = ((PhpNamedElement)scope).getNameNode();
      if (nameNode != null) {
        int scopeStartOffset = scope.getTextRange().getStartOffset();
        TextRange nameRange = nameNode.getTextRange();
        // The name node must lie inside the scope, or the relative offsets would go negative.
        assert nameRange.getStartOffset() >= scopeStartOffset;
        range = new TextRange(nameRange.getStartOffset() - scopeStartOffset, nameRange.getEndOffset() - scopeStartOffset);
      }
    }
    // The length check keeps charAt inside the text when the range starts at or beyond its end.
    if (scope.getTextLength() > range.getStartOffset() && scope.getText().charAt(range.getStartOffset()) == '$') {
      return new TextRange(range.getStartOffset() + 1, range.getEndOffset());
    }
    return range;
  }

  /**
   * Uses the file behind the editor's document and falls back to the scope's file when the
   * document has none.
   */
  public static @Nullable PsiReference getReferenceAtCaret(@NotNull PsiElement scope, @NotNull Editor editor) {
    int offset = editor.getCaretModel().getOffset();
    final PsiDocumentManager manager = PsiDocumentManager.getInstance(scope.getProject());
    final PsiFile psiFile = manager.getPsiFile(editor.getDocument());
    final PsiFile file = psiFile != null ? psiFile : scope.getContainingFile();

    PsiReference reference = file.findReferenceAt(offset);

    // Handles a caret just past a reference. For a reference at 10..13 with the caret at 13,
    // offset 12 finds it, and it is kept because containsOffset includes the end offset. Offset 0
    // is skipped so that offset - 1 is never negative.
    if (reference == null && offset != 0) {
      reference = file.findReferenceAt(offset - 1);
      if (reference != null) {
        TextRange rangeInElt = reference.getRangeInElement();
        int startOffset = reference.getElement().getTextRange().getStartOffset();
        if (!rangeInElt.shiftRight(startOffset).containsOffset(offset)) {
          reference = null;
        }
      }
    }
    return reference;
  }

  public static void adjustCaretOffsetToIdentifierRange(@NotNull Editor editor, @NotNull PsiElement scope, @NotNull TextRange initialRange) {
    TextRange range = getVariableIdentifierRange(initialRange, scope);
    // getVariableIdentifierRange returns a scope-relative range, so it is shifted into file
    // offsets before it is compared with the caret.
    range = range.shiftRight(scope.getTextRange().getStartOffset());

    int caretOffset = editor.getCaretModel().getOffset();
    // A caret already inside the identifier is left alone. Otherwise it moves to the identifier's
    // start.
    if (!range.containsOffset(caretOffset)) {
      editor.getCaretModel().moveToOffset(range.getStartOffset());
    }
  }

  /**
   * A copy of the statement goes after the opening brace of a fresh {}, and the group then
   * replaces the original. The returned first statement is the one now in the file, so callers
   * must use it and not the argument.
   */
  public static @NotNull Statement wrapWithBraces(@NotNull Project project, @NotNull Statement statement) {
    GroupStatement group = (GroupStatement)PhpPsiElementFactory.createStatement(project, "{}");
    group.addAfter(statement, group.getFirstChild());
    group = (GroupStatement) statement.replace(group);
    return group.statements().first();
  }

  /**
   * Keeps the text of every entry that does not resolve to toRemove and rebuilds the list from the
   * comma-joined text. Removing A from "extends A, B" rebuilds from "B". When no entry remains,
   * the list becomes the empty one.
   */
  public static void removeReferenceFromExtendsList(ExtendsList list, PhpClass toRemove) {
    List<String> newExtendsList =
      list.getReferenceElements().stream().filter(i -> !i.isReferenceTo(toRemove)).map(e -> e.getText()).toList();
    if (newExtendsList.isEmpty()) {
      list.replace(createEmptyExtendsList(list.getProject()));
    }
    else {
      list.replace(PhpPsiElementFactory.createExtendsList(list.getProject(), StringUtil.join(newExtendsList, ",")));
    }
  }

  /**
   * Same rebuild as for extends lists, with implements elements.
   */
  public static void removeReferenceFromImplementsList(ImplementsList list, PhpClass toRemove) {
    List<String> newExtendsList =
      list.getReferenceElements().stream().filter(i -> !i.isReferenceTo(toRemove)).map(e -> e.getText()).toList();
    if (newExtendsList.isEmpty()) {
      list.replace(createEmptyImplementsList(list.getProject()));
    }
    else {
      list.replace(PhpPsiElementFactory.createImplementsList(list.getProject(), StringUtil.join(newExtendsList, ",")));
    }
  }

  /**
   * The parsed "class A {}" has no extends clause, so the ExtendsList taken from it is empty, and
   * replacing a list with it removes every entry.
   */
  private static PsiElement createEmptyExtendsList(final Project project) {
    return PhpPsiElementFactory.createPhpPsiFromText(project, ExtendsList.class, "class A {}");
  }

  /**
   * The same bare class yields an empty ImplementsList for removing every implemented interface.
   */
  private static PsiElement createEmptyImplementsList(final Project project) {
    return PhpPsiElementFactory.createPhpPsiFromText(project, ImplementsList.class, "class A {}");
  }
}
