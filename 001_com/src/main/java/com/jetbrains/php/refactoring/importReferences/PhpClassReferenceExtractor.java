/*
 * Walks PHP PSI with a recursive visitor that finds references to classes, functions, constants,
 * $this and PHPDoc types and works out the fully qualified name each one points to.
 * processReferenceInternal then splits the written reference into its leading alias segment and
 * the FQN that alias would import, and passes both to the abstract processReference.
 * processElement is the entry point: groups of class fields or constants are first expanded into
 * their Field children, and doc comments are visited only when withPhpDoc is true.
 * myProcessKwParent decides whether references written as parent are reported.
 */
package com.jetbrains.php.refactoring.importReferences;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplateIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpClassReferenceExtractor {
  /**
   * When false, references whose alias is parent are dropped in processReferenceInternal before
   * reaching processReference.
   */
  protected boolean myProcessKwParent = true;

  private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {
    @Override
    public void visitPhpClassReference(ClassReference classReference) {
      PsiElement resolve = classReference.resolve();
      String fqn = null;
      // If the reference resolves to something inside a class rather than the class itself, the
      // enclosing PhpClass is used, so self, static or parent report that class's FQN.
      if (!(resolve instanceof PhpClass)) {
        resolve = PhpPsiUtil.getParentOfClass(resolve, PhpClass.class);
      }

      // Here we have to check references to magic classes like static, self, parent as well
      if (resolve != null && PhpLangUtil.isClassNameSpecial(classReference.getText())) {
        fqn = ((PhpClass)resolve).getFQN();
      }
      else if (PhpPsiUtil.isOfType(classReference.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        // In a PHPDoc method type one trailing [] is removed before the primitive check, so Foo[]
        // is checked as Foo and int[] yields no FQN.
        String type = classReference.getText();
        type = PhpType.isPluralType(type) ? StringUtil.trimEnd(type, "[]") : type;

        if (!PhpType.isPrimitiveType(type)) {
          fqn = classReference.getFQN();
        }
      }
      else if (!PhpType.isPrimitiveType(classReference.getFQN())) {
        fqn = classReference.getFQN();
      }

      // fqn stays null or empty for primitive types, and for special names that did not resolve to
      // a class, so nothing is reported for them.
      if (StringUtil.isNotEmpty(fqn)) {
        PhpClassReferenceExtractor.this.processReferenceInternal(classReference, fqn);
      }
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      processPossiblyMultiResolvedReference(reference, Constant.class);
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      processPossiblyMultiResolvedReference(reference, Function.class);
      // The super call continues the recursive descent into the call's children, so nested calls
      // in the arguments are reported as well.
      super.visitPhpFunctionCall(reference);
    }

    private <T extends PhpNamedElement> void processPossiblyMultiResolvedReference(PhpReference reference, Class<T> clazz) {
      // A name can resolve to several declarations. If all of them share one FQN, that declared
      // FQN is used. Otherwise, and also when nothing resolves, the FQN written at the reference
      // is kept.
      Collection<T> resolvedConstants = reference.multiResolveStrict(clazz);
      String fqn = reference.getFQN();

      if (!resolvedConstants.isEmpty() && StreamEx.of(resolvedConstants)
              .distinct(PhpNamedElement::getFQN)
              .count() == 1) {
        fqn = ContainerUtil.getFirstItem(resolvedConstants).getFQN();
      }

      if (StringUtil.isNotEmpty(fqn)) {
        PhpClassReferenceExtractor.this.processReferenceInternal(reference, fqn);
      }
    }

    @Override
    public void visitPhpField(Field field) {
      // The type declaration of a typed property is looked up among the field's previous siblings,
      // and its class references are visited when the field is.
      PhpTypeDeclaration typeDeclaration =
        (PhpTypeDeclaration)PhpPsiUtil.getPrevSiblingByCondition(field, PhpTypeDeclaration.class::isInstance);
      if (typeDeclaration != null) {
        typeDeclaration.getClassReferences().forEach(reference -> reference.accept(this));
      }
      super.visitPhpField(field);
    }

    @Override
    public void visitPhpVariable(Variable variable) {
      // Only $this is reported, under the FQN of the class it resolves to. Other variables are
      // ignored and their children are not visited.
      if ("this".equals(variable.getName())) {
        PsiElement resolve = variable.resolve();
        if (resolve instanceof PhpClass) {
          PhpClassReferenceExtractor.this.processReferenceInternal(variable, ((PhpClass)resolve).getFQN());
        }
      }
    }

    @Override
    public void visitPhpDocType(PhpDocType docType) {
      // Every type in the doc type's global type is reported unless it is primitive, resource or a
      // number type. trimPluralSuffix strips all trailing [] pairs, so Foo[][] becomes Foo.
      for (String type : docType.getGlobalType().getTypes()) {
        String fqn = trimPluralSuffix(type);

        if (!PhpType.isPrimitiveType(fqn) && !PhpType.isResourceOrNumberType(fqn)) {
          PhpClassReferenceExtractor.this.processReferenceInternal(docType, fqn);
        }
      }
    }

    private static String trimPluralSuffix(@NotNull String type) {
      return PhpType.isPluralType(type) ? trimPluralSuffix(StringUtil.trimEnd(type, "[]")) : type;
    }
  };

  @Nullable
  private static Pair<String, String> splitReference(@Nullable String reference, @NotNull String fqn) {
    // Null or already fully qualified text gives no split, and the caller then drops the reference
    // because its alias is null.
    if (reference == null || PhpLangUtil.isFqn(reference)) {
      return null;
    }

    // For reference Sub\Cls and fqn \A\Sub\Cls: i is 3 and alias is Sub. The last index of \Cls in
    // the fqn is 6, so importedFqn is \A\Sub. With no backslash, as in Cls, the alias is the whole
    // text and importedFqn is the full fqn. If the tail is not found in fqn, the full fqn is kept.
    int i = reference.indexOf("\\");
    String alias = i > -1 ? reference.substring(0, i) : reference;
    int j = i > -1 ? fqn.lastIndexOf(reference.substring(i)) : -1;
    String importedFqn = j > -1 ? fqn.substring(0, j) : fqn;
    return Pair.create(alias, importedFqn);
  }

  @Nullable
  private static String getReferenceText(@NotNull PhpReference reference) {
    // For doc types, the text unwrapped by PhpGenericsTemplateIndex is used when it is non-null.
    // Otherwise the text is the namespace qualifier's text, if there is one, followed by the
    // reference name.
    PhpNamespaceReference namespace =
      (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (reference instanceof PhpDocType) {
      String docTypeText = PhpGenericsTemplateIndex.unwrapList((PhpDocType)reference);
      if (docTypeText != null) {
        return docTypeText;
      }
    }
    if (namespace == null) return reference.getName();
    return namespace.getText() + reference.getName();
  }

  private void processReferenceInternal(@NotNull PhpReference reference, @NotNull String fqn) {
    String referenceText = getReferenceText(reference);
    Pair<String, String> split = splitReference(referenceText, fqn);
    String alias = Pair.getFirst(split);
    String importedFqn = split == null ? fqn : split.second;

    // Stops for references without an alias, for static, for parent when myProcessKwParent is
    // false, and for self inside PHPDoc.
    if (alias == null || alias.equalsIgnoreCase("static") ||
        !myProcessKwParent && alias.equalsIgnoreCase("parent") ||
        reference instanceof PhpDocType && alias.equalsIgnoreCase("self")) {
      return;
    }

    // Ordinary names, meaning anything other than self, parent, static or $this, are reported only
    // when fqn is fully qualified. They are reported against the identifier of their alias
    // segment, and dropped if that identifier is not found.
    if (alias.equalsIgnoreCase("static") || !PhpLangUtil.isClassNameSpecial(alias) && !alias.equalsIgnoreCase("$this")) {
      if (!PhpLangUtil.isFqn(fqn)) {
        return;
      }
      PsiElement identifier = getAliasedIdentifier(reference);
      if (identifier != null) {
        processReference(alias, importedFqn, identifier, reference);
      }
      return;
    }

    // What remains are self, parent or $this. Each is reported under the short name of the class
    // it resolves to, and only when it resolves to a class.
    String name = null;
    PsiElement resolvedElement = reference.resolve();
    PhpClass resolvedClass = null;
    if (resolvedElement instanceof PhpClass) {
      resolvedClass = (PhpClass)resolvedElement;
      //noinspection ConstantConditions
      name = resolvedClass.getName();
    }

    if (name != null) {
      //noinspection ConstantConditions
      if (importedFqn.equalsIgnoreCase("$this") || importedFqn.equalsIgnoreCase("parent")) {
        importedFqn = resolvedClass.getFQN();
      }

      processReference(name, importedFqn, reference, reference);
    }
  }

  @Nullable
  protected static PsiElement getAliasedIdentifier(@NotNull PhpReference reference) {
    PhpNamespaceReference namespace =
      (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    // Code references are matched on the PHP identifier token and PHPDoc references on the doc
    // identifier token. The search runs inside the namespace qualifier when there is one, so
    // Sub\Cls yields the Sub identifier, while an unqualified Cls yields Cls itself.
    IElementType token = reference instanceof ClassReference ||
                         reference instanceof FunctionReference ||
                         reference instanceof ConstantReference
                         ? PhpTokenTypes.IDENTIFIER
                         : PhpDocTokenTypes.DOC_IDENTIFIER;
    return PhpPsiUtil.getChildOfType(namespace == null ? reference : namespace, token);
  }

  /**
   * Receives the alias or short class name, the FQN it imports, the element to act on (the alias
   * identifier, or the whole reference for self, parent or $this) and the reference itself.
   */
  protected abstract void processReference(@NotNull String alias, @NotNull String importedFqn, @NotNull PsiElement element, @NotNull PhpReference reference);

  public void processElement(@NotNull PsiElement element, boolean withPhpDoc) {
    // Field and constant groups have their Field children processed one by one, each with its own
    // doc comment when withPhpDoc is true, before the group itself is visited.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS)) {
      List<PsiElement> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (!fields.isEmpty()) {
        processElements(fields, withPhpDoc);
      }
    }
    // The element's doc comment is visited only when withPhpDoc is true and the element is a named
    // element that has one.
    if (withPhpDoc && element instanceof PhpNamedElement) {
      PhpDocComment comment = ((PhpNamedElement)element).getDocComment();
      if (comment != null) {
        comment.accept(myCollectorVisitor);
      }
    }
    element.accept(myCollectorVisitor);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> originalElements, boolean withPhpDoc) {
    for (PsiElement element : originalElements) {
      processElement(element, withPhpDoc);
    }
  }
}
