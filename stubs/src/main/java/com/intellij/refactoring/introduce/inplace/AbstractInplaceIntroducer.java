// Stand-in for the platform's AbstractInplaceIntroducer: introduces a variable, field or constant in place: it creates
// the declaration under a suggested name (createFieldToStartTemplateOn), lets the name be edited in place, and when that
// ends runs the introduction (performIntroduce) and saves the settings.
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import javax.swing.JComponent;
import java.util.Arrays;
import java.util.LinkedHashSet;

public abstract class AbstractInplaceIntroducer<V extends PsiNamedElement, E extends PsiElement> extends InplaceVariableIntroducer<E> {
  protected V myLocalVariable;
  protected RangeMarker myExprMarker;
  protected final FileType myLanguageFileType;

  protected AbstractInplaceIntroducer(Project project, Editor editor, E expr, V localVariable, E[] occurrences, String title, FileType languageFileType) {
    super(null, editor, project, title, occurrences, expr);
    myLocalVariable = localVariable;
    myLanguageFileType = languageFileType;
    if (expr != null) myExprMarker = editor.getDocument().createRangeMarker(expr.getTextRange());
  }

  protected abstract V getVariable();

  protected abstract String[] suggestNames(boolean replaceAll, V variable);

  /** Writes the declaration under the first name and returns it; null: nothing to introduce. */
  protected abstract V createFieldToStartTemplateOn(boolean replaceAll, String[] names);

  protected abstract void performIntroduce();

  protected abstract void saveSettings(V variable);

  protected abstract PsiElement restoreExpression(PsiFile containingFile, V variable, RangeMarker marker, String exprText);

  protected abstract JComponent getComponent();

  public abstract boolean isReplaceAllOccurrences();

  public abstract void setReplaceAllOccurrences(boolean allOccurrences);

  protected abstract String getActionName();

  protected void restoreState(V variable) {
  }

  /** Where the caret goes while the name is edited. */
  protected int getCaretOffset() {
    return myExprMarker != null ? myExprMarker.getStartOffset() : myEditor.getCaretModel().getOffset();
  }

  /**
   * Unlike the platform, which on a start also tracks the occurrences and the document's edits
   * and, when the rename does not start, finishes the introducer, this stub only returns the
   * result.
   */
  public boolean startInplaceIntroduceTemplate() {
    boolean replaceAll = isReplaceAllOccurrences();
    Ref<Boolean> started = new Ref<>(false);
    CommandProcessor.getInstance().executeCommand(myProject, () -> {
      String[] names = suggestNames(replaceAll, myLocalVariable);
      V variable = createFieldToStartTemplateOn(replaceAll, names);
      if (variable == null) return;
      myEditor.getCaretModel().moveToOffset(getCaretOffset());
      myEditor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
      LinkedHashSet<String> nameSuggestions = new LinkedHashSet<>();
      nameSuggestions.add(variable.getName());
      nameSuggestions.addAll(Arrays.asList(names));
      setElementToRename(variable);
      started.set(performInplaceRefactoring(nameSuggestions));
    }, getCommandName(), getCommandName());
    return started.get();
  }

  /**
   * The platform first checks that the elements are still valid and runs performIntroduce in a
   * command of its own; this stub calls it directly.
   */
  @Override
  protected boolean performRefactoring() {
    performIntroduce();
    V variable = getVariable();
    if (variable != null) saveSettings(variable);
    return false;
  }
}
