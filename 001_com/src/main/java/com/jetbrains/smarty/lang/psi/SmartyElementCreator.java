package com.jetbrains.smarty.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.Nullable;

/**
 * Makes Smarty elements from text, parsed in a template of their own.
 */
public final class SmartyElementCreator {
  private final Project myProject;

  public SmartyElementCreator(Project project) {
    myProject = project;
  }

  /**
   * The string literal (the text between the quotes) of the text, or null where the text does not parse as one
   * literal, e.g. where it holds a quote.
   */
  @Nullable
  public PsiElement createStringLiteral(String text) {
    // The text becomes the file attribute of an include tag in a file of its own, e.g. foo.tpl is
    // parsed as {include file="foo.tpl"}.
    PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText("dummy.tpl", SmartyFileType.INSTANCE, "{include file=\"" + text + "\"}");
    SmartyAttribute attribute = PsiTreeUtil.findChildOfType(file, SmartyAttribute.class);
    PsiElement value = attribute == null ? null : attribute.getValue();
    // No attribute or value means the text broke the tag.
    if (value == null) return null;
    for (PsiElement child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, SmartyTokenTypes.STRING_LITERAL)) {
        // Only the first string-literal child is looked at. If its text is not the whole input,
        // the input was cut short, and there is no result.
        return child.getText().equals(text) ? child : null;
      }
    }
    return null;
  }
}
