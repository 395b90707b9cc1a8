// Stand-in for the platform's FormattingModelBuilder: makes the formatting model (the tree of blocks with their spacing,
// indents, alignments and wraps) of a file; registered for a language under lang.formatter.
package com.intellij.formatting;

public interface FormattingModelBuilder {
  FormattingModel createModel(FormattingContext formattingContext);
}
