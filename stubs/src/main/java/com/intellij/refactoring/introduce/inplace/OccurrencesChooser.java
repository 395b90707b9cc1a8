// Stand-in for the platform's OccurrencesChooser: asks which occurrences an introduce refactoring replaces (a plain
// Swing choice; a single choice is taken without asking, and on a headless machine, where no one can be asked, the
// first: this occurrence only).
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import javax.swing.JOptionPane;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class OccurrencesChooser<T> {
  public interface BaseReplaceChoice {
    boolean isAll();

    String formatDescription(int occurrencesCount);
  }

  public enum ReplaceChoice implements BaseReplaceChoice {
    NO("Replace this occurrence only"), NO_WRITE("Replace all occurrences but write"), ALL("Replace all {0} occurrences");

    private final String myDescription;

    ReplaceChoice(String description) {
      myDescription = description;
    }

    @Override
    public boolean isAll() {
      return this == ALL;
    }

    @Override
    public String formatDescription(int occurrencesCount) {
      return myDescription.replace("{0}", String.valueOf(occurrencesCount));
    }
  }

  private final Editor myEditor;

  private OccurrencesChooser(Editor editor) {
    myEditor = editor;
  }

  public static OccurrencesChooser<PsiElement> simpleChooser(Editor editor) {
    return new OccurrencesChooser<>(editor);
  }

  public <C extends BaseReplaceChoice> void showChooser(Map<C, List<T>> occurrencesMap, String title, Consumer<? super C> callback) {
    List<C> choices = new ArrayList<>(occurrencesMap.keySet());
    if (choices.size() == 1 || java.awt.GraphicsEnvironment.isHeadless()) {
      callback.accept(choices.get(0));
      return;
    }
    String[] descriptions = new String[choices.size()];
    for (int i = 0; i < descriptions.length; i++) {
      descriptions[i] = choices.get(i).formatDescription(occurrencesMap.get(choices.get(i)).size());
    }
    // This modal Swing input dialog stands where the platform shows a popup list beside the editor
    // that highlights the hovered choice's occurrences; cancelling calls the callback with
    // nothing.
    Object chosen = JOptionPane.showInputDialog(myEditor.getComponent(), title, title, JOptionPane.QUESTION_MESSAGE, null, descriptions, descriptions[0]);
    for (int i = 0; i < descriptions.length; i++) {
      if (descriptions[i].equals(chosen)) callback.accept(choices.get(i));
    }
  }
}
