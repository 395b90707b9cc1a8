/*
 * Adds a gutter icon next to PHP method calls that describe a Guzzle HTTP request, and clicking
 * the icon runs an action that generates an HTTP request from that call. No markers are created in
 * the fast pass; the slow pass checks each identifier token. The identifier's parent must be a
 * method reference, a request extractor must match that call, and the extractor must be able to
 * pull out the obligatory request parameters.
 */
package com.jetbrains.php.restClient.guzzle;

import com.intellij.codeInsight.daemon.GutterName;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.restClient.guzzle.extractors.GuzzleRequestExtractor;

import icons.PhpIcons;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GuzzleRunRequestLineMarkerProvider extends LineMarkerProviderDescriptor {
  @Override
  public @Nullable @GutterName String getName() {
    return PhpBundle.message("guzzle.http.request.gutter.name");
  }

  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    // Returning null means markers come only from collectSlowLineMarkers below.
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
    for (PsiElement element : elements) {
      // Markers are attached to leaf identifier tokens rather than to the MethodReference itself,
      // so the icon's range is the name token.
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER)) {
        LineMarkerInfo<?> lineMarkerInfo = createLineMarkerInfo(element);
        if (lineMarkerInfo != null) {
          result.add(lineMarkerInfo);
        }
      }
    }
  }

  private static @Nullable GuzzleRequestLineMarkerInfo createLineMarkerInfo(@NotNull PsiElement element) {
    // The identifier must be the direct child of a MethodReference, such as the method name in
    // $client->get(...). Any other identifier produces null here.
    MethodReference methodReference = ObjectUtils.tryCast(element.getParent(), MethodReference.class);
    if (methodReference == null) return null;

    GuzzleRequestExtractor requestExtractor = GuzzleRequestMatchers.findRequestExtractor(methodReference);
    if (requestExtractor == null) return null;

    // we show line marker only if we have all the information needed to create an http request
    GuzzleRequestObligatoryParameters obligatoryParameters = requestExtractor.extractObligatoryParameters(methodReference);
    if (obligatoryParameters != null) {
      return new GuzzleRequestLineMarkerInfo(element);
    }
    return null;
  }

  /**
   * A marker whose icon, when clicked, runs a generate-request action for its element. The tooltip
   * is a fixed bundle message, and no navigation handler is passed to the super constructor.
   */
  private static class GuzzleRequestLineMarkerInfo extends LineMarkerInfo<PsiElement> {
    private final AnAction myAction;

    GuzzleRequestLineMarkerInfo(@NotNull PsiElement element) {
      super(element,
            element.getTextRange(),
            PhpIcons.HttpRequestsFiletype,
            __ -> PhpBundle.message("guzzle.open.http.request"),
            null,
            GutterIconRenderer.Alignment.CENTER);

      // The action is created once per marker and returned on every click by the renderer below.
      myAction = new GuzzleGenerateHttpRequestAction(element);
    }

    @Override
    public GutterIconRenderer createGutterRenderer() {
      return new LineMarkerGutterIconRenderer<>(this) {

        @Override
        public AnAction getClickAction() {
          return myAction;
        }

        @Override
        public boolean isNavigateAction() {
          // Returning true marks the icon as a clickable navigation target, so the editor shows it
          // as actionable.
          return true;
        }
      };
    }
  }
}
