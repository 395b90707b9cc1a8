/*
 * Creates method signature previews that are highlighted as PHP. The preview subclass names its
 * backing file with the PHP default extension and sends each newly created editor through
 * setPhpCodeFragmentHighlighter, which installs a PHP highlighter and restyles the scripting
 * region.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.highlighter.PhpHighlighter;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpWithOptionalOpenTagLexer;

import org.jetbrains.annotations.NotNull;

public final class PhpCodeComponentsFactory {
  public static @NotNull MethodSignatureComponent createPhpMethodSignaturePreview(final Project project) {
    return new MethodSignatureComponent("", project, PhpFileType.INSTANCE) {
      @Override
      protected @NotNull String getFileName() {
        return "dummy." + PhpFileType.INSTANCE.getDefaultExtension();
      }

      @Override
      protected @NotNull EditorEx createEditor() {
        return setPhpCodeFragmentHighlighter(super.createEditor());
      }
    };
  }

  public static EditorEx setPhpCodeFragmentHighlighter(final EditorEx editor) {
    // The scheme is a delegate bound to the editor over the global scheme, so the highlighter
    // follows the user's current colours.
    EditorColorsScheme editorColorsScheme = editor.createBoundColorSchemeDelegate(EditorColorsManager.getInstance().getGlobalScheme());
    final TextAttributes textAttributes = new TextAttributes();
    // Only the foreground colour of the scripting style is copied, so scripting text keeps its
    // colour but drops other attributes such as a background.
    textAttributes.setForegroundColor(editorColorsScheme.getAttributes(PhpHighlightingData.PHP_SCRIPTING).getForegroundColor());

    editor.setHighlighter(new PhpHighlighter(editor.getProject(), editor.getVirtualFile(), editorColorsScheme, new PhpWithOptionalOpenTagLexer()));
    editor.getColorsScheme().setAttributes(PhpHighlightingData.PHP_SCRIPTING, textAttributes);

    return editor;
  }
}
