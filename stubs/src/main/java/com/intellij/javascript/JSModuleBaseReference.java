// Stand-in for the JavaScript plug-in's module reference: the reference from a module literal (inside its quotes) to
// what one module reference contributor resolves the module name to; its variants are the contributor's lookups.
package com.intellij.javascript;

import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReferenceContributor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;

public class JSModuleBaseReference extends PsiPolyVariantReferenceBase<PsiElement> {
  /** The kinds of module contributors; a contributor's weight orders it among the others (the heaviest first). */
  public enum ModuleTypes {
    PATH_MAPPING(100);

    private final int myWeight;

    ModuleTypes(int weight) {
      myWeight = weight;
    }

    public int weight() {
      return myWeight;
    }
  }

  private final JSResolvableModuleReferenceContributor myContributor;

  public JSModuleBaseReference(PsiElement element, JSResolvableModuleReferenceContributor contributor) {
    super(element, new TextRange(1, Math.max(1, element.getTextLength() - 1)));
    myContributor = contributor;
  }

  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    return myContributor.resolveElement(getElement(), getValue());
  }

  @Override
  public Object[] getVariants() {
    return myContributor.getLookupElements(getValue(), getElement()).toArray();
  }
}
