/*
 * Models a PHP expression fragment as an in-memory PSI file over a LightVirtualFile, optionally
 * bound to a context element, that resolves references against that context instead of against a
 * real file. The constructors create a single-root view provider and make it cache this fragment,
 * and clone builds a non-physical copy with its own copied provider. File-level queries return
 * empty values backed by one shared empty scope. Resolution tries, in order, the enclosing class
 * of the context, variable declarations at the context, and member lookup through the qualifier's
 * type, and otherwise falls back to global resolution.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpressionCodeFragmentImpl extends PsiFileImpl implements PhpExpressionCodeFragment {

  /**
   * Shared by every fragment; its control flow has no instructions, and asking it for an entry or
   * exit point throws.
   */
  private static final CodeFragmentEmptyScope EMPTY_SCOPE = new CodeFragmentEmptyScope("ExpressionCodeFragment");

  /**
   * Set only on clones; while it is null, getViewProvider returns the provider handed to the
   * superclass constructor.
   */
  private FileViewProvider myViewProvider;
  private boolean myPhysical;
  private PsiElement myContext;
  /**
   * Stored by forceResolveScope and returned unchanged by getForcedResolveScope.
   */
  private GlobalSearchScope myResolveScope;

  public PhpExpressionCodeFragmentImpl(
    @NotNull Project project, @NonNls String name,
    @NotNull CharSequence text,
    @Nullable PsiElement context,
    boolean isPhysical
  ) {
    // Both name-and-text constructors wrap the text in a LightVirtualFile; this one fixes the
    // content type to EXPRESSION_CODE_FRAGMENT.
    this(project, new LightVirtualFile(name, text), PhpElementTypes.EXPRESSION_CODE_FRAGMENT, context, isPhysical);
  }

  public PhpExpressionCodeFragmentImpl(
    @NotNull Project project, @NonNls String name,
    @NotNull CharSequence text, @NotNull IElementType elementType,
    @Nullable PsiElement context,
    boolean isPhysical
  ) {
    this(project, new LightVirtualFile(name, text), elementType, context, isPhysical);
  }

  public PhpExpressionCodeFragmentImpl(
    @NotNull Project project, @NotNull VirtualFile file,
    @NotNull IElementType contentElementType,
    @Nullable PsiElement context,
    boolean isPhysical
  ) {
    super(
      TokenType.CODE_FRAGMENT, contentElementType,
      new SingleRootFileViewProvider(PsiManager.getInstance(project), file, isPhysical)
    );
    myPhysical = isPhysical;
    myContext = context;
    // Removes the view provider registered for this virtual file from the file manager, then makes
    // the provider hold this fragment as its cached PSI, so the provider and the fragment refer to
    // each other.
    myManager.getFileManager().setViewProvider(getVirtualFile(), null);
    ((SingleRootFileViewProvider) getViewProvider()).forceCachedPsi(this);
  }

  @Override
  @NotNull
  public FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  public PhpPsiElement getFirstPsiChild() {
    PsiElement[] children = getChildren();
    // Only the first child is checked: if it is not a PhpPsiElement, the result is null and no
    // later child is tried.
    if (children.length > 0 && children[0] instanceof PhpPsiElement) {
      return (PhpPsiElement) children[0];
    }
    return null;
  }

  @Override
  public PhpPsiElement getNextPsiSibling() {
    // The fragment is a root, so it has no siblings in either direction.
    return null;
  }

  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  public void forceResolveScope(GlobalSearchScope scope) {
    myResolveScope = scope;
  }

  public GlobalSearchScope getForcedResolveScope() {
    return myResolveScope;
  }

  @Override
  @NotNull
  public Language getLanguage() {
    // The language follows the content element type, whereas getFileType always reports the PHP
    // file type.
    return getContentElementType().getLanguage();
  }

  @Override
  protected PsiFileImpl clone() {
    PhpExpressionCodeFragmentImpl clone = (PhpExpressionCodeFragmentImpl) cloneImpl((FileElement) calcTreeElement().clone());
    // A clone is never physical and records this fragment as its original file.
    clone.myPhysical = false;
    clone.myOriginalFile = this;
    SingleRootFileViewProvider cloneViewProvider = (SingleRootFileViewProvider) getViewProvider().clone();
    cloneViewProvider.forceCachedPsi(clone);
    // Storing the copied provider makes getViewProvider on the clone return the provider that
    // caches the clone.
    clone.myViewProvider = cloneViewProvider;
    clone.setContentElementType( getContentElementType() );
    return clone;
  }

  @Override
  @NotNull
  public FileViewProvider getViewProvider() {
    if (myViewProvider != null){
       return myViewProvider;
    }
    return super.getViewProvider();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpExpressionCodeFragment(this);
    }
    else {
      visitor.visitFile(this);
    }
  }

  @Override
  public PsiElement getContext() {
    // A context that is no longer valid is reported as null, which makes resolve skip all of its
    // context-based branches.
    return myContext != null && myContext.isValid() ? myContext : null;
  }

  public void setContext(@Nullable PsiElement context) {
    myContext = context;
  }

  @Override
  public boolean isPhysical() {
    return myPhysical;
  }

  @NotNull
  public MultiMap<String, PhpNamedElement> getTopLevelDefs() {
    return MultiMap.empty();
  }

  public String getMainNamespaceName() {
    return "";
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    // The returned flow is empty, and calling getEntryPoint or getExitPoint on it throws
    // UnsupportedOperationException.
    return EMPTY_SCOPE.getControlFlow();
  }

  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    return Collections.emptySet();
  }

  @NotNull
  public PhpScope getScope() {
    return EMPTY_SCOPE;
  }

  @Override
  @NotNull
  public Collection<? extends PsiElement> resolve(@NotNull PhpReference reference) {
    // Searches upward from the context element itself, because strict is false, for a PhpClass,
    // using PhpNamespace as the stop condition.
    final PhpClass contextClass =
      (PhpClass) PhpPsiUtil.getParentByCondition(getContext(), false, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
    if (contextClass != null) {
      // $this, self and static resolve to the enclosing class, and parent resolves to that class's
      // superclasses.
      if (isReferenceToContextClass(reference)) {
        return Collections.singleton(contextClass);
      }
      if (reference instanceof ClassReference && PhpLangUtil.isParentReference(reference)) {
        return contextClass.getSuperClasses();
      }
    }

    // Variables are resolved from declarations visible at the context; without a context they fall
    // through to global resolution.
    if (reference instanceof Variable && getContext() != null) {
      return VariableImpl.collectDeclarations(getContext(), false, reference.getName());
    }
    if (reference instanceof MemberReference) {
      // Resolves the qualifier recursively through this same method. For $this->foo, $this
      // resolves to the context class, each FQN in its global type is looked up in PhpIndex, and
      // foo is searched in every class found; null results are dropped and the set removes
      // duplicates.
      PhpExpression classReference = ((MemberReference) reference).getClassReference();
      Collection<? extends PsiElement>
        resolved = classReference instanceof PhpReference ? resolve((PhpReference) classReference) : Collections.emptyList();

      PhpIndex index = PhpIndex.getInstance(getProject());
      return StreamEx
        .of(resolved)
        .select(PhpTypedElement.class)
        .flatMap(element -> element.getGlobalType().getTypes().stream())
        .flatMap(type -> index.getAnyByFQN(type).stream())
        .map(aClass -> resolveInClass((MemberReference) reference, aClass))
        .nonNull()
        .collect(Collectors.toSet());
    }
    // Every other reference, including a variable when there is no context, goes to global
    // resolution.
    return reference.resolveGlobal(false);
  }

  @Nullable
  private static PhpNamedElement resolveInClass(@NotNull MemberReference reference, @Nullable PhpClass contextClass) {
    if (contextClass == null) return null;
    if (reference instanceof MethodReference) {
      // Method references are looked up as methods; all other member references are looked up as
      // fields, with the constant flag set only for class constant references.
      return contextClass.findMethodByName(reference.getName());
    }
    else {
      return contextClass.findFieldByName(reference.getName(), reference instanceof ClassConstantReference);
    }
  }

  /**
   * Scope with a fixed empty control flow; the name it is given appears only in the exception
   * messages.
   */
  public static class CodeFragmentEmptyScope implements PhpScope {

    private final String myClassName;

    public CodeFragmentEmptyScope(String name) {
      myClassName = name;
    }

    /**
     * Instance field, so each scope owns its own empty flow whose messages carry that scope's
     * name.
     */
    private final PhpControlFlow EMPTY_CONTROL_FLOW = new PhpControlFlowImpl(new PhpInstruction[]{}) {
      @Override
      @NotNull
      public PhpExitPointInstruction getExitPoint() {
        throw new UnsupportedOperationException("Is not supported for " + myClassName);
      }

      @Override
      @NotNull
      public PhpEntryPointInstruction getEntryPoint() {
        throw new UnsupportedOperationException("Is not supported for " + myClassName);
      }
    };

    @Override
    @NotNull
    public PhpControlFlow getControlFlow() {
      return EMPTY_CONTROL_FLOW;
    }

    /**
     * Nothing is cached here, so clearing has no effect.
     */
    @Override
    public void clear() {
    }
  }

  private static boolean isReferenceToContextClass(PhpExpression expression) {
    // $this is recognised on any expression, while self and static are checked only on
    // ClassReference.
    if (PhpLangUtil.isThisReference(expression)) return true;
    if (expression instanceof ClassReference) {
      return PhpLangUtil.isSelfReference((ClassReference) expression) || PhpLangUtil.isStaticReference(expression);
    }
    return false;
  }
}
