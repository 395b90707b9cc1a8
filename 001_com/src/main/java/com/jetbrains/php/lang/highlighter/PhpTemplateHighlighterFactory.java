/*
 * Tints the template-language code inside a template file with a background color, so it stands
 * out from the surrounding markup. The factory builds a pass only when the file's language is a
 * template language that has a background key registered. That pass gets only the background color
 * of the key as the scheme defines it. The pass walks the HTML tree of the same file and records
 * one highlight for each outer-language element. It pushes the whole set to the editor over the
 * full document while collecting, which leaves its apply step empty.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.tree.OuterLanguageElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpEditorOptions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTemplateHighlighterFactory implements TextEditorHighlightingPassFactory, TextEditorHighlightingPassFactoryRegistrar, DumbAware {

  @Override
  public @Nullable TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile psiFile, @NotNull Editor editor) {
    // Only template-language files get a pass; any other file, or a template language without a
    // registered key, returns null and no pass runs.
    if (psiFile.getLanguage() instanceof TemplateLanguage) {
      TextAttributesKey backgroundColor = TemplateLanguageHighlightingExtension.getBackgroundColor(psiFile);
      if (backgroundColor != null) {
        EditorColorsScheme scheme = editor.getColorsScheme();
        TextAttributes attributes = scheme.getAttributes(backgroundColor);
        // A fresh attributes object carries over just the background, so the key's foreground,
        // font style and effects are not painted onto the template code.
        TextAttributes onlyBackground = new TextAttributes();
        onlyBackground.setBackgroundColor(attributes.getBackgroundColor());

        return new PhpTemplateHighlightingPass(psiFile.getProject(), psiFile, editor.getDocument(), onlyBackground);
      }
    }
    return null;
  }

  @Override
  public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar,
                                              @NotNull Project project) {
    // Placed at the FIRST anchor of the pass order.
    registrar.registerTextEditorHighlightingPass(this, TextEditorHighlightingPassRegistrar.Anchor.FIRST, -1, false, false);
  }

  /**
   * Built anew by the factory for each file and editor; the collected highlights live in this
   * instance only.
   */
  private static final class PhpTemplateHighlightingPass extends TextEditorHighlightingPass implements DumbAware {
    /**
     * Filled by the visitor in doCollectInformation and never cleared, so each pass instance
     * collects once.
     */
    private final List<HighlightInfo> myInfos = new ArrayList<>();
    private final PsiFile myFile;
    private final TextAttributes myBackgroundColor;

    PhpTemplateHighlightingPass(Project project, PsiFile file, Document document, TextAttributes backgroundColor) {
      super(project, document, false);
      myFile = file;

      myBackgroundColor = backgroundColor;
    }

    @Override
    public void doCollectInformation(@NotNull ProgressIndicator progress) {
      // The view provider holds every language tree of one file; template code appears in the HTML
      // tree as outer-language elements.
      List<PsiFile> allFiles = myFile.getViewProvider().getAllFiles();
      HtmlFileImpl html = ContainerUtil.findInstance(allFiles, HtmlFileImpl.class);
      // Tints when an HTML tree with a first child exists and that child has zero or two or more
      // children; exactly one child skips the tint unless the editor option forces it on.
      boolean notOnlyPhpCode = html != null && html.getFirstChild() != null &&
                               (html.getFirstChild().getChildren().length != 1 ||
                                PhpEditorOptions.getInstance().ALWAYS_ENABLE_PHP_BACKGROUND_HIGHLIGHTING);

      if (notOnlyPhpCode) {
        html.accept(new PsiRecursiveElementVisitor() {
          @Override
          public void visitElement(@NotNull final PsiElement element) {
            // An outer-language element gets one highlight over its whole text range and is not
            // descended into.
            if (element.getNode().getElementType() instanceof OuterLanguageElementType) {
              TextRange range = element.getTextRange();

              HighlightInfo.Builder builder = HighlightInfo.newHighlightInfo(HighlightInfoType.INJECTED_LANGUAGE_BACKGROUND)
                .range(range);

              builder.textAttributes(myBackgroundColor);
              myInfos.add(builder.createUnconditionally());
            }
            else {
              // Any other element is recursed into, so template chunks nested inside tags are
              // still reached.
              super.visitElement(element);
            }
          }
        });
      }

      // Runs even with an empty list, so highlights this pass id set earlier between offset 0 and
      // the document length are replaced, and stale tint is dropped.
      BackgroundUpdateHighlightersUtil.setHighlightersToEditor(myProject, myFile, myDocument, 0, myDocument.getTextLength(), myInfos, getId());
    }

    /**
     * Nothing to do here because the highlights were already handed to the editor during
     * collection.
     */
    @Override
    public void doApplyInformationToEditor() {

    }
  }
}
