package com.jetbrains.php.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.HashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PSI of a PHP file: the root of its tree, with the file's own variable scope and control flow.
 */
public class PhpFileImpl extends PsiFileBase implements PhpFile {
  /**
   * Null until getScope first runs; after that it is cleared in place and never replaced.
   */
  private PhpScopeImpl myScope;

  public PhpFileImpl(@NotNull FileViewProvider viewProvider) {
    this(viewProvider, PhpLanguage.INSTANCE);
  }

  public PhpFileImpl(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    super(viewProvider, language);
  }

  @Override
  public @NotNull FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFile(this);
    }
    else {
      visitor.visitFile(this);
    }
  }

  @Override
  public PhpPsiElement getFirstPsiChild() {
    return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
  }

  @Override
  public PhpPsiElement getNextPsiSibling() {
    // The file is the root of its tree.
    return null;
  }

  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  @Override
  public @NotNull MultiMap<String, PhpNamedElement> getTopLevelDefs() {
    // The map is cached until the file changes, because the provider's result depends on the file.
    return CachedValuesManager.getCachedValue(this, new PhpFileTopLevelDefsCachedValueProvider(this));
  }

  /**
   * The FQN of the namespace that all the file's namespace blocks name ("\A\B"), or null when the
   * file declares none or several; kept in the scope until the file changes.
   */
  @Override
  public @Nullable String getMainNamespaceName() {
    PhpScopeImpl scope = (PhpScopeImpl)getScope();
    // NOT_INITIALIZED marks "not yet computed", so a null answer is cached too and is not searched
    // for again.
    if (PhpScopeImpl.NOT_INITIALIZED.equals(scope.namespaceName)) {
      Set<String> names = new HashSet<>();
      // read from the namespace blocks themselves: the top-level definitions ask each class for its namespace, which asks here
      for (PhpNamespace namespace : com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(this, PhpNamespace.class)) {
        // The names go into a set, so two blocks of the same namespace still count as one name.
        names.add(namespace.getFQN());
      }
      // Blocks "\A" and "\A" give "\A"; blocks "\A" and "\B" give null, and so does a file with no
      // blocks.
      scope.namespaceName = names.size() == 1 ? names.iterator().next() : null;
    }
    return scope.namespaceName;
  }

  /**
   * The string that the file's top-level code gives to a variable ("$dir") or a constant ("DIR"),
   * written as a literal: the last such assignment or definition wins. Null when there is none.
   */
  public @Nullable String findDefinedVariableValue(@NotNull String name) {
    // "$dir" is looked up as "dir" and "DIR" as "\DIR"; lookups ignore case, as the map's keys do.
    boolean variable = name.startsWith("$");
    String key = variable ? name.substring(1) : "\\" + name;
    String value = null;
    for (PhpNamedElement definition : getTopLevelDefs().get(key)) {
      PsiElement valueElement = null;
      // Only a variable that is the target of its assignment counts, not one read on the
      // right-hand side.
      if (variable && definition instanceof Variable && definition.getParent() instanceof AssignmentExpression assignment &&
          assignment.getVariable() == definition) {
        valueElement = assignment.getValue();
      }
      else if (!variable && definition instanceof Constant) {
        valueElement = ((Constant)definition).getValue();
      }
      // A later assignment whose value is not a literal leaves an earlier literal value in place.
      if (valueElement instanceof StringLiteralExpression) {
        value = ((StringLiteralExpression)valueElement).getContents();
      }
    }
    return value;
  }

  @Override
  public @NotNull PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @Override
  public @NotNull PhpScope getScope() {
    // Made on first use and kept; a change in the file clears it, so its control flow and main
    // namespace are worked out again from the current tree.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    // The base class is notified first, then the scope is reset, so control flow and the main
    // namespace are computed again.
    super.subtreeChanged();
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  public @NotNull Set<CharSequence> getPredefinedVariables() {
    return PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
  }
}
