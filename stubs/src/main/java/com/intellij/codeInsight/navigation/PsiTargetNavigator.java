// Stand-in for the platform's PsiTargetNavigator: a popup to choose one of several elements.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.navigation.impl.PsiTargetPresentationRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.List;
import java.util.function.Consumer;

public class PsiTargetNavigator<T extends PsiElement> {
  /** One choice of the list: the element (found again when chosen) and its text. */
  public record Item(SmartPsiElementPointer<?> pointer, String text) {
    public PsiElement dereference() {
      return pointer.getElement();
    }
  }

  private final List<T> myTargets;
  private PsiTargetPresentationRenderer<T> myRenderer;
  private Consumer<PopupChooserBuilder<Item>> myBuilderConsumer = builder -> { };

  public PsiTargetNavigator(List<T> targets) {
    myTargets = targets;
  }

  public PsiTargetNavigator<T> presentationProvider(PsiTargetPresentationRenderer<T> renderer) {
    myRenderer = renderer;
    return this;
  }

  /** Each element shows with the text of the presentation the provider makes for it. */
  public PsiTargetNavigator<T> presentationProvider(java.util.function.Function<? super T, com.intellij.platform.backend.presentation.TargetPresentation> provider) {
    return presentationProvider(new PsiTargetPresentationRenderer<T>() {
      @Override
      public String getElementText(T element) {
        return provider.apply(element).getPresentableText();
      }
    });
  }

  public PsiTargetNavigator<T> builderConsumer(Consumer<PopupChooserBuilder<Item>> consumer) {
    myBuilderConsumer = consumer;
    return this;
  }

  /**
   * The title and project are unused here, so the popup has no title and choosing an item does
   * nothing unless the builder consumer sets a callback; the platform's navigator shows the title
   * and navigates to the chosen element.
   */
  public JBPopup createPopup(Project project, String title) {
    List<Item> items = myTargets.stream()
      .map(target -> new Item(SmartPointerManager.createPointer(target), myRenderer != null ? myRenderer.getElementText(target) : target.getText()))
      .toList();
    PopupChooserBuilder<Item> builder = new PopupChooserBuilder<>(items, Item::text);
    myBuilderConsumer.accept(builder);
    return builder.createPopup();
  }
}
