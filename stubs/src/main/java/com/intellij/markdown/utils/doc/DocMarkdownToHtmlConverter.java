// Stand-in for the platform's DocMarkdownToHtmlConverter: turns the Markdown of a documentation comment into HTML
// (HTML already in the text passes through), by the commonmark library.
package com.intellij.markdown.utils.doc;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public final class DocMarkdownToHtmlConverter {
  private static final Parser PARSER = Parser.builder().build();
  private static final HtmlRenderer RENDERER = HtmlRenderer.builder().build();

  private DocMarkdownToHtmlConverter() {
  }

  public static String convert(Project project, String markdownText) {
    return convert(project, markdownText, null);
  }

  /** The HTML of the text; code blocks are not coloured, so the language is not needed here. */
  public static String convert(Project project, String markdownText, Language defaultLanguage) {
    return RENDERER.render(PARSER.parse(markdownText)).trim();
  }
}
