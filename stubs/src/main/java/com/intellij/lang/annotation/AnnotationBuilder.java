// Stand-in for the platform's AnnotationBuilder: the range, fixes and colours of one annotation; create() reports it.
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface AnnotationBuilder {
  AnnotationBuilder range(TextRange range);

  AnnotationBuilder range(ASTNode node);

  AnnotationBuilder range(PsiElement element);

  AnnotationBuilder withFix(CommonIntentionAction fix);

  AnnotationBuilder textAttributes(TextAttributesKey key);

  AnnotationBuilder enforcedTextAttributes(TextAttributes attributes);

  AnnotationBuilder needsUpdateOnTyping(boolean value);

  AnnotationBuilder fileLevel();

  /** Shows the annotation after the end of its line (for an empty range). */
  AnnotationBuilder afterEndOfLine();

  void create();
}
