/*
 * Static helpers that edit PHP PSI trees: they insert statements, `global` declarations, class
 * members and PhpDoc `@method` entries, replace expressions with parentheses added where needed,
 * rewrite namespace qualifiers and `use` statements, remove an element together with a
 * neighbouring separator token, and prepare a method body in the editor. Most helpers build new
 * nodes by parsing text through PhpPsiElementFactory and then splice them into the tree with
 * addBefore, addAfter or replace. The namespace helpers form one chain: replaceNamespaceReference
 * hands references inside a use list to replaceNamespaceReferenceForUse, which uses
 * updateSingleReference, replaceReference, createNewUseAndDeleteOld and deleteUseOrUseList.
 * insertClassMember asks MemberOrderService for a position and falls back to
 * getBeforeAnchorForClassMember.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.MemberOrderService;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassUsageInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCodeEditUtil {

  /**
   * Private constructor, so the class is never instantiated and all its members are used
   * statically.
   */
  private PhpCodeEditUtil() {
  }

  /**
   * Inserts statement before {@code point}
   */
  public static @NotNull Statement putStatementBefore(@NotNull PsiElement point, @NotNull Statement statement) {
    // With false the search may return point itself when point is already a Statement.
    PsiElement anchor = PhpPsiUtil.getParentOfClass(point, false, Statement.class);
    // A case clause is itself a Statement, so the search climbs again (strictly this time) to the
    // statement that encloses the case, and the new statement is not placed between switch
    // branches.
    if (anchor instanceof PhpCase) {
      anchor = PhpPsiUtil.getParentOfClass(anchor, true, Statement.class);
    }
    // When the anchor is a block, the insertion point becomes the block's direct child that
    // contains point, so the new statement lands inside the block just before that child.
    if (anchor instanceof GroupStatement) {
      anchor = findChildAncestor(anchor, point);
    }
    assert anchor != null;
    PsiElement parent = anchor.getParent();
    // A statement used as the unbraced body of another statement (e.g. `if ($a) foo();`) has no
    // list to insert into, so it is first wrapped in braces.
    if (parent instanceof Statement && !(parent instanceof GroupStatement)) {
      // The copy is taken before replace, because replace swaps the original out of the tree.
      final PsiElement anchorStatementCopy = anchor.copy();
      final Project project = point.getProject();
      // The GroupStatement parsed from the dummy `if` text is just its empty `{}` block, which
      // takes the anchor's place, giving e.g. `if ($a) {}`.
      GroupStatement groupStatement = (GroupStatement) anchor.replace(PhpPsiElementFactory.createFromText(project, GroupStatement.class, "if(true){}"));
      // Adding the copy after the block's first child (the opening brace) yields `if ($a)
      // {foo();}`; the anchor now refers to this copy.
      anchor = groupStatement.addAfter(anchorStatementCopy, groupStatement.getFirstChild());
    }
    // The returned element is the one addBefore added, so callers should keep working with the
    // result and not with the argument.
    return (Statement) anchor.getParent().addBefore(statement, anchor);
  }

  /**
   * Adds global statement before {@code point}
   */
  public static @NotNull Global addGlobalStatementBefore(@NotNull PsiElement point, @NotNull String variableName) {

    final Project project = point.getProject();
    // For variableName "x" this text is "global $x;".
    final String globalStatementString = "global $" + variableName + ";";

    // Point's parent is taken as the container, so point must be a direct child of the list the
    // declaration is meant to go into.
    final PsiElement groupStatement = point.getParent();
    final Global globalStatement = PhpPsiElementFactory.createFromText(project, Global.class, globalStatementString);
    assert globalStatement != null;
    // The keyword token is parsed separately from the same text.
    PsiElement globalKeyword = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwGLOBAL, globalStatementString);

    // Three nodes are added in order: the keyword directly before point, then a whitespace after
    // it, then the Global element after that whitespace, each anchored on the node added just
    // before.
    globalKeyword = groupStatement.addBefore(globalKeyword, point);

    PsiElement whitespace = groupStatement.addAfter(PhpPsiElementFactory.createWhiteSpace(project), globalKeyword);
    PsiElement globalVar = groupStatement.addAfter(globalStatement, whitespace);

    return (Global) globalVar;
  }

  /**
   * Precondition: outerElement strictly contains innerElement; the result is the direct child of
   * outerElement that is innerElement or contains it.
   */
  private static @NotNull PsiElement findChildAncestor(@NotNull PsiElement outerElement, @NotNull PsiElement innerElement) {
    assert PsiTreeUtil.isAncestor(outerElement, innerElement, true);
    for (PsiElement curElement = outerElement.getFirstChild(); curElement != null; curElement = curElement.getNextSibling()) {
      if (PsiTreeUtil.isAncestor(curElement, innerElement, false)) {
        return curElement;
      }
    }
    // Reached only when the precondition does not hold.
    assert false;
    return null;
  }

  public static @NotNull ParenthesizedExpression parenthesize(@NotNull PsiElement expression) {
    Project project = expression.getProject();
    // Works on text alone: "$a + $b" becomes "($a + $b)"; the result is a new element that is not
    // attached to any tree.
    String newText = "(" + expression.getText() + ")";
    return PhpPsiElementFactory.createPhpPsiFromText(project, ParenthesizedExpression.class, newText);
  }

  public static @NotNull UnaryExpression negate(@NotNull PhpExpression expression) {
    String expressionText = expression.getText();
    // A reference or an already parenthesized expression binds tightly enough for a bare "!", so
    // "$a" becomes "!$a", while "$a == $b" becomes "!($a == $b)".
    boolean dontNeedParensForNegation = expression instanceof PhpReference || expression instanceof ParenthesizedExpression;
    String parenthesizedIfNeededExpression = dontNeedParensForNegation ? expressionText : "(" + expressionText + ")";
    return PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), UnaryExpression.class, "!" + parenthesizedIfNeededExpression);
  }

  public static boolean needToParenthesizeWhenReplace(@NotNull PsiElement elementToBeReplaced, @NotNull PsiElement elementToReplace) {
    PsiElement parent = elementToBeReplaced.getParent();
    // Parentheses are only considered when the replaced element sits inside another expression and
    // the replacement is not already parenthesized.
    if ((parent instanceof PhpExpression) && !(elementToReplace instanceof ParenthesizedExpression)) {
      if ((elementToReplace instanceof UnaryExpression) || (elementToReplace instanceof TernaryExpression)) {
        return true;
      }
      // Without parentheses, a `new` expression used as the object of a member access would parse
      // differently; wrapping gives `(new Foo())->bar()`.
      if ((elementToReplace instanceof NewExpression) && (parent instanceof MemberReference)) {
        return true;
      }
      IElementType parentOperationType = getOperationType(parent);
      IElementType elementToReplaceOperationType = getOperationType(elementToReplace);
      // When both sides are operator expressions, parentheses are skipped only if they use the
      // same operator and that operator is in tsASSOCIATIVE_OPS; replacing `$b` in `$a * $b` with
      // `$c + $d` always wraps, because the operators differ.
      if (parentOperationType != null && elementToReplaceOperationType != null) {
        return (parentOperationType != elementToReplaceOperationType) || !PhpCodeInsightUtil.tsASSOCIATIVE_OPS.contains(parentOperationType);
      }
      // Under a unary parent, any replacement that PhpAnnotatorVisitor does not consider
      // assignable is wrapped.
      if ((parent instanceof UnaryExpression) && !PhpAnnotatorVisitor.isAssignable(elementToReplace)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for anything that is neither a binary nor a self-assignment expression, which
   * turns off the operator comparison in needToParenthesizeWhenReplace.
   */
  private static @Nullable IElementType getOperationType(@NotNull PsiElement expression) {
    if (expression instanceof BinaryExpression) {
      return ((BinaryExpression) expression).getOperationType();
    }
    if (expression instanceof SelfAssignmentExpression) {
      // A compound assignment is compared by its base operator, so `$x += 1` counts as `+`.
      return convertAssigmentOperations(((SelfAssignmentExpression) expression).getOperationType());
    }
    return null;
  }

  /**
   * Maps each compound-assignment token to its plain operator, e.g. opPLUS_ASGN to opPLUS and
   * opCOALESCE_ASGN to opCOALESCE.
   */
  public static @Nullable IElementType convertAssigmentOperations(@Nullable IElementType operationType) {
    if (PhpTokenTypes.opPLUS_ASGN == operationType) {
      return PhpTokenTypes.opPLUS;
    }
    else if (PhpTokenTypes.opMINUS_ASGN == operationType) {
      return PhpTokenTypes.opMINUS;
    }
    else if (PhpTokenTypes.opMUL_ASGN == operationType) {
      return PhpTokenTypes.opMUL;
    }
    else if (PhpTokenTypes.opDIV_ASGN == operationType) {
      return PhpTokenTypes.opDIV;
    }
    else if (PhpTokenTypes.opREM_ASGN == operationType) {
      return PhpTokenTypes.opREM;
    }
    else if (PhpTokenTypes.opSHIFT_RIGHT_ASGN == operationType) {
      return PhpTokenTypes.opSHIFT_RIGHT;
    }
    else if (PhpTokenTypes.opSHIFT_LEFT_ASGN == operationType) {
      return PhpTokenTypes.opSHIFT_LEFT;
    }
    else if (PhpTokenTypes.opBIT_AND_ASGN == operationType) {
      return PhpTokenTypes.opBIT_AND;
    }
    else if (PhpTokenTypes.opBIT_OR_ASGN == operationType) {
      return PhpTokenTypes.opBIT_OR;
    }
    else if (PhpTokenTypes.opBIT_XOR_ASGN == operationType) {
      return PhpTokenTypes.opBIT_XOR;
    }
    else if (PhpTokenTypes.opCONCAT_ASGN == operationType) {
      return PhpTokenTypes.opCONCAT;
    }
    else if (PhpTokenTypes.opEXP_ASGN == operationType) {
      return PhpTokenTypes.opEXP;
    }
    else if (PhpTokenTypes.opCOALESCE_ASGN == operationType) {
      return PhpTokenTypes.opCOALESCE;
    }
    // Any other token, and null, is returned unchanged.
    return operationType;
  }

  /**
   * A better {@link PsiElement#replace(PsiElement)}, that automatically inserts parentheses when needed when replacing an expression
   * with another.
   * <p/>
   * E.g. when replacing '$a' with '$b !== null' in '$a === null' we'll get '$b !== null === null' (see valid php expression)
   */
  public static PsiElement replace(@NotNull PsiElement elementToBeReplaced, @NotNull PsiElement elementToReplace) {
    // Returns the element now in the tree, which is the parenthesized wrapper when parentheses
    // were added.
    if (needToParenthesizeWhenReplace(elementToBeReplaced, elementToReplace)) {
      return elementToBeReplaced.replace(parenthesize(elementToReplace));
    }
    else {
      return elementToBeReplaced.replace(elementToReplace);
    }
  }

  /**
   * A better {@link PsiEquivalenceUtil#areElementsEquivalent(PsiElement, PsiElement)},
   * that compares string literals ignoring various types of quotes
   */
  public static boolean isEquivalent(@NotNull PsiElement sample, @NotNull PsiElement element) {
    // Structural equivalence is tried first; the literal-value comparison is only a fallback.
    if (PsiEquivalenceUtil.areElementsEquivalent(sample, element)) return true;
    if (sample instanceof StringLiteralExpression && element instanceof StringLiteralExpression) {
      String sampleString = PhpCodeInsightUtil.toString((StringLiteralExpression) sample);
      // A null value for the sample literal makes the pair not equivalent, even if the other value
      // is null too.
      return sampleString != null && sampleString.equals(PhpCodeInsightUtil.toString((StringLiteralExpression) element));
    }
    return false;
  }

  public static void replaceNamespaceReference(@NotNull PhpPsiElement classReference,
                                               @Nullable String newNamespaceQualifiedName,
                                               @Nullable PhpNamespaceReference namespaceReference) {
    // A reference inside a use list is delegated to replaceNamespaceReferenceForUse at the end;
    // the branches below handle ordinary references.
    PhpUseList useList = PhpUseImpl.getUseList(classReference);
    if (useList == null) {
      // A null or empty new namespace strips the existing qualifier, if there is one, and leaves
      // the bare name.
      if (StringUtil.isEmpty(newNamespaceQualifiedName)) {
        if (namespaceReference != null) {
          namespaceReference.delete();
        }
      }
      else if (PhpLangUtil.equals(newNamespaceQualifiedName, "\\")) {
        final Project project = classReference.getProject();

        final String newReferenceText = newNamespaceQualifiedName + classReference.getName();
        final PhpPsiElement newClassReference;
        // A doc-comment reference must stay a PhpDocType, so it is parsed out of a one-line doc
        // comment and not created as a code class reference.
        if (classReference instanceof PhpDocPsiElement) {
          newClassReference = PhpPsiElementFactory.createPhpPsiFromText(project, PhpDocType.class, "/*** @var " + newReferenceText + " */\n");
        }
        else {
          newClassReference = PhpPsiElementFactory.createClassReference(project, newReferenceText);
        }

        classReference.replace(newClassReference);
      }
      else {
        final Project project = classReference.getProject();
        final PhpNamespaceReference newNamespaceReference;
        // The third argument is true only for doc-comment references, so the new qualifier matches
        // its context.
        if (classReference instanceof PhpDocPsiElement) {
          newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, true);
        }
        else {
          newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, false);
        }

        if (namespaceReference != null) {
          namespaceReference.replace(newNamespaceReference);
        }
        else {
          // With no qualifier yet, the new one goes before the reference's first leaf.
          classReference.addBefore(newNamespaceReference, PsiTreeUtil.firstChild(classReference));
        }
      }
    }
    else {
      // A null namespace is passed as an empty string, and the qualifier of a group use may be
      // rewritten.
      replaceNamespaceReferenceForUse(StringUtil.notNullize(newNamespaceQualifiedName), classReference, true);
    }
  }

  /**
   * Replace scope qualified name for element with associated use statement or use list.
   */
  public static void replaceNamespaceReferenceForUse(@NotNull String newNamespaceQualifiedName, @NotNull PsiElement nsReferenceHolder,
                                                     boolean updateGlobalName) {
    // The trailing-separator form is what the checks below compare with "\" to detect the global
    // namespace, and with the group prefix.
    String newNamespaceName = PhpLangUtil.concat(newNamespaceQualifiedName, "\\");
    PhpUseList useList = PhpUseImpl.getUseList(nsReferenceHolder);
    if (useList != null) {
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      // A plain use list with no group prefix: only the holder's own qualifier is rewritten.
      if (namespaceReference == null) {
        updateSingleReference(nsReferenceHolder, newNamespaceName);
      }
      else {
        // The enclosing PhpUse, searched no further up than a Statement; it is null when the
        // holder is the group prefix itself.
        PhpUse use = (PhpUse) PhpPsiUtil.getParentByCondition(nsReferenceHolder, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
        String globalName = namespaceReference.getFullName();

        // The holder is inside a group use and the new namespace lies under the group prefix, so
        // only the part after the prefix is written; with prefix \A\ and new name \A\B\, the
        // holder gets B\.
        if (use != null && newNamespaceName.startsWith(globalName)) {
          updateSingleReference(nsReferenceHolder, newNamespaceName.substring(globalName.length()));
        }
        else if (updateGlobalName && use == null && !"\\".equals(newNamespaceName)) {
          updateSingleReference(nsReferenceHolder, newNamespaceName);
        }
        else if (use != null) {
          String localName = PhpUseImpl.getReferenceText(use);
          String className = PhpLangUtil.toShortName(use.getFQN());
          String newFullName = PhpLangUtil.concat(newNamespaceName, className);
          // Length of the part of the new full name that comes before the use's local text.
          int offset = newFullName.length() - localName.length();
          // When the new full name ends with the use's local text (e.g. local "Sub\Foo", new
          // "\X\Sub\Foo"), the group prefix is changed to the remaining head ("\X\"), keeping the
          // group intact; offset 0 would mean an empty prefix.
          if (updateGlobalName && newFullName.endsWith(localName) && offset != 0 && !"\\".equals(newNamespaceName)) {
            replaceReference(newFullName.substring(0, offset), namespaceReference);
          }
          else {
            // Otherwise this entry is moved out of the group into its own use statement with the
            // new FQN.
            PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(useList);
            if (scope != null) {
              createNewUseAndDeleteOld(use, useList, newFullName, scope);
            }
          }
        }
        else if ("\\".equals(newNamespaceName)) {
          PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(useList);
          if (scope != null) {
            for (PhpUse phpUse : useList.getDeclarations()) {
              createNewUseAndDeleteOld(phpUse, useList, PhpUseImpl.getReferenceText(phpUse), scope);
            }
          }
        }
      }
    }
  }

  private static void createNewUseAndDeleteOld(@NotNull PhpUse use,
                                               @NotNull PhpUseList useList,
                                               @NotNull String newFullName,
                                               @NotNull PhpPsiElement scope) {
    // The keyword and alias of the old entry are kept, so a function or constant import stays one.
    String keyword = PhpGroupUseElement.getKeyword(use, useList);
    PhpAliasImporter.insertUseStatementWithKeyword(keyword, PhpLangUtil.toFQN(newFullName), use.getAliasName(), scope);
    // The old entry is removed only after the new statement is in place; removing the last entry
    // deletes the whole list.
    deleteUseOrUseList(use, useList);
  }

  private static void updateSingleReference(@NotNull PsiElement nsReferenceHolder, @NotNull String newNamespaceName) {
    // An existing NS_REFERENCE child is replaced; with none, a new qualifier is inserted before
    // the identifier; if neither child exists, nothing changes.
    PsiElement reference = PhpPsiUtil.getChildOfType(nsReferenceHolder, PhpElementTypes.NS_REFERENCE);

    if (reference != null) {
      replaceReference(newNamespaceName, reference);
    }
    else {
      PsiElement identifier = PhpPsiUtil.getChildOfType(nsReferenceHolder, PhpTokenTypes.IDENTIFIER);
      if (identifier != null) {
        Project project = nsReferenceHolder.getProject();
        String name = PhpLangUtil.toName(newNamespaceName);
        nsReferenceHolder.addBefore(PhpPsiElementFactory.createNamespaceReference(project, name, false), identifier);
      }
    }
  }

  private static void replaceReference(@NotNull String newNamespaceName, @NotNull PsiElement reference) {
    String name = PhpLangUtil.toName(newNamespaceName);
    // An empty name means the global namespace, which needs no qualifier at all, so the qualifier
    // node is deleted.
    if (StringUtil.isEmpty(name)) {
      reference.delete();
    }
    else {
      reference.replace(PhpPsiElementFactory.createNamespaceReference(reference.getProject(), name, false));
    }
  }

  /**
   * A null use deletes the whole list.
   */
  public static void deleteUseOrUseList(@Nullable PhpUse use, @NotNull PhpUseList useList) {
    if (use == null) {
      useList.delete();
    }
    else {
      // When there is an earlier use, the range from just after it through this use is deleted,
      // which removes the separating comma: in `use A, B;` removing B leaves `use A;`.
      PsiElement prev = PhpPsiUtil.getPrevSiblingByCondition(use, PhpUse.INSTANCEOF);
      if (prev != null) {
        use.getParent().deleteChildRange(prev.getNextSibling(), use);
      }
      else {
        // For the first entry, the range from it up to just before the next use is deleted,
        // removing the trailing comma: `use A, B;` becomes `use B;`.
        PsiElement next = PhpPsiUtil.getNextSiblingByCondition(use, PhpUse.INSTANCEOF);
        if (next != null) {
          use.getParent().deleteChildRange(use, next.getPrevSibling());
        }
        else {
          // The sole entry takes its whole list with it, so no empty `use;` is left.
          useList.delete();
        }
      }
    }
  }

  public static void deleteUse(@NotNull PhpUse use) {
    // Does nothing when the use has no enclosing list.
    PhpUseList useList = PhpUseImpl.getUseList(use);
    if (useList != null) {
      deleteUseOrUseList(use, useList);
    }
  }

  /**
   * Wraps the single separator token in a TokenSet; null means no separator.
   */
  public static void removeStatementWithDelivery(@NotNull PsiElement element, @Nullable IElementType delivery) {
    removeStatementWithDelivery(element, delivery != null ? TokenSet.create(delivery) : null, true);
  }

  /**
   * Same as the three-argument form, with the parent deleted when element is its only child.
   */
  public static void removeStatementWithDelivery(@NotNull PsiElement element, @Nullable TokenSet delivery) {
    removeStatementWithDelivery(element, delivery, true);
  }

  public static void removeStatementWithDelivery(@NotNull PsiElement element, @Nullable TokenSet delivery,
                                                 boolean deleteParent) {
    // delivery is the set of separator tokens, such as a comma, that should go away with the
    // element.
    final PsiElement parentElement = element.getParent();
    if (parentElement == null) {
      return;
    }

    // Without a separator set, only the element itself is removed.
    if (delivery == null) {
      parentElement.deleteChildRange(element, element);
      return;
    }

    // When getChildren reports element as the parent's only child, there is no separator to
    // remove; deleteParent chooses between deleting the parent and deleting only the element.
    if (parentElement.getChildren().length == 1 && parentElement.getChildren()[0] == element) {
      if (deleteParent) {
        parentElement.delete();
      }
      else {
        element.delete();
      }

      return;
    }

    // A separator before the element is preferred: for `$a , $b` removing `$b` deletes " , $b",
    // including the whitespace before the separator.
    final PsiElement prevElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
    if (PhpPsiUtil.isOfType(prevElement, delivery)) {
      final PsiElement prevPrevElement = PhpPsiUtil.getPrevSibling(prevElement);
      parentElement
        .deleteChildRange(prevPrevElement instanceof PsiWhiteSpace ? prevPrevElement : prevElement,
                          element);
      return;
    }

    // Otherwise a separator after the element is removed along with one whitespace that follows
    // it; when neither neighbour is a separator, nothing is deleted.
    final PsiElement nextElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
    if (PhpPsiUtil.isOfType(nextElement, delivery)) {
      final PsiElement nextNextElement = PhpPsiUtil.getNextSibling(nextElement);
      parentElement.deleteChildRange(element,
                                     nextNextElement instanceof PsiWhiteSpace ? nextNextElement : nextElement);
    }
  }

  public static PsiElement insertDocMethodBeforeClass(@NotNull PhpClass clazz, PsiElement docMethod) {
    final PhpDocComment docComment = clazz.getDocComment();
    if (docComment != null) {
      final PhpDocMethod[] methods = docComment.getMethods();
      // Offsets are taken relative to the start of the comment, so they index directly into its
      // text in insertDocMethod.
      final int docOffset = docComment.getTextRange().getStartOffset();
      // With existing @method tags, the new method goes before the first tag; otherwise it goes
      // before the comment's last child.
      if (methods.length > 0) {
        final PhpDocMethod method = methods[0];
        if (method != null) {
          final PsiElement parent = method.getParent();
          final int methodOffset = parent.getTextRange().getStartOffset();
          final int offset = methodOffset - docOffset;
          // Inserting before a tag passes true, so the text that follows continues on its own
          // line.
          return insertDocMethod(docMethod, docComment, offset, true);
        }

        // A null first entry means nothing is inserted and null is returned.
        return null;
      }
      else {
        final int lastChildOffset = docComment.getLastChild().getTextRange().getStartOffset();
        final int offset = lastChildOffset - docOffset;

        return insertDocMethod(docMethod, docComment, offset, false);
      }
    }
    else {
      // With no doc comment, a new one is parsed around the method text, with a leading space.
      final PhpDocComment element = PhpPsiElementFactory.createFromText(clazz.getProject(), PhpDocComment.class,
                                                                        " /**\n" + docMethod.getText() + "\n" +
                                                                        "*/");
      if (element != null) {
        final PsiElement parent = clazz.getParent();
        parent.addBefore(element, clazz);
        // The leading space parsed before the new comment, if it came out as whitespace, is copied
        // in between the inserted comment and the class.
        final PsiElement singleLineSeparator = element.getPrevSibling();
        if (PhpPsiUtil.isOfType(singleLineSeparator, TokenType.WHITE_SPACE)) {
          parent.addBefore(singleLineSeparator, clazz);
        }
      }
      return element;
    }
  }

  private static PsiElement insertDocMethod(PsiElement docMethod, PhpDocComment docComment, int offset,
                                            boolean withAsteriks) {
    // offset must lie within the comment text; the comment is split there, the method text and a
    // newline are spliced in, optionally followed by "* " to start the line of the text that
    // follows.
    final String text = docComment.getText();
    final String firstPart = text.substring(0, offset);
    final String secondPart = text.substring(offset);

    final PsiElement newDoc = PhpPsiElementFactory
      .createFromText(
        docComment.getProject(), PhpDocComment.class,
        firstPart + docMethod.getText() + "\n" + (withAsteriks ? "* " : "") + secondPart);

    // The whole comment is reparsed and replaced; if parsing yields null, the original comment
    // stays as it was and null is returned.
    if (newDoc != null) {
      docComment.replace(newDoc);
    }
    return newDoc;
  }

  public static @NotNull PsiElement insertClassMemberWithPhpDoc(@NotNull PhpClass clazz,
                                                                @NotNull PsiElement member,
                                                                @Nullable PhpDocComment comment) {
    PsiElement inserted = insertClassMember(clazz, member);
    if (comment != null) {
      // The comment is added to the same parent directly before the inserted member, so it
      // attaches to that member.
      inserted.getParent().addBefore(comment, inserted);
    }

    return inserted;
  }

  /**
   * Inserts php class member before/after element that are calculated from class' ordering settings.
   * If nothing is found the member is added before the first class member, or at the end of the class if it has none.
   */
  public static @NotNull PsiElement insertClassMember(@NotNull PhpClass clazz, @NotNull PsiElement member) {
    // Ordering rules come from the PHP code style settings of the class's file.
    final CommonCodeStyleSettings settings = CodeStyle.getLanguageSettings(clazz.getContainingFile(), PhpLanguage.INSTANCE);
    final MemberOrderService service = ApplicationManager.getApplication().getService(MemberOrderService.class);
    final PsiElement anchor = service.getAnchor(member, settings, clazz);

    // When the ordering service finds no anchor, or returns the class itself, the fallback
    // position from getBeforeAnchorForClassMember is used.
    if (anchor == null || anchor == clazz) {
      return clazz.addBefore(member, getBeforeAnchorForClassMember(clazz));
    }
    else {
      // Inserting after the anchor's trailing plain comments keeps those comments next to the
      // anchor rather than next to the new member.
      final PsiElement lastSiblingComment = findLastRelatedComment(anchor);
      return clazz.addAfter(member, lastSiblingComment != null ? lastSiblingComment : anchor);
    }
  }

  /**
   * Searches for plain php comments following the anchor that relate to it. A PhpDoc or any other
   * non-whitespace element ends the search.
   */
  private static @Nullable PsiElement findLastRelatedComment(@NotNull PsiElement anchor) {
    // For an anchor followed by "// a", "// b" and then a method, the result is "// b"; null when
    // no plain comment comes before the next non-whitespace element.
    PsiElement lastComment = null;
    PsiElement e = anchor.getNextSibling();
    while (e != null) {
      if (e instanceof PsiWhiteSpace) {
        e = e.getNextSibling();
      }
      else if (e instanceof PsiComment && !(e instanceof PhpDocComment)) {
        lastComment = e;
        e = e.getNextSibling();
      }
      else {
        break;
      }
    }
    return lastComment;
  }

  /**
   * Returns anchor element for adding class member (ordering-naive).
   * {@link #insertClassMember(PhpClass, PsiElement)} has its own insert position calculation.
   */
  private static @Nullable PsiElement getBeforeAnchorForClassMember(@NotNull PhpClass clazz) {
    // The first field group, constant group or method after the class's first child counts as the
    // first member.
    final PsiElement firstChild = clazz.getFirstChild();
    final PsiElement firstMember = firstChild == null
                                   ? null
                                   : PhpPsiUtil.findNextSiblingOfAnyType(firstChild, PhpElementTypes.CLASS_FIELDS,
                                                                         PhpElementTypes.CLASS_CONSTANTS,
                                                                         PhpStubElementTypes.CLASS_METHOD);

    // A class without members gets the new member before its last child.
    if (firstMember == null) {
      return clazz.getLastChild();
    }

    PsiElement comment = null;

    // The first member's doc comment is used as the anchor, so the new member does not end up
    // between a doc comment and its member.
    if (firstMember instanceof PhpNamedElement) {
      comment = ((PhpNamedElement) firstMember).getDocComment();
    }
    else if (PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_CONSTANTS)) {
      // A field or constant group carries its doc comment through the first Field inside it.
      final Field field = (Field) PhpPsiUtil.getChildByCondition(firstMember, Field.INSTANCEOF);
      if (field != null) {
        comment = field.getDocComment();
      }
    }

    return comment == null ? firstMember : comment;
  }

  public static @Nullable PhpClass findClassAtCaret(@NotNull Editor editor, @NotNull PsiFile file) {
    // The PhpClass that contains the caret offset, or null.
    return PsiTreeUtil.findElementOfClassAtOffset(file, editor.getCaretModel().getOffset(), PhpClass.class, false);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static TextRange insertDocCommentBeforeAndGetTextRange(@NotNull PsiElement element, @NotNull PhpDocComment docComment) {
    final PsiElement parent = element.getParent();
    final PsiElement added = parent.addBefore(docComment, element);

    // Fully qualified names are replaced with imports in the inserted copy, not in the argument,
    // before reformatting.
    PhpDocUtil.replaceFqnsWithImports(added);
    return reformatDocComment(element.getProject(), parent, added);
  }

  public static boolean importIfNeeded(@NotNull PhpReference ref, @NotNull String fqn, @Nullable PhpPsiElement scope) {
    // Returns true when the short name can be used in scope: the class is in the same namespace,
    // already imported, or a use statement was just added.
    if (scope == null) {
      return false;
    }
    // A primitive type name in a type declaration or doc type is never imported.
    if (PhpType.isPrimitiveType(fqn) && (ref.getParent() instanceof PhpTypeDeclaration || ref instanceof PhpDocType) ) {
      return false;
    }
    // When the global-class setting prefers fully qualified names, a reference in the global
    // namespace is treated as importable only if scope is in the same namespace as fqn.
    if (PhpLangUtil.isGlobalNamespaceFQN(ref.getNamespaceName()) && isFqnPreferedForGlobalNameSpace()) {
      return PhpCodeInsightUtil.isSameNamespace(scope, fqn);
    }
    else if (PhpMoveClassUsageInfo.InternalNamespaceUsage.alreadyImported(scope, fqn)) {
      return true;
    }
    else if (!PhpCodeInsightUtil.isAutoImportEnabled(scope)) {
      return false;
    }
    else if (hasNameConflicts(ref, fqn, scope)) {
      return false;
    }
    else if (PhpCodeInsightUtil.canImport(scope, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS)) {
      PhpAliasImporter.insertUseStatement(fqn, scope);
      return true;
    }
    else {
      return false;
    }
  }

  private static boolean isFqnPreferedForGlobalNameSpace() {
    // Reads the auto-import configuration obtained from getInstance().
    final PhpAutoImportConfiguration.State state = PhpAutoImportConfiguration.getInstance().getState();
    return PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN == state.getGlobalClassBehavior();
  }

  private static boolean hasNameConflicts(@NotNull PsiElement element, @NotNull String fqn, @Nullable PhpPsiElement scope) {
    // Conflicts are only checked for a fully qualified name and an element that maps to an import
    // kind; otherwise no conflict is reported.
    if (PhpLangUtil.isFqn(fqn) && scope != null) {
      final PhpCodeInsightUtil.ImportElementType elementType = PhpCodeInsightUtil.ImportElementType.fromElement(element);
      if (elementType != null) {
        return PhpCodeInsightUtil.hasNameConflicts(scope, fqn, elementType);
      }
    }
    return false;
  }

  private static TextRange reformatDocComment(Project project, PsiElement parent, PsiElement docComment) {
    if (docComment == null) {
      return null;
    }

    final PsiFile psiFile = parent.getContainingFile();
    final PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
    final Document doc = psiFile.getFileDocument();
    // The range marker follows the comment's range through the document changes made below.
    final RangeMarker rangeMarker = doc.createRangeMarker(docComment.getTextRange());
    // PSI edits can leave the document blocked; it is unblocked and committed so the offsets and
    // findElementAt below see the current tree.
    if (docManager.isDocumentBlockedByPsi(doc)) {
      docManager.doPostponedOperationsAndUnblockDocument(doc);
      docManager.commitDocument(doc);
    }

    // The comment is found again in the committed tree by the marker's start offset.
    final PsiElement docStart = psiFile.findElementAt(rangeMarker.getStartOffset());

    // Reformatting happens only when that offset holds a doc-comment start token; otherwise the
    // range is returned unformatted.
    if (PhpPsiUtil.isOfType(docStart, PhpDocTokenTypes.DOC_COMMENT_START)) {
      final ASTNode newDocNode = docStart.getParent().getNode();
      CodeStyleManager.getInstance(project).reformatNewlyAddedElement(newDocNode.getTreeParent(), newDocNode);
    }

    // The range is read after reformatting, so it covers the reformatted comment; the marker is
    // disposed once read.
    final TextRange result = rangeMarker.getTextRange();
    rangeMarker.dispose();

    return result;
  }

  public static void setupMethodBody(@NotNull Project project) {
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    if (editor == null) return;
    ApplicationManager.getApplication().runWriteAction(() -> {
      // The document is committed first so the PSI reflects what the editor shows.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      if (file == null) return;
      final CaretModel caretModel = editor.getCaretModel();
      final Function method = PsiTreeUtil
        .findElementOfClassAtOffset(file, caretModel.getOffset() - 1, Function.class, false);
      final GroupStatement methodBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class);
      if (methodBody == null) return;
      final List<PsiElement> statements = collectStatements(methodBody);
      if (statements.isEmpty()) {
        final PsiElement openBrace = PhpPsiUtil.getChildOfType(methodBody, PhpTokenTypes.chLBRACE);
        if (openBrace == null) return;
        final int offset = openBrace.getTextRange().getEndOffset();
        // For an empty body the caret goes one past the opening brace, then the line's indent is
        // inserted; the newline is inserted without moving the caret, leaving the caret at the end
        // of an indented blank line.
        caretModel.moveToOffset(offset + 1);
        EditorModificationUtil
          .insertStringAtCaret(editor, StringUtil.notNullize(CodeStyleManager.getInstance(project).getLineIndent(file, offset)));
        EditorModificationUtil.insertStringAtCaret(editor, "\n", false, false);
      }
      else {
        // A body with statements gets them all selected, from the start of the first to the end of
        // the last, with the caret at the start.
        final int startOffset = statements.get(0).getTextRange().getStartOffset();
        final int endOffset = statements.get(statements.size() - 1).getTextRange().getEndOffset();
        caretModel.moveToOffset(startOffset);
        editor.getSelectionModel().setSelection(startOffset, endOffset);
      }
    });
  }

  private static @NotNull List<PsiElement> collectStatements(@NotNull GroupStatement bodyStatement) {
    List<PsiElement> result = new SmartList<>();
    // Whitespace siblings are skipped and the brace tokens are filtered out, so an empty `{}` body
    // yields an empty list.
    for (PsiElement s = bodyStatement.getFirstChild(); s != null; s = PhpPsiUtil.getNextSiblingIgnoreWhitespace(s, true)) {
      if (!PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
        result.add(s);
      }
    }
    return result;
  }
}
