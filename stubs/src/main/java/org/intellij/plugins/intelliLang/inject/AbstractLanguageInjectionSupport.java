// Stand-in for IntelliLang's AbstractLanguageInjectionSupport: a language's injection support with the common answers —
// the injection a "language=X" comment before the host asks for, hosts not handled by the default injector, no pattern
// classes, no help page.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractLanguageInjectionSupport extends LanguageInjectionSupport {
  private static final Pattern LANGUAGE_COMMENT = Pattern.compile("language=([\\w.+-]+)");

  /** The nearest comment before the host in its statement (back to a ';', '{' or '}'), when it says "language=X". */
  @Override
  public BaseInjection findCommentInjection(PsiElement host, Ref<PsiElement> commentRef) {
    for (PsiElement leaf = PsiTreeUtil.prevLeaf(host); leaf != null; leaf = PsiTreeUtil.prevLeaf(leaf)) {
      if (leaf instanceof PsiComment) {
        Matcher matcher = LANGUAGE_COMMENT.matcher(leaf.getText());
        if (!matcher.find()) return null;
        if (commentRef != null) commentRef.set(leaf);
        // Only the language is taken in this stub; the platform also reads prefix= and suffix=
        // from the comment.
        return new BaseInjection(getId(), matcher.group(1));
      }
      if (!(leaf instanceof PsiWhiteSpace) && List.of(";", "{", "}").contains(leaf.getText())) return null;
    }
    return null;
  }

  /** The classes whose static methods the injection rules of this support may use as patterns. */
  public Class<?>[] getPatternClasses() {
    return new Class<?>[0];
  }

  /** Whether IntelliLang's default injector injects into the host by the configured rules. */
  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return false;
  }

  /** Whether the host is one this support injects into. */
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return false;
  }

  public String getHelpId() {
    return null;
  }
}
