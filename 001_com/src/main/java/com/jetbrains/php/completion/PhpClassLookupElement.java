package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class offered by completion; shown with its namespace when its insert handler writes the namespace in front of
 * the short name (where the typed text named a namespace-qualified class).
 */
public class PhpClassLookupElement extends PhpLookupElement {
  private final boolean myShowNamespace;

  public PhpClassLookupElement(@NotNull PhpClass phpClass, boolean showNamespace, @Nullable InsertHandler handler) {
    super(phpClass);
    myShowNamespace = showNamespace;
    // The insert handler is stored in the base class's field after super() has run. A null handler
    // is allowed.
    this.handler = handler;
  }

  public boolean isShowNamespace() {
    return myShowNamespace;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    super.renderElement(presentation);
    if (myShowNamespace && getNamedElement() instanceof PhpClass phpClass) {
      // Only the shown text changes, e.g. \Vendor\Ns\Cl shows as Vendor\Ns\Cl. The lookup string
      // stays as the base class set it.
      presentation.setItemText(StringUtil.trimStart(phpClass.getFQN(), "\\"));
    }
  }
}
