// Stand-in for the platform's CommentsReferenceContributor: the reference provider kind that finds web
// addresses written in comments (each whitespace-separated word that is a web URL gets a WebReference).
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.openapi.paths.GlobalPathReferenceProvider;
import com.intellij.openapi.paths.WebReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommentsReferenceContributor {
  private static final Pattern WORD = Pattern.compile("\\S+");

  public static final ReferenceProviderType COMMENTS_REFERENCE_PROVIDER_TYPE = new ReferenceProviderType("commentsReferenceProvider", new PsiReferenceProvider() {
    @Override
    public PsiReference[] getReferencesByElement(PsiElement element, ProcessingContext context) {
      List<PsiReference> references = new ArrayList<>();
      Matcher matcher = WORD.matcher(element.getText());
      while (matcher.find()) {
        if (GlobalPathReferenceProvider.isWebReferenceUrl(matcher.group())) {
          references.add(new WebReference(element, new TextRange(matcher.start(), matcher.end()), matcher.group()));
        }
      }
      return references.toArray(PsiReference.EMPTY_ARRAY);
    }
  });

  private CommentsReferenceContributor() {
  }

  /** A named kind of reference provider. */
  public static final class ReferenceProviderType {
    private final String myId;
    private final PsiReferenceProvider myProvider;

    public ReferenceProviderType(String id, PsiReferenceProvider provider) {
      myId = id;
      myProvider = provider;
    }

    public PsiReferenceProvider getProvider() {
      return myProvider;
    }

    @Override
    public String toString() {
      return myId;
    }
  }
}
