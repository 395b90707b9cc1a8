/*
 * Reference to a PHP constant, resolved first against the containing file's top-level definitions
 * and then against the project index. A use import found locally redirects the lookup to the
 * imported name and namespace, and turns off the global fallback. Type signatures for unqualified
 * names outside the root namespace are wrapped so that either a namespaced or a global constant
 * can match. The literals null, false and true get fixed types, and built-in constants get their
 * FQN without resolving.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpPotentialGlobalEntryTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConstantReferenceImpl extends PhpReferenceImpl implements ConstantReference {
  public ConstantReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpConstantReference(this);
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // Local hits decide the path. A use import rewrites the name and namespace used for the index
    // query, and a local constant is taken directly and suppresses the index lookup.
    Collection<? extends PhpNamedElement> locals = resolveLocal();
    String name = getName();
    String namespaceName = getNamespaceName();
    boolean allowGlobal = allowGlobal(this);
    Set<PhpNamedElement> result = new HashSet<>();

    for (PhpNamedElement local : locals) {
      if (local instanceof PhpUse) {
        PhpReference referenceTo = ((PhpUse)local).getTargetReference();
        if (referenceTo != null) {
          name = referenceTo.getName();
          namespaceName = referenceTo.getNamespaceName();
          allowGlobal = false; // use declarations (for classes, functions, constants) are always fully-qualified
        }
      }
      else if (local instanceof Constant) {
        result.add(local);
      }
    }

    // The index is queried only when no local constant matched, for example when only a use import
    // was found. The filter by namespace honours allowGlobal to permit falling back to the global
    // constant.
    if (result.isEmpty()) {
      PhpIndex phpIndex = PhpIndex.getInstance(getProject());
      Collection<Constant> constants = phpIndex.getConstantsByName(name);
      Collection<Constant> filtered = phpIndex.filterByNamespace(constants, namespaceName, allowGlobal);
      result.addAll(filtered);
    }
    return extendedResolve2(this, result);
  }

  @NotNull
  @Override
  public Collection<String> getSignatureParts() {
    String sign = PhpTypeSignatureKey.CONSTANT.sign(getFQN());

    // An unqualified name outside the root namespace, such as FOO inside a namespace, may mean
    // either the namespaced or the global constant at run time. Its signature is therefore marked
    // as a potential global entry.
    if (getImmediateNamespaceName().isEmpty() && !"\\".equals(getNamespaceName())) {
      return Collections.singletonList(PhpPotentialGlobalEntryTP.TYPE_KEY.sign(sign));
    }
    else {
      return Collections.singletonList(sign);
    }
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    return PhpCodeInsightUtil.getLocalType(this);
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(ConstantReferenceImpl reference) {
    String name = reference.getName();
    if (StringUtil.isEmpty(name)) return Collections.emptySet();

    Set<PhpNamedElement> result = new HashSet<>();
    String immediateNS = reference.getImmediateNamespaceName();
    // Imports are ignored for names that start with a backslash, which are already fully
    // qualified. They are also ignored when the reference lies inside a use statement that is not
    // inside a class.
    boolean skipUses = !immediateNS.isEmpty() && (immediateNS.charAt(0) == '\\') ||
                       (PhpPsiUtil.getParentOfClass(reference, false, PhpUse.class) != null &&
                        PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class) == null);
    PhpFile containingFile = (PhpFile)reference.getContainingFile();
    if (containingFile == null) return Collections.emptySet();

    MultiMap<String, PhpNamedElement> map = containingFile.getTopLevelDefs();
    // The file's top-level definitions are keyed by namespace plus name, so only entries declared
    // under exactly this qualified name are candidates.
    String fqn = reference.getNamespaceName() + name;
    Collection<PhpNamedElement> its = map.get(fqn);

    for (PhpNamedElement it : its) {
      if (PhpLangUtil.equalsConstantNames(it.getName(), name) &&
          (it instanceof Constant || (it instanceof PhpUse && !skipUses && PhpUseImpl.isOfConst((PhpUse)it) && immediateNS.isEmpty()))) {
        result.add(it);
      }
    }

    return result;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if ((!(element instanceof Constant)) && (!(element instanceof PhpUse))) return false;
    if (element instanceof Constant) {
      Constant constant = (Constant)element;
      boolean caseSensitive = constant.isCaseSensitive();
      // Fast path: compare FQNs directly, ignoring case when the declaration is case-insensitive.
      // Only when that fails is the costlier full resolve used to find a matching target.
      if (caseSensitive ? PhpLangUtil.equals(getFQN(), constant.getFQN()) : PhpLangUtil.equalsIgnoreCase(getFQN(), constant.getFQN())) {
        return true;
      }
    }

    return Arrays.stream(multiResolve(false)).filter(ResolveResult::isValidResult).map(ResolveResult::getElement).anyMatch(element::equals);
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    return super.getNameNode();
  }

  @Override
  @NotNull
  public PhpType getType() {
    // The literals null, false and true are checked before the general type inference and get
    // exact types.
    if (PhpLangUtil.isNull(this)) return PhpType.NULL;
    if (PhpLangUtil.isFalse(this)) return PhpType.FALSE;
    if (PhpLangUtil.isTrue(this)) return PhpType.TRUE;

    return super.getType();
  }

  @Nullable
  @Override
  public String getFQN() {
    String name = getName();
    // Built-in constants skip resolution and get their FQN straight from the name.
    if (name != null && PhpLangUtil.isBuiltInConstant(name)) {
      return PhpLangUtil.toFQN(name);
    }
    Collection<? extends PhpNamedElement> elements = resolveLocal();
    // One unambiguous local match supplies its declared FQN. With none or several, the parent
    // class computes it.
    if (elements.size() == 1) return ContainerUtil.getFirstItem(elements).getFQN();
    return super.getFQN();
  }
}
