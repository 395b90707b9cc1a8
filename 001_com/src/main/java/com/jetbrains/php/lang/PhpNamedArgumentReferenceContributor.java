/*
 * Links each named argument in a PHP call (as in `name: value`) to the matching parameter of every
 * function the call can resolve to. The contributor registers a provider for parameter lists whose
 * parent owns them. The provider makes one reference per named-argument part, covering only that
 * part's name identifier inside the list. Resolving collects the owner's candidate functions and
 * keeps the parameter whose name matches. Renaming replaces the identifier token at the stored
 * offset.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamedArgumentReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // Requiring a ParameterListOwner parent means the owner lookup in multiResolve always finds
    // the call these arguments belong to.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(ParameterList.class).withParent(ParameterListOwner.class),
                                        new PhpNamedArgumentReferenceProvider());
  }

  private static class PhpNamedArgumentReferenceProvider extends PsiReferenceProvider {
    @Override
    public @NotNull PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // One reference per named-argument part, all anchored on the same list element. A call with
      // no named arguments yields an empty array.
      return ContainerUtil.map2Array(((ParameterListImpl)element).getNamedArgumentsParts(), PsiReference.class,
                                     part -> new PhpNamedArgumentReference((ParameterList)element,
                                                                           part.getNameIdentifier()));
    }
  }

  private static class PhpNamedArgumentReference extends PsiPolyVariantReferenceBase<PsiElement> {
    private final @NlsSafe String myArgumentName;
    private final @NotNull TextRange myRange;

    private PhpNamedArgumentReference(ParameterList element, @NotNull PsiElement nameIdentifier) {
      super(element);
      // The name text and range are captured once, when the reference is built. The range is
      // relative to the parameter list, which is the form getRangeInElement must return.
      myArgumentName = nameIdentifier.getText();
      myRange = nameIdentifier.getTextRangeInParent();
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      // Each candidate function adds at most one result, its first parameter with a matching name.
      // If several functions resolve, the reference is polyvariant; if none match, the array is
      // empty and the reference is unresolved.
      return StreamEx
        .of(PhpAnnotatorVisitor.resolveFunctions(PhpPsiUtil.getParentOfClass(myElement, ParameterListOwner.class)))
        .map(Function::getParameters)
        .map(this::findParameterByName).filter(Objects::nonNull)
        .map(PsiElementResolveResult::new).toArray(ResolveResult.class);
    }

    private @Nullable Parameter findParameterByName(Parameter[] parameters) {
      // Names are compared through PhpLangUtil.equalsParameterNames instead of plain string
      // equality.
      return ContainerUtil.find(parameters, parameter -> PhpLangUtil.equalsParameterNames(parameter.getName(), myArgumentName));
    }

    @Override
    public @NotNull TextRange getRangeInElement() {
      return myRange;
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      PsiElement newIdentifier = PhpPsiElementFactory.createNamedArgumentNameIdentifier(myElement.getProject(), newElementName);
      // Finds the leaf token at the name's start offset inside the list. That token is replaced by
      // the new identifier, and the inserted element is returned.
      PsiElement at = myElement.findElementAt(myRange.getStartOffset());
      assert at != null;
      return at.replace(newIdentifier);
    }
  }
}
