package com.jetbrains.php.refactoring.importReferences;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the names code uses (alias and the FQN it stands for) before the code is moved or copied, then adds the
 * use statements the code needs in its new scope. A name the scope's namespace holds needs none; nor does a name the
 * scope already imports or declares (under the same FQN, or under another one that a second import could not fix).
 */
public class PhpClassReferenceResolver extends PhpClassReferenceExtractor {
  /**
   * Keys compare case-insensitively, as PHP class names do, so Foo and foo count as one alias.
   */
  private final Map<String, String> myFqnsByAlias = CollectionFactory.createCaseInsensitiveStringMap();
  private final Map<String, String> myKeywordsByAlias = CollectionFactory.createCaseInsensitiveStringMap();

  public void setProcessKwParent(boolean processKwParent) {
    myProcessKwParent = processKwParent;
  }

  public void processElement(@NotNull PsiElement element) {
    processElement(element, true);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> elements) {
    processElements(elements, true);
  }

  @Override
  protected void processReference(@NotNull String alias, @NotNull String importedFqn, @NotNull PsiElement element, @NotNull PhpReference reference) {
    // The first FQN recorded for an alias wins, and later references under the same alias are
    // ignored.
    if (skipReference(importedFqn, reference) || myFqnsByAlias.containsKey(alias)) return;
    myFqnsByAlias.put(alias, importedFqn);
    // The keyword makes a "use function" or "use const" import. Class references get no entry,
    // which leaves a plain use statement.
    if (reference instanceof FunctionReference) myKeywordsByAlias.put(alias, "function");
    if (reference instanceof ConstantReference) myKeywordsByAlias.put(alias, "const");
  }

  /** A global function or constant needs no import: PHP falls back to the global namespace for them. */
  protected boolean skipReference(@NotNull String fqn, @NotNull PhpReference reference) {
    return (reference instanceof FunctionReference || reference instanceof ConstantReference)
           && PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn));
  }

  public void importReferences(@NotNull PhpPsiElement scope, @NotNull PsiElement insertedElement) {
    importReferences(scope, Collections.singletonList(insertedElement));
  }

  /** Adds to the scope the use statements the inserted elements need. */
  public void importReferences(@NotNull PhpPsiElement scope, @NotNull Collection<? extends PsiElement> insertedElements) {
    Map<String, String> known = PhpCodeInsightUtil.getAliasesInScope(scope);
    String namespace = scope instanceof PhpNamespace namespaceScope ? namespaceScope.getFQN() : PhpLangUtil.GLOBAL_NAMESPACE_NAME;
    for (Map.Entry<String, String> entry : myFqnsByAlias.entrySet()) {
      String alias = entry.getKey();
      String fqn = entry.getValue();
      // Skipped when the scope already binds the alias, even to another FQN, or when namespace
      // plus alias already resolves to the FQN. For example, in namespace App, alias Foo for
      // App\Foo needs no import.
      if (known.containsKey(alias) || PhpLangUtil.equalsClassNames(PhpLangUtil.concat(namespace, alias), fqn)) continue;
      String shortName = PhpLangUtil.toShortName(fqn);
      // An alias is written only when it differs from the short name. A\Foo used as Bar gives "use
      // A\Foo as Bar", while used as Foo it gives "use A\Foo".
      PhpAliasImporter.insertUseStatementWithKeyword(myKeywordsByAlias.get(alias), fqn, alias.equalsIgnoreCase(shortName) ? null : alias, scope);
      // Keeps the known aliases in step with the imports just inserted.
      known.put(alias, fqn);
    }
  }
}
