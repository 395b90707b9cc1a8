// Stand-in for the platform's IntroduceTargetChooser: lets the user pick one of several candidates (a plain Swing
// choice; a single candidate is taken without asking).
package com.intellij.refactoring;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.introduce.IntroduceTarget;

import javax.swing.JOptionPane;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Chooses through a modal Swing input dialog of numbered entries, the first preselected, instead
 * of the platform's popup; cancelling runs no callback.
 */
public final class IntroduceTargetChooser {
  private IntroduceTargetChooser() {
  }

  public static <T extends PsiElement> void showChooser(Editor editor, List<T> expressions, Pass<? super T> callback,
                                                        Function<? super T, String> renderer) {
    showChooser(editor, expressions, callback, renderer, "Expressions");
  }

  public static <T extends PsiElement> void showChooser(Editor editor, List<T> expressions, Pass<? super T> callback,
                                                        Function<? super T, String> renderer, String title) {
    choose(editor, expressions, callback, renderer, title);
  }

  /**
   * Ignores selection, which the platform uses as the initially selected target.
   */
  public static <T extends IntroduceTarget> void showIntroduceTargetChooser(Editor editor, List<T> targets, Consumer<? super T> callback,
                                                                          String title, int selection) {
    choose(editor, targets, callback, IntroduceTarget::render, title);
  }

  private static <T> void choose(Editor editor, List<T> candidates, Consumer<? super T> callback, Function<? super T, String> renderer, String title) {
    if (candidates.isEmpty()) return;
    if (candidates.size() == 1) {
      callback.accept(candidates.get(0));
      return;
    }
    String[] texts = new String[candidates.size()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = (i + 1) + ". " + renderer.apply(candidates.get(i));
    }
    Object chosen = JOptionPane.showInputDialog(editor.getComponent(), title, title, JOptionPane.QUESTION_MESSAGE, null, texts, texts[0]);
    for (int i = 0; i < texts.length; i++) {
      if (texts[i].equals(chosen)) callback.accept(candidates.get(i));
    }
  }
}
