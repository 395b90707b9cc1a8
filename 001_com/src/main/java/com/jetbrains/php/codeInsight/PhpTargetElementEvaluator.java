/*
 * Chooses the PHP element the IDE treats as the target of a reference or caret position. A string
 * argument of a call that PhpClassAliasUtil recognises becomes a synthetic class-alias element. A
 * PHPDoc variable is never an acceptable named parent, and other variables are acceptable only
 * when they are declarations or when no declaring occurrence of them is found.
 * getElementByReference first looks for a matching use import in the same scope and then, for
 * class references that should resolve to a constructor, returns that constructor or the class
 * itself. Alias names are compared case-sensitively only for constant references.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.codeInsight.TargetElementEvaluatorEx2;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassAliasImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import java.util.Collection;

import kotlin.LazyKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTargetElementEvaluator extends TargetElementEvaluatorEx2 {

  /**
   * Both double- and single-quoted string literal tokens.
   */
  private static final TokenSet STRINGS = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);

  @Override
  public @Nullable PsiElement getNamedElement(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, STRINGS)) {
      // The string must be inside a call within the same statement.
      FunctionReference functionReference = PhpPsiUtil.getParentByCondition(element, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
      if (functionReference != null) {
        // A null result means the call declares no alias, and the default lookup applies.
        PhpClassAliasUtil.ExtractResult result = PhpClassAliasUtil.extractClassAlias(functionReference);
        if (result != null) {
          VirtualFile virtualFile = functionReference.getContainingFile().getVirtualFile();
          // Synthetic element carrying the alias and original FQNs, with a lazy link back to the
          // declaring call.
          return new PhpClassAliasImpl(result.getAliasFqn(), result.getOriginalFqn(), functionReference.getProject(), virtualFile,
                                       LazyKt.lazyOf(functionReference));
        }
      }
    }
    return super.getNamedElement(element);
  }

  @Override
  public boolean isAcceptableNamedParent(@NotNull PsiElement parent) {
    if (parent instanceof PhpDocVariable) {
      return false;
    }
    else if (parent instanceof Variable) {
      if (((Variable)parent).isDeclaration()) {
        return true;
      }
      // A non-declaring variable is acceptable when every collected declaration is a Variable that
      // is not itself a declaration. allMatch on an empty collection is true, so a variable with
      // no declarations found is acceptable.
      return VariableImpl.collectDeclarations(parent, false, ((Variable)parent).getName()).stream()
        .allMatch(v -> v instanceof Variable && !((Variable)v).isDeclaration());
    }
    else {
      return super.isAcceptableNamedParent(parent);
    }
  }

  @Override
  public @Nullable PsiElement getElementByReference(@NotNull PsiReference reference, int flags) {
    // A use-import alias takes precedence over constructor resolution; the flags are not
    // consulted.
    PhpUse useElement = getElementByReference(reference);
    if (useElement != null) {
      return useElement;
    }

    if (reference instanceof ClassReference) {
      PhpNamedElement resolvedClass = getTargetClass((ClassReference)reference);
      if (resolvedClass != null) return resolvedClass;
    }
    return null;
  }

  public static @Nullable PhpNamedElement getTargetClass(@NotNull ClassReference reference) {
    // Only references that ClassReferenceImpl marks as resolving to a constructor are handled
    // here.
    if (ClassReferenceImpl.shouldResolveToConstructor(reference)) {
      Collection<? extends PhpNamedElement> resolvedClasses =
        ClassReferenceImpl.resolveGlobal(reference, reference.getName(), reference.getNamespaceName(), true);
      // getOnlyItem gives null unless exactly one element resolved, so an ambiguous class name
      // yields no target.
      PhpNamedElement resolvedClass = ContainerUtil.getOnlyItem(resolvedClasses);
      if (resolvedClass instanceof PhpClass) {
        PhpNamedElement constructor = ((PhpClass)resolvedClass).getOwnConstructor();
        // A class without its own constructor is returned itself.
        return ObjectUtils.notNull(constructor, resolvedClass);
      }
    }
    return null;
  }

  public static @Nullable PhpUse getElementByReference(@NotNull PsiReference reference) {
    // Absolute references bypass use imports, so there is no alias to find.
    if (reference instanceof PhpReference && ((PhpReference)reference).isAbsolute()) {
      return null;
    }

    PsiElement element = reference.getElement();
    PsiFile file = element.getContainingFile();
    if (file instanceof PhpFile) {
      String name = getName(reference);

      // Scans the file's top-level definitions for use imports and returns the first one whose
      // alias matches by name, scope and kind.
      return StreamEx.of(((PhpFile)file).getTopLevelDefs().values()).select(PhpUse.class)
        .findFirst(associationDeclaration -> referenceToAlias(reference, element, name, associationDeclaration))
        .orElse(null);
    }
    return null;
  }

  public static @NotNull String getName(@NotNull PsiReference reference) {
    PsiElement element = reference.getElement();
    // A PHPDoc reference starting with an identifier token is named by that token's text.
    if (element instanceof PhpDocRef &&
        PhpPsiUtil.isOfType(element.getFirstChild(), PhpDocTokenTypes.DOC_IDENTIFIER)) {
      return element.getFirstChild().getText();
    }

    if ((reference instanceof PhpDocType)) {
      ASTNode nameNode = ((PhpDocType)reference).getNameNode();
      if (nameNode != null) {
        // For a PHPDoc type, the name is the text from its start through the end of the name node,
        // so anything after the name is cut off.
        return ((PhpDocType)reference).getText().substring(0, nameNode.getPsi().getTextRangeInParent().getEndOffset());
      }
    }

    // Otherwise the reference's canonical text is used.
    return reference.getCanonicalText();
  }

  private static boolean referenceToAlias(@NotNull PsiReference reference, PsiElement element, String name, PhpUse useElement) {
    // Constant names are compared case-sensitively and all other names case-insensitively,
    // following PHP's rules for constants versus classes, functions and namespaces.
    if (equals(name, useElement.getAliasName(), reference instanceof ConstantReference)) {
      // An alias applies only when the reference and the import share the scope given by
      // findScopeForUseOperator.
      if (PhpCodeInsightUtil.findScopeForUseOperator(element) == PhpCodeInsightUtil.findScopeForUseOperator(useElement)) {
        return isReferenceToUse(reference, element, useElement);
      }
    }
    return false;
  }

  public static boolean isReferenceToUse(@NotNull PsiReference reference, PsiElement element, PhpUse useElement) {
    // An element inside a use list matches only when that list is a trait import.
    PhpUseList useList = PhpUseImpl.getUseList(element);
    if (useList != null) {
      return useList.isTraitImport();
    }
    else if (element instanceof PhpDocRef ||
             element instanceof PhpDocTag ||
             PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER)) {
      // PHPDoc references, tags and identifiers always match an alias of the right name.
      return true;
    }
    else {
      // Function imports match only function calls, and constant imports match only constant
      // references.
      if (PhpUseImpl.isOfFunction(useElement)) {
        return reference instanceof FunctionReference;
      }
      if (PhpUseImpl.isOfConst(useElement)) {
        return reference instanceof ConstantReference;
      }
      if (element instanceof PhpNamespaceReference) {
        // A namespace reference matches only when its range starts at offset 0 and it is not the
        // name in a namespace declaration, as with the first segment of Alias\Sub\Cls.
        return reference.getRangeInElement().getStartOffset() == 0 && !(element.getParent() instanceof PhpNamespace);
      }
      else {
        // Remaining class imports match class references and PHPDoc types.
        return reference instanceof ClassReference || reference instanceof PhpDocType;
      }
    }
  }

  private static boolean equals(String text, String aliasName, boolean caseSensitive) {
    return caseSensitive ? PhpLangUtil.equals(text, aliasName) : PhpLangUtil.equalsIgnoreCase(text, aliasName);
  }
}
