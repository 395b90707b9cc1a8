/*
 * Performs the document edit for every HTML control-structure surrounder; a subclass supplies only
 * a template. surroundElements replaces the text from the first element's start to the last
 * element's end with the template, with the original text put in place of #BODY#. It then commits
 * the document and reformats the inserted range. It returns the caret spot marked by $caret, or
 * the reformatted range if there is none. createSurrounder builds such subclasses from a
 * description and a template text.
 */
package com.jetbrains.php.surroundWith.inHtml;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInHtmlSurrounderBase implements Surrounder {
  /**
   * The length arithmetic in surroundElements subtracts each placeholder once, so it assumes a
   * template holds at most one of each.
   */
  protected static final String PLACEHOLDER = "#BODY#";
  protected static final String CARET_PLACEHOLDER = "$caret";

  @Override
  public boolean isApplicable(PsiElement@NotNull [] elements) {
    for (PsiElement e : elements) {
      // Any invalid element, any element outside an XML file, or any outer-language element
      // disables the surrounder; an empty array passes.
      if (!e.isValid() || !(e.getContainingFile() instanceof XmlFile) || e instanceof OuterLanguageElement) {
        return false;
      }
    }
    return true;
  }

  @Override
  @Nullable
  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, PsiElement@NotNull [] elements) {
    if (elements.length > 0) {
      PsiElement firstElement = elements[0];
      PsiElement lastElement = elements[elements.length - 1];
      String template = getTemplate();
      // Unless both ends are whole tags, the template is put on one line. A newline is added
      // before it when it follows a tag's closing '>' and after it when a closing '</' comes next.
      if (!(firstElement instanceof XmlTag) || !(lastElement instanceof XmlTag)) {
        template = template.replace("\n", "");
        PsiElement prev = firstElement.getPrevSibling();
        if (PhpPsiUtil.isOfType(prev, XmlTokenType.XML_TAG_END)) {
          template = "\n" + template;
        }
        PsiElement next = lastElement.getNextSibling();
        if (PhpPsiUtil.isOfType(next, XmlTokenType.XML_END_TAG_START)) {
          template += "\n";
        }
      }

      int rangeStart = firstElement.getTextRange().getStartOffset();
      int rangeEnd = lastElement.getTextRange().getEndOffset();
      TextRange result = new TextRange(rangeStart, rangeEnd);

      // Counts the characters the template adds around the body; for example, 40 characters plus
      // #BODY# gives 40.
      int templateLength = template.length() - PLACEHOLDER.length();
      CharSequence original = editor.getDocument().getCharsSequence().subSequence(rangeStart, rangeEnd);
      template = template.replace(PLACEHOLDER, original);
      RangeMarker caretMarker = null;
      // The offset is taken after the body has been substituted, so it is an index into the final
      // inserted text.
      int caretOffset = template.indexOf(CARET_PLACEHOLDER);
      if (caretOffset >= 0) {
        templateLength -= CARET_PLACEHOLDER.length();
        template = template.replace(CARET_PLACEHOLDER, "");
      }
      editor.getDocument().replaceString(rangeStart, rangeEnd, template);
      if (caretOffset >= 0) {
        // The marker runs from the insertion start to the caret spot, so its end tracks that spot
        // through reformatting.
        caretMarker = editor.getDocument().createRangeMarker(rangeStart, rangeStart + caretOffset);
      }
      // grown extends only the end; for example, a selection at 100..110 with 40 added characters
      // becomes 100..150.
      result = result.grown(templateLength);
      RangeMarker marker = editor.getDocument().createRangeMarker(result.getStartOffset(), result.getEndOffset());
      
      // The commit makes the PSI match the edited text before the formatter reads it, and the
      // marker keeps the range correct as formatting changes its length.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      if (file != null) {
        CodeStyleManager.getInstance(project).reformatText(file, marker.getStartOffset(), marker.getEndOffset());
      }
      result = marker.getTextRange();
      marker.dispose();

      // An empty range at the caret spot takes priority over the wrapped range.
      if (caretMarker != null) {
        TextRange caretRange = new TextRange(caretMarker.getEndOffset(), caretMarker.getEndOffset());
        caretMarker.dispose();
        return caretRange;
      }
      return result;
    }
    return null;
  }

  protected abstract String getTemplate();

  /**
   * The description becomes the surrounder's displayed name; the template text must contain #BODY#
   * and may contain $caret.
   */
  protected static Surrounder createSurrounder(@NlsSafe @NotNull String templateDescription, @NotNull String templateText) {
    return new PhpInHtmlSurrounderBase() {
      @Override
      protected String getTemplate() {
        return templateText;
      }

      @Override
      public String getTemplateDescription() {
        return templateDescription;
      }
    };
  }
}
