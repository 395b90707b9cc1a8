/*
 * Highlights a break or continue statement together with the start of the loop it leaves. The
 * factory passes in exactly one statement, which is reported as the only target. Selection passes
 * it through unchanged, with no choice for the user. computeUsages then finds the enclosing loop
 * from the value getArgument derives and records both ranges.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.navigation.PhpGotoBreakContinueHandler;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpHighlightGotoBreakContinueUsagesHandler extends HighlightUsagesHandlerBase<StatementWithArgument> {
  /**
   * Always the statement resolved by the factory, so the target list never holds more than one
   * element.
   */
  private final StatementWithArgument myTarget;

  protected PhpHighlightGotoBreakContinueUsagesHandler(@NotNull Editor editor, @NotNull PsiFile file, StatementWithArgument target) {
    super(editor, file);
    myTarget = target;
  }

  @Override
  public @NotNull List<StatementWithArgument> getTargets() {
    return Collections.singletonList(myTarget);
  }

  @Override
  protected void selectTargets(@NotNull List<? extends StatementWithArgument> targets,
                               @NotNull Consumer<? super List<? extends StatementWithArgument>> selectionConsumer) {
    // With a single target there is nothing to choose, so the list is accepted as is.
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(@NotNull List<? extends StatementWithArgument> targets) {
    // The list may in principle be empty, so only its first element is used, and null is guarded
    // against.
    StatementWithArgument target = ContainerUtil.getFirstItem(targets);
    if (target != null) {
      Statement statement = PhpPsiUtil.getLoopStatement(target, PhpGotoBreakContinueHandler.Companion.getArgument(target));
      // If no matching loop is found, nothing is added and nothing gets highlighted.
      if (statement != null) {
        myReadUsages.add(target.getTextRange());
        // Only the loop's first child is marked, not the whole loop, so the highlight stays on its
        // opening rather than spanning the body.
        myReadUsages.add(statement.getFirstChild().getTextRange());
      }
    }
  }
}
