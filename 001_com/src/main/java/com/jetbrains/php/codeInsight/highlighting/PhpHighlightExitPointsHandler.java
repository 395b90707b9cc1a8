/*
 * Highlights every exit point of the function that encloses a clicked return, throw or yield.
 * computeUsages first checks that the clicked element's parent is a return, throw or yield, then
 * finds the enclosing Function and walks its children. Throws are marked as write usages, and
 * returns and yields as read usages. Nested classes, methods and functions are skipped, so their
 * exit points are not attributed to the outer function.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightExitPointsHandler extends HighlightUsagesHandlerBase<PsiElement> {
  private final PsiElement myTarget;

  public PhpHighlightExitPointsHandler(Editor editor, PsiFile file, PsiElement target) {
    super(editor, file);
    myTarget = target;
  }

  @Override
  public @NotNull List<PsiElement> getTargets() {
    return Collections.singletonList(myTarget);
  }

  @Override
  protected void selectTargets(@NotNull List<? extends PsiElement> targets, @NotNull Consumer<? super List<? extends PsiElement>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(@NotNull List<? extends PsiElement> targets) {
    final PsiElement parent = myTarget.getParent();
    // The keyword alone is not enough: its parent must be one of these constructs, otherwise
    // nothing is highlighted.
    if (parent instanceof PhpReturn || parent instanceof PhpThrowExpression || parent instanceof PhpYield) {
      final Function f = PhpPsiUtil.getParentOfClass(myTarget, Function.class);
      // Code outside any function has no enclosing Function, so nothing is highlighted there.
      if (f == null) {
        return;
      }

      // acceptChildren visits the body rather than the Function itself, so the empty
      // visitPhpFunction below does not stop the walk at the outer function.
      f.acceptChildren(new PhpRecursiveElementVisitor() {
        // This empty override, like the two after it, stops recursion into nested declarations,
        // whose exit points belong to them.
        @Override
        public void visitPhpClass(PhpClass clazz) {

        }

        @Override
        public void visitPhpMethod(Method method) {

        }

        @Override
        public void visitPhpFunction(Function function) {

        }

        @Override
        public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
          // A throw used as a statement is highlighted together with its whole enclosing
          // statement. A throw used inside an expression, as in $x ?? throw new E(), covers only
          // the throw expression.
          if (throwExpression.getParent() instanceof Statement) {
            myWriteUsages.add(throwExpression.getParent().getTextRange());
          } else {
            myWriteUsages.add(throwExpression.getTextRange());
          }
        }

        @Override
        public void visitPhpReturn(final PhpReturn returnStatement) {
          // Returns and yields are read usages while throws are write usages, which lets the
          // editor color them differently.
          myReadUsages.add(returnStatement.getTextRange());
        }

        @Override
        public void visitPhpYield(final PhpYield element) {
          myReadUsages.add(element.getTextRange());
        }
      });

    }
  }

  @Override
  public @Nullable String getFeatureId() {
    return "codeassists.highlight.return";
  }
}
