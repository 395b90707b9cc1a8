// Stand-in for the platform's PostfixTemplate: a template typed after an expression (`$x.if`): its key, whether it
// applies at the caret, and expanding it there.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public abstract class PostfixTemplate {
  private final String myId;
  private final String myPresentableName;
  private final String myKey;
  private final String myExample;
  private final PostfixTemplateProvider myProvider;

  protected PostfixTemplate(String id, String name, String example, PostfixTemplateProvider provider) {
    this(id, name, "." + name, example, provider);
  }

  protected PostfixTemplate(String id, String name, String key, String example, PostfixTemplateProvider provider) {
    myId = id != null ? id : getClass().getName() + "#" + key;
    myPresentableName = name;
    myKey = key;
    myExample = example;
    myProvider = provider;
  }

  public String getId() {
    return myId;
  }

  /** What is typed after the expression, with its leading '.' (`.if`), or a terminal symbol alone (`!`). */
  public String getKey() {
    return myKey;
  }

  public String getPresentableName() {
    return myPresentableName;
  }

  public String getExample() {
    return myExample;
  }

  public PostfixTemplateProvider getProvider() {
    return myProvider;
  }

  public boolean isBuiltin() {
    return true;
  }

  /** Whether the template applies with the caret at newOffset (the key already removed). */
  public abstract boolean isApplicable(PsiElement context, Document document, int newOffset);

  public abstract void expand(PsiElement context, Editor editor);
}
