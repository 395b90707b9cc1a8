/*
 * Reports `@covers` tags on PHPUnit test methods whose value looks like a bare function name
 * rather than a `::`-prefixed member of the covered class. For each test class it reads whether
 * the class doc has `@coversDefaultClass` once, then checks every own test method's `@covers` tags
 * against the PHP index. A value is reported when it has no namespace reference, no DOC_STATIC
 * token, and no class of that name in the test class's namespace. The quick fix rebuilds the whole
 * tag from text with `::` in front of the value and swaps it in for the old tag.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpUnitCoversFunctionWithoutScopeResolutionOperatorInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // The index and the `@coversDefaultClass` flag are computed once per class and shared by
        // all its methods.
        if (PhpUnitUtil.isTestClass(clazz)) {
          PhpIndex index = PhpIndex.getInstance(clazz.getProject());
          boolean coveredClassTagExists = coveredClassTagExists(clazz);
          for (Method method : clazz.getOwnMethods()) {
            checkMethodCoversDocStaticUsage(method, clazz, index, coveredClassTagExists);
          }
        }
      }

      private void checkMethodCoversDocStaticUsage(@NotNull Method method, @NotNull PhpClass testClass, @NotNull PhpIndex index, boolean coveredClassTagExists) {
        PhpDocComment docComment = method.getDocComment();
        // A method without a doc comment gets an empty tag array, so nothing below runs for it.
        PhpDocTag[] tags = docComment != null ? docComment.getTagElementsByName("@covers") : PhpDocTag.EMPTY_ARRAY;
        if (tags.length > 0 && PhpUnitUtil.isTestMethod(testClass, method)) {
          String testClassNamespaceName = testClass.getNamespaceName();
          for (PhpDocTag tag : tags) {
            PhpPsiElement firstChild = tag.getFirstPsiChild();
            // Null when the tag has no value element, which skips the tag.
            PsiElement identifier = firstChild != null ? firstChild.getFirstChild() : null;
            // Example: in namespace App, `@covers foo` is reported only if no class `App\foo` is
            // indexed; a value already holding a DOC_STATIC token is skipped.
            if (identifier != null
                && !PhpPsiUtil.isOfType(identifier, PhpElementTypes.NS_REFERENCE)
                && PhpPsiUtil.getChildOfType(firstChild, PhpDocTokenTypes.DOC_STATIC) == null
                && index.getClassesByFQN(PhpLangUtil.concat(testClassNamespaceName, identifier.getText())).isEmpty()) {
              // The problem sits on the value element, and the fix climbs from it to the covers
              // tag. The message says "method" when `@coversDefaultClass` is present, otherwise
              // "function".
              holder.registerProblem(firstChild,
                                     PhpBundle.message("inspection.phpunit.covers.function.without.scope.resolution.operator",
                                                       coveredClassTagExists ? PhpBundle.message("method1") : PhpBundle.message("function")),
                                     PhpAppendDocStaticFix.INSTANCE);
            }
          }
        }
      }
    };
  }

  /**
   * False when the class has no doc comment.
   */
  private static boolean coveredClassTagExists(@NotNull PhpClass clazz) {
    PhpDocComment docComment = clazz.getDocComment();
    return docComment != null && PhpDocUtil.hasDocTagWithName(docComment, "@coversDefaultClass");
  }

  private static class PhpAppendDocStaticFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so one instance serves every reported problem.
     */
    private static final PhpAppendDocStaticFix INSTANCE = new PhpAppendDocStaticFix();

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("php.append.doc.static.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // With strict set to false, the reported element itself also qualifies as the tag.
      PhpDocCoversTag coversTag = PhpPsiUtil.getParentOfClass(element, false, PhpDocCoversTag.class);
      if (coversTag != null) {
        PsiElement firstChild = coversTag.getFirstPsiChild();
        // If the tag has no value or the factory yields null, the document is left unchanged.
        PhpDocCoversTag newTag = firstChild != null
                            ? PhpPsiElementFactory.createFromText(project, PhpDocCoversTag.class, createDocCoversTagWithStaticText(firstChild))
                            : null;
        if (newTag != null) {
          coversTag.replace(newTag);
        }
      }
    }

    private static @NotNull String createDocCoversTagWithStaticText(@NotNull PsiElement elementForStaticPrepend) {
      StringBuilder docTagContent = new StringBuilder();
      docTagContent.append("/** @covers ");
      docTagContent.append(prependWithDocStatic(elementForStaticPrepend.getText()));
      // Every sibling after the value is copied verbatim, so text following the value survives the
      // replacement.
      PsiElement sibling = elementForStaticPrepend.getNextSibling();
      while (sibling != null) {
        docTagContent.append(sibling.getText());
        sibling = sibling.getNextSibling();
      }
      docTagContent.append("  */\n");
      return docTagContent.toString();
    }

    private static @NotNull String prependWithDocStatic(@NotNull String textForPrepend) {
      // Example: `::foo` stays as is, `:foo` becomes `::foo`, and `foo` becomes `::foo`.
      if (StringUtil.startsWith(textForPrepend, "::")) return textForPrepend;
      if (StringUtil.startsWith(textForPrepend, ":")) return ":" + textForPrepend;
      return "::" + textForPrepend;
    }
  }
}
