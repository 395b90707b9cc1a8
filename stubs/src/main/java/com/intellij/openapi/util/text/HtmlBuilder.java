// Stand-in for the platform's HtmlBuilder: appends HTML chunks and wraps them in an element.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder html = new StringBuilder();

  public HtmlBuilder append(HtmlChunk chunk) {
    html.append(chunk);
    return this;
  }

  public HtmlBuilder append(HtmlChunk.Element element) {
    html.append(element.child(HtmlChunk.raw("")));
    return this;
  }

  /** Appends the text, its HTML special characters escaped. */
  public HtmlBuilder append(String text) {
    return append(HtmlChunk.text(text));
  }

  /** A link to the target with the text. */
  public HtmlBuilder appendLink(String target, String text) {
    return append(HtmlChunk.link(target, text));
  }

  public HtmlBuilder appendRaw(String rawHtml) {
    html.append(rawHtml);
    return this;
  }

  public boolean isEmpty() {
    return html.isEmpty();
  }

  public HtmlChunk toFragment() {
    return HtmlChunk.raw(html.toString());
  }

  public HtmlBuilder nbsp() {
    return append(HtmlChunk.nbsp());
  }

  public HtmlBuilder br() {
    return append(HtmlChunk.br());
  }

  public HtmlChunk.Element wrapWith(String tagName) {
    return HtmlChunk.tag(tagName).child(toFragment());
  }

  public HtmlChunk wrapWith(HtmlChunk.Element element) {
    return HtmlChunk.raw(html.toString()).wrapWith(element);
  }

  @Override
  public String toString() {
    return html.toString();
  }
}
