// Stand-in for the platform's CreateFileFromTemplateDialog (its builder): asks for a new file's name and, when
// there are several, its kind (each kind names the template the file is made from), then lets a creator make it.
// The stand-in asks with plain option panes: the name first, then the kind.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.util.ArrayList;
import java.util.List;

public final class CreateFileFromTemplateDialog {
  private CreateFileFromTemplateDialog() {
  }

  public static Builder createDialog(Project project) {
    return new SwingBuilder(project);
  }

  public interface Builder {
    Builder setTitle(String title);

    Builder addKind(String kind, Icon icon, String templateName);

    /** Asks the user, then makes the file with the creator; null when cancelled or nothing is made. */
    <T extends PsiElement> T show(String errorTitle, String selectedTemplateName, FileCreator<T> creator);
  }

  public interface FileCreator<T> {
    T createFile(String name, String templateName);

    String getActionName(String name, String templateName);

    default boolean startInWriteAction() {
      return true;
    }
  }

  private static final class SwingBuilder implements Builder {
    private final Project myProject;
    private final List<String> myKinds = new ArrayList<>();
    private final List<String> myTemplates = new ArrayList<>();
    private String myTitle;

    SwingBuilder(Project project) {
      myProject = project;
    }

    @Override
    public Builder setTitle(String title) {
      myTitle = title;
      return this;
    }

    @Override
    public Builder addKind(String kind, Icon icon, String templateName) {
      myKinds.add(kind);
      myTemplates.add(templateName);
      return this;
    }

    @Override
    public <T extends PsiElement> T show(String errorTitle, String selectedTemplateName, FileCreator<T> creator) {
      if (myTemplates.isEmpty()) return null;
      String name = Messages.showInputDialog(myProject, "Name:", myTitle, null);
      if (name == null || name.isBlank()) return null;
      int index = Math.max(0, myTemplates.indexOf(selectedTemplateName));
      if (myKinds.size() > 1) {
        Object kind = JOptionPane.showInputDialog(null, "Kind:", myTitle, JOptionPane.QUESTION_MESSAGE, null,
                                                  myKinds.toArray(), myKinds.get(index));
        if (kind == null) return null;
        index = myKinds.indexOf(kind);
      }
      try {
        // Here the creator is called directly; the platform's builder runs it as an undoable
        // command named by getActionName.
        return creator.createFile(name.trim(), myTemplates.get(index));
      }
      catch (RuntimeException e) {
        Messages.showErrorDialog(String.valueOf(e.getMessage()), errorTitle);
        return null;
      }
    }
  }
}
