// Stand-in for the platform's PsiTodoSearchHelper: finds the TODO and FIXME items (the platform's default patterns,
// a whole word in any case, up to the end of its line) in the comments of a file.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PsiTodoSearchHelper {
  private static final Pattern TODO_PATTERN = Pattern.compile("\\b(todo|fixme)\\b[^\\r\\n]*", Pattern.CASE_INSENSITIVE);

  public static PsiTodoSearchHelper getInstance(Project project) {
    return new PsiTodoSearchHelper();
  }

  /** The items of the file's comments, in the order they stand. */
  public TodoItem[] findTodoItemsLight(PsiFile file) {
    List<TodoItem> items = new ArrayList<>();
    for (PsiComment comment : PsiTreeUtil.findChildrenOfType(file, PsiComment.class)) {
      int start = comment.getTextRange().getStartOffset();
      Matcher matcher = TODO_PATTERN.matcher(comment.getText());
      while (matcher.find()) {
        TextRange range = new TextRange(start + matcher.start(), start + matcher.end());
        items.add(new TodoItem() {
          @Override
          public PsiFile getFile() {
            return file;
          }

          @Override
          public TextRange getTextRange() {
            return range;
          }
        });
      }
    }
    return items.toArray(new TodoItem[0]);
  }
}
