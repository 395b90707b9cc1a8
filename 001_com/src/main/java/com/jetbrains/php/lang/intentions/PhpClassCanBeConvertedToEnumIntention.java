/*
 * Converts a PHP class that holds only public constants into a backed enum whose cases come from
 * those constants. isAvailable checks language support and the class shape: no trait uses, no own
 * methods, no parent, no subclasses, not already an enum or trait. It also requires every own
 * field to be a public constant, no duplicated values, and a non-null backed type. invoke
 * re-checks the class at run time and refuses if any reference sits inside a `new` expression.
 * Otherwise it swaps the keyword inside a write action, then runs PhpMoveMemberProcessor on the
 * same class with its constants. The preview builds the enum text from the constants instead of
 * editing the tree.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.TokenSet;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberDialog;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class PhpClassCanBeConvertedToEnumIntention extends BaseElementAtCaretIntentionAction {
  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.php.replace.class.with.enum");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    // Enums need language-level support, so nothing else is checked when it is missing.
    if (!PhpLanguageFeature.ENUM_CLASSES.isSupported(project)) {
      return false;
    }

    // Null when the caret is not inside a class before the file boundary is reached.
    final PhpClass clazz = getPhpClass(element);
    if (clazz == null) {
      return false;
    }
    if (clazz.hasTraitUses()) {
      return false;
    }
    if (!canBeReplacedWithEnum(clazz)) {
      return false;
    }

    // Any private, protected or non-constant field blocks the action, since it could not become an
    // enum case.
    final Collection<PhpClassMember> classMembers = Arrays.asList(clazz.getOwnFields());
    // PHP rejects two enum cases with the same backing value, so duplicated constant values also
    // rule the class out.
    if (ContainerUtil.exists(classMembers,
                             member -> !PhpMoveMemberDialog.isConstant(member) || !member.getModifier().isPublic()) ||
        PhpMoveMemberDialog.containsDuplicatedValues(classMembers)) {
      return false;
    }

    final PhpType backedType = PhpMoveMemberDialog.getBackedType(classMembers);

    return backedType != null;
  }

  @Nullable
  public PhpClass getPhpClass(PsiElement element) {
    // Walks up from the caret element until a class matches, stopping at the file.
    return (PhpClass)PhpPsiUtil.getParentByCondition(element, false, PhpClass.INSTANCEOF, PhpFile.INSTANCEOF);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpClass clazz = getPhpClass(element);
    if (!CommonRefactoringUtil.checkReadOnlyStatus(clazz)) {
      return;
    }

    // The `new` usage search runs only on invocation, so the action can be listed and still end
    // with an error hint instead of a change.
    @NlsContexts.DialogMessage String error = getError(clazz);
    if (error != null) {
      CommonRefactoringUtil.showErrorHint(project, editor, error,
                                          PhpBundle.message("intention.php.replace.class.with.enum.title"), null);
      return;
    }

    final Collection<PhpClassMember> classMembers = Arrays.asList(clazz.getOwnFields());
    // Computed before the write action, while the class still has its original keyword and
    // constants.
    final PhpType backedType = PhpMoveMemberDialog.getBackedType(classMembers);

    // Only the keyword swap runs in a write action, because startInWriteAction returns false.
    WriteAction.run(() -> changeClassTemplateToEnum(clazz, project, backedType));

    // Runs after the keyword swap, with the same class as both source and target and the constants
    // collected above.
    PhpMoveMemberProcessor processor = new PhpMoveMemberProcessor(project, clazz, clazz, classMembers, true, false);
    processor.run();
  }

  /**
   * Checks if class can be replaced with Enum
   * @param clazz Class to check
   * @return Error. {@code null} if there is no error.
   */
  @NlsContexts.DialogMessage
  public static String getError(PhpClass clazz) {
    if (hasNewExpressionsUsages(clazz)) {
      return PhpBundle.message("intention.php.replace.class.with.enum.error.message");
    }

    return null;
  }

  /**
   * Checks if there is `new` expression that uses the class for object allocation
   * @param phpClass Class to check
   * @return true if there is `new` expression that uses the class
   */
  public static boolean hasNewExpressionsUsages(PhpClass phpClass) {
    // Any reference whose direct parent is a NewExpression ends the search with true, since an
    // enum cannot be instantiated.
    final Collection<PsiReference> references = ReferencesSearch.search(phpClass).findAll();
    for (PsiReference psiReference : references) {
      final NewExpression newExpression = ObjectUtils.tryCast(psiReference.getElement().getParent(), NewExpression.class);
      if (newExpression != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks that given class can be replaced with enum (does not contain methods and a super clazz)
   * @param clazz Class to check
   * @return true if the class can be replaced with Enum
   */
  public static boolean canBeReplacedWithEnum(PhpClass clazz) {
    // PHP enums cannot extend a class or be extended, so classes with a parent or any subclass are
    // excluded.
    return !clazz.isEnum() && !clazz.isTrait()
           && clazz.getOwnMethods().length == 0 && clazz.getSuperClass() == null
           && !PhpClassHierarchyUtils.subclassExists(clazz);
  }

  @Override
  public boolean startInWriteAction() {
    // Lets invoke show an error hint and run the move processor itself, wrapping only the tree
    // edit in a write action.
    return false;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    final PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
    final PhpClass clazz = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
    if (clazz == null) return IntentionPreviewInfo.EMPTY;
    final Collection<PhpClassMember> classMembers = Arrays.asList(clazz.getOwnFields());
    final PhpType backedType = PhpMoveMemberDialog.getBackedType(classMembers);
    if (backedType == null) return IntentionPreviewInfo.EMPTY;
    // Produces text such as "enum Suit : T {\n\tcase A = 'a';\n}", where T is the backed type's
    // string form; it is diffed against the class text and the file is not changed.
    final String fileText = String.format("enum %s %s {\n%s}", clazz.getName(), ": " + backedType, getCasesText(classMembers));

    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, clazz.getText(), fileText);
  }

  private static String getCasesText(Collection<PhpClassMember> constants) {
    final StringBuilder builder = new StringBuilder();
    for (PhpClassMember constant : constants) {
      // Only ClassConstImpl members with a default value become cases; others are skipped
      // silently.
      if (constant instanceof Field) {
        final ClassConstImpl classConst = ObjectUtils.tryCast(constant, ClassConstImpl.class);
        if (classConst != null && classConst.getDefaultValue() != null) {
          final String caseText = "\tcase " + classConst.getName() + " = " + classConst.getDefaultValue().getText() + ";";
          builder.append(caseText).append("\n");
        }
      }
    }
    return builder.toString();
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  private static void changeClassTemplateToEnum(@NotNull PhpClass clazz, @NotNull Project project, PhpType backedType) {
    // Finds the direct `class` or `interface` keyword; if neither is present the class is left
    // unchanged.
    final ASTNode node = clazz.getNode()
      .findChildByType(TokenSet.create(PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE));
    if (node == null) {
      return;
    }

    // The template text is parsed only to obtain an `enum` keyword token.
    final PsiElement enumTemplate = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwENUM, "enum a {}");
    node.getPsi().replace(enumTemplate);
    // Inserted after the keyword replacement, so the backed type goes onto the enum declaration.
    PhpAnnotatorVisitor.PhpAddEnumBackedTypeQuickFix.insertBackedType(project, clazz, backedType);

    removeModifier(clazz);
  }

  /**
   * Does nothing unless the element is a writable PhpClass.
   */
  public static void removeModifier(@NotNull PsiElement startElement) {
    final PhpClass phpClass = ObjectUtils.tryCast(startElement, PhpClass.class);
    if (phpClass == null) {
      return;
    }

    if (!CommonRefactoringUtil.checkReadOnlyStatus(phpClass)) {
      return;
    }

    // Both modifiers are looked up before either is deleted; only the first `final` or `abstract`
    // child is removed.
    final ASTNode finalNode = phpClass.getNode().findChildByType(TokenSet.create(PhpTokenTypes.kwFINAL, PhpTokenTypes.kwABSTRACT));
    final PsiElement readonlyKeyWord = FieldImpl.getReadonlyKeyword(phpClass);
    if (finalNode != null) {
      finalNode.getPsi().delete();
    }
    if (readonlyKeyWord != null) {
      readonlyKeyWord.delete();
    }
  }
}
