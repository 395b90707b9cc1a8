/*
 * Implements the PSI element for a PHP variable, which also serves as its own reference. The name
 * comes from the stub when one is loaded, and otherwise from the `$name` token. Resolution starts
 * from the nearest scope holder. A `DeclarationCollector` walk builds a name-to-declarations map
 * for that scope, and the map is cached on the scope element until the next PSI change. Results
 * are filtered to declarations placed before the variable. They are then lifted into enclosing
 * functions when a closure `use` list or an arrow function reaches outward, and names that are
 * globals fall back to project-wide lookup. The same declaration maps feed completion variants,
 * type signatures and doc-comment types.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.PhpGlobalsArrayIndexCompletionProvider;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpGlobalVariableTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalArrayAccessAssignmentIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalVariableFakeElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class VariableImpl extends PhpNamedElementImpl<PhpVariableStub> implements Variable {
  private static final Logger LOG = Logger.getInstance(VariableImpl.class);
  /**
   * Orders declarations by text offset. TreeSets built with it treat two elements at the same
   * offset as one, so they keep only the first added.
   */
  private static final OffsetComparator OFFSET_COMPARATOR = new OffsetComparator();

  private static final TokenSet VARIABLE_TOKENS = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.VARIABLE_NAME);

  /**
   * Used by `multiResolve`; it runs `resolveGlobal` and wraps each declaration it returns as a
   * resolve result.
   */
  private static final ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER =
    (expression, incompleteCode) -> {
      Collection<? extends PhpNamedElement> globals = expression.resolveGlobal(incompleteCode);
      return PsiElementResolveResult.createResults(globals);
    };

  /**
   * Cache keys for the scope maps stored on scope elements. There is one key per lookup mode,
   * because the global mode applies different write-access rules and yields a different map.
   */
  private static final Key<CachedValue<Map<String, TreeSet<PhpNamedElement>>>> CHILDREN_TO_PROCESS_KEY = Key.create("php.variables.scope");
  private static final Key<CachedValue<Map<String, TreeSet<PhpNamedElement>>>> CHILDREN_TO_PROCESS_KEY_GLOBAL = Key
    .create("php.variables.scope.global");

  public VariableImpl(ASTNode node) {
    super(node);
  }

  public VariableImpl(PhpVariableStub stub) {
    super(stub, PhpStubElementTypes.VARIABLE);
  }

  @Override
  @NotNull
  @NlsSafe
  public String getName() {
    // The green stub is checked first so the name can be read without loading the AST. Without a
    // readable name token, the result is an empty string.
    final PhpVariableStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    if (canReadName()) {
      final String name = getNameNode().getText();
      // Drops the leading `$`, so the token `$foo` gives `foo`.
      return name.charAt(0) == '$' ? name.substring(1) : name;
    }
    return "";
  }

  @Override
  @NotNull
  public CharSequence getNameCS() {
    // Same order as `getName` (stub, then AST), but without the `canReadName` check. A missing
    // name node gives an empty sequence, and the emptiness test keeps `charAt(0)` from failing on
    // it.
    final PhpVariableStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    ASTNode nameNode = getNameNode();
    CharSequence name = nameNode != null ? nameNode.getChars() : "";
    return !name.isEmpty() && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
  }

  @Override
  public ASTNode getNameNode() {
    // Returns the first child that is a `VARIABLE` or `VARIABLE_NAME` token, or null when neither
    // is present.
    return getNode().findChildByType(VARIABLE_TOKENS);
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renaming is skipped when the name can't be read or already matches under
    // `equalsVariableNames`.
    if (canReadName() && !PhpLangUtil.equalsVariableNames(getName(), name)) {
      ASTNode nameNode = getNameNode();
      assert nameNode != null;
      // A throwaway variable is built with the new name, keeping whether the old token started
      // with `$`, and only its name node is moved into this tree.
      final ASTNode newNameNode = PhpPsiElementFactory.createVariable(getProject(), name, nameNode.getChars().charAt(0) == '$').getNameNode();
      if (newNameNode != null) {
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpVariable(this);
  }

  @Override
  public boolean isDeclarationGlobal() {
    // Counts pass-by-reference arguments in global mode as declarations, whereas `isDeclaration`
    // checks them in local mode.
    return isWriteAccess();
  }

  @Override
  public boolean isDeclaration() {
    return isWriteAccess(false);
  }

  @Override
  public boolean canReadName() {
    final ASTNode node = getNode();
    // The name is readable only for a plain `$name` token or a variable-name token. Variable variables such as `$$a`
    // contain a DOLLAR child and are rejected.
    return node.getChildren(null).length > 0 && node.findChildByType(PhpTokenTypes.DOLLAR) == null &&
           node.findChildByType(VARIABLE_TOKENS) != null;
  }

  @Override
  public PsiReference getReference() {
    // Only a variable with a readable name acts as a reference; variable variables have none.
    return canReadName() ? this : null;
  }

  @Override
  @NotNull
  public PsiElement getElement() {
    return this;
  }

  @Override
  @NotNull
  public TextRange getRangeInElement() {
    // The range covers the whole element text, including the `$`.
    return new TextRange(0, getTextLength());
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String s) throws IncorrectOperationException {
    return setName(s);
  }

  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    throw new UnsupportedOperationException("Method bindToElement is not yet implemented in " + this.getClass().getName());
  }

  /**
   * A name match alone is not enough. The target must share this variable's scope holder, or it
   * must be the class that owns the method for `$this`, or it must appear among the resolve
   * results.
   */
  public boolean isReferenceTo(@NotNull PsiElement psiElement) {
    if (psiElement instanceof PhpClass && PhpLangUtil.isThisReference(this) ||
        (psiElement instanceof Variable || psiElement instanceof Parameter || psiElement instanceof PhpDocVariable) &&
        PhpLangUtil.equalsVariableNames(getNameCS(), ((PhpNamedElement)psiElement).getNameCS())) {
      PsiElement scopeHolder = PhpPsiUtil.getParentByCondition(this, PhpScopeHolder.INSTANCE_OF);

      // Same enclosing scope holder with a matching name counts as a reference without resolving.
      if (PhpPsiUtil.getParentByCondition(psiElement, PhpScopeHolder.INSTANCE_OF) == scopeHolder) {
        return true;
      }

      // For `$this` inside a method with no shared scope holder, the only accepted target is the
      // method's containing class.
      if (PhpLangUtil.isThisReference(this) && scopeHolder instanceof Method) {
        return psiElement == ((Method)scopeHolder).getContainingClass();
      }

      // Last resort is full resolution. Any global fake element among the results also counts as a
      // match.
      for (ResolveResult result : multiResolve(false)) {
        PsiElement element = result.getElement();

        if (psiElement == element || element instanceof PhpGlobalVariableFakeElement) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isSoft() {
    return false;
  }

  @Override
  @NotNull
  public SearchScope getUseScope() {
    // Usages are searched only inside the nearest enclosing `Function`. Variables outside any
    // function keep the superclass scope.
    Function f = PhpPsiUtil.getParentOfClass(this, Function.class);
    if (f != null) {
      return new LocalSearchScope(f);
    } 
    return super.getUseScope();
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getVarPresentation(this);
  }

  public boolean isWriteAccess() {
    return isWriteAccess(true);
  }

  /**
   * True for syntactic writes, or for passing the variable to a by-reference parameter, checked in
   * the given mode.
   */
  public boolean isWriteAccess(final boolean global) {
    return isLocalWriteAccess(this) ||
           PhpCodeInsightUtil.isPassByRefParameter(this, global);
  }

  /**
   * Decides from the parent context whether the element is written. Array-expression wrappers are
   * climbed first, so in `$a['k'] = 1` the access expression, not `$a`, is compared against the
   * assignment target.
   */
  public static boolean isLocalWriteAccess(PsiElement variable) {
    PsiElement that = variable;
    PsiElement parent = variable.getParent();
    if (parent == null) {
      return false;
    }

    IElementType parentType = parent.getNode().getElementType();

    // After this loop, `that` is the outermost array wrapper and `parent` is the first non-array
    // ancestor.
    while (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      that = parent;
      parent = parent.getParent();
      parentType = parent.getNode().getElementType();
    }

    // Any element on the target side of a `list(...) = ...` or `[...] = ...` counts as written.
    if (inMultiAssignment(parent)) {
      return true;
    }

    if (parent instanceof AssignmentExpression) {
      return ((AssignmentExpression)parent).getVariable() == that;
    }

    // `unset($a)`, prefix or postfix write expressions such as `++$a` or `$a--`, and `static $a`
    // all write their variable.
    if (parent instanceof PhpUnset) {
      return true;
    }
    else if (parent instanceof UnaryExpression &&
             (parentType == PhpElementTypes.INFIX_WRITE_EXPRESSION || parentType == PhpElementTypes.POSTFIX_EXPRESSION)) {
      return true;
    }
    else if (PhpElementTypes.STATIC_STATEMENT.equals(parentType)) {
      return true;
    }
    else {
      // In `foreach ($xs as $k => $v)`, the key, the value and any listed destructuring variables
      // are written, but the iterated expression is not.
      if (parent instanceof ForeachStatement foreach) {
        return foreach.getKey() == variable ||
               foreach.getValue() == variable ||
               foreach.getVariables().contains(variable);
      }
      else if (parent instanceof Catch) {
        return ((Catch)parent).getException() == variable;
      }
      else if (parent instanceof PhpUseList) {
        return true;
      }
      else if (parent instanceof Global) {
        // A variable directly listed in a `global` statement is a write; `find` returns -1 when it
        // is absent.
        return ArrayUtilRt.find(((Global)parent).getVariables(), variable) > -1;
      }
    }

    return false;
  }

  /**
   * Finds the nearest multi-assignment without crossing a statement boundary. It is true unless
   * the element lies inside the assigned value: in `list($a, $b) = $c`, `$a` gives true and `$c`
   * gives false.
   */
  public static boolean inMultiAssignment(PsiElement parent) {
    MultiassignmentExpression multi =
      (MultiassignmentExpression)PhpPsiUtil.getParentByCondition(parent, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    return multi != null && !PsiTreeUtil.isAncestor(multi.getValue(), parent, false);
  }

  @NotNull
  public static LookupElement[] getVariableVariants(@NotNull PsiElement point, boolean includeGlobal) {
    return getVariableVariants(point, null, includeGlobal);
  }

  /**
   * Builds completion items in a fixed order. Local and outer-scope declarations come first,
   * deduplicated by name, then `$this`, then project globals, then `$value` for property hooks.
   * The `locals` set keeps later groups from repeating a local name.
   */
  public static LookupElement @NotNull [] getVariableVariants(@NotNull PsiElement point, @org.jetbrains.annotations.Nullable PsiElement originalPosition, boolean includeGlobal) {
    final Project project = point.getProject();
    Set<String> locals = new HashSet<>();

    Collection<LookupElement> allVariants = new ArrayList<>();
    for (@NotNull PhpNamedElement namedElement : getDeclarationsUnionWithExternalRefs(point)) {
      // Skips the declaration that encloses the caret position, so a variable being typed does not
      // suggest itself.
      if (originalPosition != null && namedElement.getContainingFile() == originalPosition.getContainingFile() && PsiTreeUtil
        .isAncestor(namedElement, originalPosition, false)) {
        continue;
      }
      String name = namedElement.getName();
      if (locals.add(name)) {
        LookupElement lookupElement = PhpVariantsUtil.getLookupElementForVariable(namedElement);
        if (lookupElement != null) {
          allVariants.add(lookupElement);
        }
      }
    }

    // Lookup stops at a class boundary. `$this` is offered only in a non-static method whose
    // containing class is found, and only if no local already provides it.
    Method method = PsiTreeUtil.getParentOfType(point, Method.class, true, PhpClass.class);
    if (!locals.contains("this") && method != null && !method.isStatic()) {
      PhpClass phpClass = method.getContainingClass();
      if (phpClass != null) {
        allVariants.add(PhpLookupElement.createKeywordLookupElement("this", PhpVariableIndex.KEY, PhpIcons.VARIABLE,
                                                                    phpClass.getType(),
                                                                    project,
                                                                    PhpVariableInsertHandler.getInstance()));
      }
    }

    if (includeGlobal) {
      PhpIndex phpIndex = PhpIndex.getInstance(project);
      // Passing null lists every variable name in the index. Empty names are dropped, along with
      // names already shown as locals.
      Collection<String> globalNames = phpIndex.getAllVariableNames(null);
      List<LookupElement> globals = new ArrayList<>(globalNames.size());

      for (String global : globalNames) {
        if (StringUtil.isNotEmpty(global) && !locals.contains(global)) {
          globals.add(PhpLookupElement.createVariableElement(project, global));
        }
      }

      // Adds names assigned through the globals array, except those already in the index name
      // list.
      for (String name : PhpGlobalArrayAccessAssignmentIndex.getAllVariableNames(project)) {
        if (!globalNames.contains(name)) {
          globals.add(createGlobalArrayAccessElement(project, name));
        }
      }

      allVariants.addAll(globals);
    }

    // In a property hook, `$value` is offered only when no local has that name and the hook's
    // first parameter is absent or is itself named `value` (ignoring case). It is typed with the
    // field's declared type.
    if (!locals.contains("value") && method instanceof PhpPropertyHook) {
      final Parameter param = ((PhpPropertyHook)method).getParameter(0);
      if (param != null && !param.getName().equalsIgnoreCase("value")) {
        // A first hook parameter with a different name replaces `$value`, so the collected items
        // are returned without it.
        return allVariants.toArray(LookupElement.EMPTY_ARRAY);
      }

      final Field field = ((PhpPropertyHook)method).getContainingField();
      if (field != null) {
        allVariants.add(PhpLookupElement.createKeywordLookupElement("value",
                                                                    PhpVariableIndex.KEY,
                                                                    PhpIcons.VARIABLE,
                                                                    field.getDeclaredType(),
                                                                    project,
                                                                    PhpVariableInsertHandler.getInstance()));
      }
    }

    return allVariants.toArray(LookupElement.EMPTY_ARRAY);
  }

  @NotNull
  private static LookupElementBuilder createGlobalArrayAccessElement(Project project, String name) {
    return LookupElementBuilder.create(name)
      .withInsertHandler(PhpVariableInsertHandler.getInstance())
      .withExpensiveRenderer(new LookupElementRenderer<>() {
        @Override
        public void renderElement(LookupElement element, LookupElementPresentation presentation) {
          presentation.setItemText(name);
          PhpGlobalsArrayIndexCompletionProvider.renderGlobalVariableFromGlobalsArray(project, presentation, name);
        }
      });
  }

  @NotNull
  public static Collection<? extends PhpNamedElement> getDeclarationsUnionWithExternalRefs(@NotNull PsiElement point) {
    TreeSet<PhpNamedElement> result = createVariableDeclarationsSet();
    final Set<? extends PhpNamedElement> declarations = collectDeclarations(point, false, null);
    result.addAll(declarations);
    result.addAll(updateDeclarationsWithExternalRef(declarations, point, null));
    return result;
  }

  @Override
  @org.jetbrains.annotations.Nullable
  public PsiElement resolve() {
    // Collapses the multi-resolve results into one element, using the tie-breaking rules of
    // `getLeastByPathAndOffset`.
    return getLeastByPathAndOffset(multiResolve(false));
  }

  @org.jetbrains.annotations.Nullable
  public static PsiElement getLeastByPathAndOffset(ResolveResult @NotNull [] results) {
    if (results.length == 0) {
      return null;
    }

    if (results.length > 1) {
      PsiElement result = null;
      int resultId = Integer.MAX_VALUE;
      int resultTextOffset = Integer.MAX_VALUE;
      Boolean isFake = null;

      for (ResolveResult aR : results) {
        final PsiElement candidate = aR.getElement();

        if (candidate != null && candidate.isValid()) {
          // A light file is mapped to the file it was created from, so in-memory copies rank with
          // the original. Files without an id get 0.
          VirtualFile f = candidate.getContainingFile().getVirtualFile();
          if (f instanceof LightVirtualFile) {
            f = ((LightVirtualFile)f).getOriginalFile();
          }
          int candidateId = f instanceof VirtualFileWithId ? ((VirtualFileWithId)f).getId() : 0;
          boolean candidateIsFake = candidate instanceof FakePsiElement;

          // Once a real element has been chosen, no fake candidate can replace it, even from a
          // lower file id.
          if (candidateIsFake && isFake == Boolean.FALSE) {
            continue;
          }

          // A real candidate always replaces a fake one, whatever its file id.
          if (candidateId < resultId || (!candidateIsFake && isFake == Boolean.TRUE)) {
            int candidateTextOffset = candidate.getTextOffset();
            result = candidate;
            isFake = candidateIsFake;
            resultId = candidateId;
            resultTextOffset = candidateTextOffset;
          }
          else if (candidateId == resultId) {
            int candidateTextOffset = candidate.getTextOffset();
            if (candidateTextOffset < resultTextOffset) {
              result = candidate;
              isFake = candidateIsFake;
              resultTextOffset = candidateTextOffset;
            }
          }
        }
      }

      return result;
    }

    // A single result is returned without the validity check applied above.
    return results[0].getElement();
  }

  /**
   * Complete-code resolution goes through `ResolveCache` with recursion prevention.
   * Incomplete-code resolution runs the resolver directly each time and is not cached.
   */
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    if (!incompleteCode) {
      return ResolveCache.getInstance(getProject()).resolveWithCaching(
        this, MY_RESOLVER, true, false
      );
    }
    else {
      return MY_RESOLVER.resolve(this, true);
    }
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    return getType();
  }

  @NotNull
  public static Set<? extends PhpNamedElement> resolveLocal(@NotNull final VariableImpl variable) {
    // Local resolution disables global lookup, so only write-style declarations in this file's
    // scope are candidates.
    return variable.resolveInFile(false);
  }

  @NotNull
  private Set<? extends PhpNamedElement> resolveInFile(final boolean allowGlobalLookup) {
    // The stream comes from an offset-ordered set, and the `LinkedHashSet` keeps that order for
    // callers that take the first element.
    return resolveVariables(allowGlobalLookup).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Returns the containing class for $this, otherwise the declarations of this variable placed before it
   */
  @ApiStatus.Internal
  @NotNull
  public Stream<? extends PhpNamedElement> resolveVariables(boolean allowGlobalLookup) {
    // The check ignores case. If `$this` has no containing class, it falls through to ordinary
    // declaration lookup.
    if ("this".equalsIgnoreCase(getName())) {
      PhpClass aClass = PhpClassImpl.getContainingClass(this);
      if (aClass != null) {
        return Stream.of(aClass);
      }
    }

    // The filter keeps declarations starting at or before this variable, including the variable
    // itself. In `$a = 1; echo $a; $a = 2;`, the `$a` in `echo` sees only the first assignment.
    final int variableOffset = getTextRange().getStartOffset();

    return collectDeclarations(this, allowGlobalLookup, getName()).stream().filter(
      declaration -> declaration.getTextRange().getStartOffset() <= variableOffset // filter after declarations
    );
  }

  @NotNull
  private static TreeSet<PhpNamedElement> createVariableDeclarationsSet() {
    return new TreeSet<>(OFFSET_COMPARATOR);
  }

  /**
   * Collects only var-s
   */
  public static Set<? extends PhpNamedElement> collectDeclarations(@NotNull final PsiElement position,
                                                                   final boolean allowGlobalLookup,
                                                                   @org.jetbrains.annotations.Nullable final String name) {
    // File-level code, or a position with no scope holder, uses the original file. A completion
    // copy is therefore searched through the file it was copied from.
    PsiElement scope = PhpPsiUtil.getScopeHolder(position);
    PsiFile containingFile = position.getContainingFile().getOriginalFile();

    if (scope == null || scope instanceof PsiFile) {
      scope = containingFile;
    }

    return collectDeclarationsByScope(scope, allowGlobalLookup, name);
  }

  public static Set<? extends PhpNamedElement> collectDeclarationsByScope(@NotNull final PsiElement scope,
                                                                          final boolean allowGlobalLookup,
                                                                          @org.jetbrains.annotations.Nullable final String name) {
    // With a null name, every name's declarations are merged into one offset-ordered set. With a
    // name, the exact-key set is returned as a read-only view. A missing map or name gives an
    // empty set.
    Map<String, TreeSet<PhpNamedElement>> scopeMap = getCachedScopeMap(scope, allowGlobalLookup);
    if (scopeMap != null) {
      if (name == null) {
        TreeSet<PhpNamedElement> decls = createVariableDeclarationsSet();

        Collection<TreeSet<PhpNamedElement>> treeSetCollection = scopeMap.values();
        for (TreeSet<PhpNamedElement> phpNamedElements : treeSetCollection) {
          decls.addAll(phpNamedElements);
        }
        return decls;
      }
      else if (scopeMap.containsKey(name)) {
        return Collections.unmodifiableSortedSet(scopeMap.get(name));
      }
    }
    return Collections.emptySet();
  }

  /**
   * Each mode has its own key, and both values are dropped on any PSI modification count change. A
   * file edit therefore rebuilds the maps on next access.
   */
  private static Map<String, TreeSet<PhpNamedElement>> getCachedScopeMap(@NotNull final PsiElement scope, boolean allowGlobalLookup) {
    if (allowGlobalLookup) {
      return CachedValuesManager.getCachedValue(
        scope, CHILDREN_TO_PROCESS_KEY_GLOBAL,
        () -> CachedValueProvider.Result.create(
          doFetchScopeMap(scope, true), PsiModificationTracker.MODIFICATION_COUNT)
      );
    }
    else {
      return CachedValuesManager.getCachedValue(
        scope, CHILDREN_TO_PROCESS_KEY,
        () -> CachedValueProvider.Result.create(
          doFetchScopeMap(scope, false), PsiModificationTracker.MODIFICATION_COUNT)
      );
    }
  }

  /**
   * The visitor walks the whole subtree and records declarations under the innermost scope
   * element. Only the map recorded for `scope` itself is returned. Declarations recorded under
   * nested functions, methods, classes or namespaces are not part of the result, and when nothing
   * was recorded for `scope` the map is empty.
   */
  private static Map<String, TreeSet<PhpNamedElement>> doFetchScopeMap(@NotNull final PsiElement scope, boolean allowGlobalLookup) {
    Map<String, TreeSet<PhpNamedElement>> scopeMap = Collections.emptyMap();
    final DeclarationCollector collector = new DeclarationCollector(allowGlobalLookup);
    scope.accept(collector);
    final Map<PsiElement, Map<String, TreeSet<PhpNamedElement>>> all = collector.myAllDecls;
    for (PsiElement psiElement : all.keySet()) {
      if (psiElement == scope) {
        scopeMap = all.get(psiElement);
      }
    }

    return scopeMap;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // Superglobal names skip local lookup entirely.
    boolean superGlobal = SUPERGLOBALS.contains(getName());
    Collection<? extends PhpNamedElement> result = !superGlobal ? resolveInFile(true) : EMPTY_SET;
    // Project-wide lookup is used for superglobals, for top-level variables with no local
    // declaration, and when the earliest local declaration sits in a `global` statement. In
    // `function f() { global $db; echo $db; }`, `$db` therefore resolves to global definitions.
    boolean globOnly = superGlobal
                       || PhpPsiUtil.getParentOfClass(this, false, Function.class) == null && result.isEmpty()
                       || !result.isEmpty()
                          && PhpPsiUtil.getParentOfClass(result.iterator().next(), Global.class) != null;

    if (globOnly) {
      final Collection<? extends PhpNamedElement> glob = PhpGlobalVariableTP.resolveGlobalVariables(getProject(), getName());

      //note: no best matching stuff here
      if (!glob.isEmpty()) {
        result = glob;
      }
    }
    // Declarations reached through closure `use` lists or arrow functions are then swapped for
    // those of the enclosing scopes.
    result = updateDeclarationsWithExternalRef(result, this, getName());

    return result;
  }

  public static Collection<? extends PhpNamedElement> collectDeclarationsWithExternalRef(@NotNull PsiElement element,
                                                                                         final boolean allowGlobalLookup,
                                                                                         @org.jetbrains.annotations.Nullable String name) {
    final Set<? extends PhpNamedElement> declarations = collectDeclarations(element, allowGlobalLookup, name);
    return updateDeclarationsWithExternalRef(declarations, element, name);
  }

  /**
   * Climbs outward one enclosing function at a time. Each climb happens while a declaration sits
   * in a closure `use` list or the function is an arrow function. Each step replaces, not merges,
   * the declarations with those found in the parent scope under the same name filter. It stops
   * when that scope has none or no enclosing function remains.
   */
  private static Collection<? extends PhpNamedElement> updateDeclarationsWithExternalRef(@NotNull Collection<? extends PhpNamedElement> declarations,
                                                                                         @NotNull PsiElement element,
                                                                                         @org.jetbrains.annotations.Nullable String name) {
    Function my = PhpPsiUtil.getParentOfClass(element, true, Function.class);
    while (hasReferencesToExternalScope(declarations, my)) {
      // For `$x = 1; $f = function() use ($x) { return $x; };`, the inner `$x` resolves to the
      // use-list entry. That entry triggers one climb, which returns the outer declarations of
      // `x`.
      final Set<? extends PhpNamedElement> declarationFromParenScope = collectDeclarations(my.getParent(), false, name);
      if (declarationFromParenScope.isEmpty()) {
        break;
      }
      declarations = declarationFromParenScope;
      my = PhpPsiUtil.getParentOfClass(my, true, Function.class);
    }
    return declarations;
  }

  private static boolean hasReferencesToExternalScope(@NotNull Collection<? extends PhpNamedElement> declarations, @org.jetbrains.annotations.Nullable Function my) {
    return my != null && (hasExternalRefInDeclaration(declarations) || my.isClosure() && FunctionImpl.isShortArrowFunction(my));
  }

  /**
   * Only elements with no stub, or whose stub parent is a closure, are checked. For those, a
   * parent that is a `use` list marks an outward reference.
   */
  private static boolean hasExternalRefInDeclaration(@NotNull Collection<? extends PhpNamedElement> result) {
    for (PhpNamedElement element : result) {
      StubElement<?> stub = element instanceof StubBasedPsiElementBase ? ((StubBasedPsiElementBase<?>)element).getStub() : null;
      if (stub == null || stubParentIsClosure(stub)) {
        if (element.getParent() instanceof PhpUseList) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean stubParentIsClosure(@NotNull final StubElement<?> stub) {
    final PsiElement psi = stub.getParentStub().getPsi();
    return psi instanceof Function && ((Function)psi).isClosure();
  }

  @NotNull
  public Collection<String> getSignatureParts() {
    return getSignatures(this);
  }

  /**
   * Produces type signature strings. `$this` inside a method of a class gives that class's FQN
   * signature. Otherwise the earliest suitable local declaration supplies the type, then a call
   * argument supplies a parameter signature, and the fallback is a variable signature by name.
   */
  @NotNull
  private static Collection<String> getSignatures(VariableImpl variable) {
    boolean isThis = "this".equalsIgnoreCase(variable.getName());

    if (isThis) {
      Function f = PhpPsiUtil.getParentOfClass(variable, Function.class);
      if (f instanceof Method) {
        PhpClass phpClass = PhpPsiUtil.getParentOfClass(variable, PhpClass.class);
        if (phpClass != null) {
          return Collections.singleton(PhpTypeSignatureKey.CLASS.sign(phpClass.getFQN()));
        }
      }

      return Collections.singleton("\\null"); //outside a class => cannot be an object
    }

    PhpNamedElement decl = ContainerUtil.find(resolveLocal(variable), d -> variable.isSuitableDeclaration(d));
    if (decl != null) {
      // Variadic parameters give no signatures.
      if (decl instanceof Parameter && ((Parameter)decl).isVariadic()) {
        return Collections.emptyList();
      }
      // When the declaration is this variable itself and it has a doc type, the doc type wins over
      // the inferred type.
      PhpType type = variable == decl && !variable.getDocType().isEmpty() ? variable.getDocType() : decl.getType();

      return type
        .getTypesWithParametrisedParts().stream()
        .filter(s -> !PhpType.isPrimitiveType(PhpType.removeParametrisedType(s)) &&
                     !PhpType.isPluralPrimitiveType(PhpType.removeParametrisedType(s)))
        .map(PhpTypeSignatureKey.CLASS::signIfUnsigned)
        .collect(Collectors.toList());
    }

    final List<String> element = getSignaturesFromFunctionCall(variable);
    if (!element.isEmpty()) {
      return element;
    }

    return Collections.singleton(PhpTypeSignatureKey.VARIABLE.sign(variable.getName()));
  }

  @NotNull
  public static List<String> getSignaturesFromFunctionCall(@org.jetbrains.annotations.Nullable Variable variable) {
    if (variable != null && variable.getParent() instanceof ParameterList) {
      final PsiElement element = variable.getParent().getParent();
      if (element instanceof FunctionReference) {
        return ContainerUtil.map(((FunctionReference)element).getSignatureParts(),
                                 s -> PhpTypeSignatureKey.PARAMETER.sign(s + "." + PhpCodeInsightUtil.getParameterIndex(variable)));
      }
    }
    return Collections.emptyList();
  }

  /**
   * Parameters and doc variables always qualify. Anything inside a `global` statement, or a
   * variable sitting directly in an argument list, never does. Other variables qualify only when
   * they are declarations.
   */
  private boolean isSuitableDeclaration(final PhpNamedElement decl) {
    final PsiElement parent = decl.getParent();
    if (decl instanceof Parameter || decl instanceof PhpDocVariable) {
      return true;
    }
    else if (PhpPsiUtil.getParentOfClass(decl, Global.class) != null || parent instanceof ParameterList) {
      return false;
    }
    else if (decl instanceof Variable && ((Variable)decl).isDeclaration()) {
      if (PhpPsiUtil.getParentOfClass(decl, Global.class) != null) {
        return false;
      }

      // An assignment target is rejected when this variable lies in the assigned value. So in `$a
      // = $a + 1` the right-hand `$a` does not take its type from the left one.
      if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == decl ||
          parent instanceof MultiassignmentExpression && ((MultiassignmentExpression)parent).getVariables().contains(decl)) {
        return !PsiTreeUtil.isAncestor(((AssignmentExpression)parent).getValue(), this, false);
      }
      else if (PhpPsiUtil.getParentOfClass(decl, Global.class) != null) {
        return false;
      }
      return true;
    }
    return false;
  }

  @NotNull
  public String getImmediateNamespaceName() {
    return "";
  }

  public boolean isAbsolute() {
    return false;
  }

  @Override
  @NotNull
  public PhpType getType() {
    // The type is taken from the stub when it is loaded, which avoids loading the AST.
    @SuppressWarnings("unchecked")
    PhpTypedStub<Variable> stub = (PhpTypedStub<Variable>)getGreenStub();
    return stub != null ? stub.getType() : super.getType();
  }

  @Override
  @NotNull
  public PhpType getDocType() {
    // Without a doc comment, the result is the shared empty type. Otherwise it is the union of the
    // standard `@var` tags and the custom var tags whose variable name matches this one.
    PhpDocComment comment = getDocComment();
    if (comment == null) {
      return PhpType.EMPTY;
    }
    PhpType res = new PhpType();
    getCurrentVarTags(comment).forEach(res::add);
    customTagsForVariable(comment).forEach(res::add);

    return res;
  }

  public Collection<PhpDocParamTag> getCurrentVarTags(PhpDocComment comment) {
    if (comment == null) {
      return Collections.emptyList();
    }
    // Keeps only the var tags that name this variable, compared with PHP variable-name rules.
    return ContainerUtil.filter(((PhpDocCommentImpl)comment).getVarTags(), t -> PhpLangUtil.equalsVariableNames(t.getVarName(), getName()));
  }

  @NotNull
  public Stream<PhpDocTag> customTagsForVariable(PhpDocComment comment) {
    // Custom tags are matched by the variable name read from the tag.
    return customVarTags(comment).stream().filter(tag -> PhpLangUtil.equalsVariableNames(PhpDocParamTagImpl.getVarName(tag), getName()));
  }

  @NotNull
  public static Collection<PhpDocTag> customVarTags(PhpDocComment comment) {
    // Collects the custom var tags found in the comment.
    return PhpCustomDocTagTypeProvider.getTypeFromCustomTag(comment, PhpCustomDocTagTypeProvider::getVarTag);
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    // Only the comment's primary var tag is added here, and only when it names this variable. The
    // set merges duplicates.
    return Stream.concat(customTagsForVariable(getDocComment()), Stream.ofNullable(getDocTag(this))).collect(Collectors.toSet());
  }

  @org.jetbrains.annotations.Nullable
  public static PhpDocParamTag getDocTag(@NotNull Variable variable) {
    final PhpDocComment docComment = variable.getDocComment();
    if (docComment != null) {
      final PhpDocParamTag varTag = docComment.getVarTag();
      return varTag != null && PhpLangUtil.equalsVariableNames(varTag.getVarName(), variable.getName()) ? varTag : null;
    }
    return null;
  }

  @Override
  @org.jetbrains.annotations.Nullable
  public PhpDocComment getDocComment() {
    // Looks for the doc comment attached to the enclosing statement, stopping at a group
    // statement, and otherwise uses the superclass lookup.
    PhpDocComment docComment = PhpPsiUtil.getDocCommentFor(
      this, element -> PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF, GroupStatement.INSTANCEOF)
    );
    return docComment != null ? docComment : super.getDocComment();
  }

  /**
   * Variables inside string literals are never counted.
   */
  public static boolean isVariableVariable(@NotNull Variable variable) {
    if (!(variable.getParent() instanceof StringLiteralExpression)) {
      // An unreadable name whose first child is a variable or array access marks a dynamic name
      // such as `$$a`.
      if (!variable.canReadName()) {
        PhpPsiElement child = variable.getFirstPsiChild();
        return child instanceof Variable || child instanceof ArrayAccessExpression;
      }
      else if (PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true), PhpTokenTypes.ARROW) &&
               !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(variable, true), PhpTokenTypes.chLPAREN)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks a subtree and stores each declaration under the innermost scope element on `myScope`: a
   * file, namespace, function, method or class. The depth limit caps recursion, and
   * `myPossibleWrites` holds names already recorded, ignoring case, across the whole walk.
   */
  private static class DeclarationCollector extends PhpRecursiveElementVisitor {
    private static final int MAX_TREE_DEPTH = 200;

    private final Stack<PsiElement> myScope = new Stack<>();
    private Map<String, TreeSet<PhpNamedElement>> myDecls;
    private final Map<PsiElement, Map<String, TreeSet<PhpNamedElement>>> myAllDecls = new WeakHashMap<>();
    private final boolean global;
    private int myDepth = 0;
    private final Collection<String> myPossibleWrites = CollectionFactory.createCaseInsensitiveStringSet();

    DeclarationCollector(boolean global) {
      myDecls = new HashMap<>();
      this.global = global;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      try {
        // Children are not visited once the counter passes `MAX_TREE_DEPTH`. The `finally` block
        // keeps the counter balanced, even when a visit throws.
        if (myDepth++ <= MAX_TREE_DEPTH) {
          super.visitElement(element);
        }
      }
      finally {
        myDepth--;
      }
    }

    @Override
    public void visitPhpFile(PhpFile phpFile) {
      // Each scope kind is pushed before its children are visited and popped after. Sibling scopes
      // therefore keep separate maps.
      myScope.push(phpFile);
      super.visitPhpFile(phpFile);
      myScope.pop();
    }

    @Override
    public void visitPhpFunction(Function function) {
      myScope.push(function);
      super.visitPhpFunction(function);
      myScope.pop();
    }

    @Override
    public void visitPhpNamespace(PhpNamespace namespace) {
      myScope.push(namespace);
      super.visitPhpNamespace(namespace);
      myScope.pop();
    }

    @Override
    public void visitPhpMethod(Method method) {
      myScope.push(method);
      super.visitPhpMethod(method);
      myScope.pop();
    }

    @Override
    public void visitPhpClass(PhpClass phpClass) {
      myScope.push(phpClass);
      super.visitPhpClass(phpClass);
      myScope.pop();
    }

    @Override
    public void visitPhpVariable(Variable element) {
      // Writes are always recorded. In local mode, the first occurrence of a name is recorded even
      // when it is only read, so a variable that is never assigned still resolves to its first
      // use.
      if (element.isWriteAccess(global) ||
          (!global && !myPossibleWrites.contains(element.getName()))) {
        myPossibleWrites.add(element.getName());
        save(element);
      }
    }

    @Override
    public void visitPhpParameter(Parameter parameter) {
      // Parameters are saved unconditionally.
      save(parameter);
    }

    @Override
    public void visitPhpDocVariable(PhpDocVariable expression) {
      PhpDocTag tag = PhpPsiUtil.getParentOfClass(expression, PhpDocTag.class);
      if (tag != null) {
        final String name = tag.getName();
        // Only `@var` and `@type` tags declare variables. Such a tag is skipped when a written
        // variable in the comment's owner carries it, because that variable is itself saved as the
        // declaration.
        if ("@var".equals(name) || "@type".equals(name)) {
          PhpDocComment docComment = PhpPsiUtil.getParentOfClass(tag, PhpDocComment.class);
          if (docComment == null || !isDocCommentWithOwnerVariableToSave(tag, docComment)) {
            save(expression);
          }
        }
      }
    }

    private static boolean isDocCommentWithOwnerVariableToSave(PhpDocTag tag, PhpDocComment docComment) {
      // True when any variable under the comment's owner lists this tag among its doc tags and is
      // written in place.
      return ContainerUtil.exists(PsiTreeUtil.findChildrenOfAnyType(docComment.getOwner(), Variable.class), child -> {
        Variable v = child;
        return v.getDocTags().contains(tag) && isLocalWriteAccess(v);
      });
    }

    private void save(PhpNamedElement namedElement) {
      // If the walk began below every scope kind, the containing file becomes the scope, and it
      // stays on the stack for the rest of the walk.
      if (myScope.isEmpty()) {
        myScope.push(namedElement.getContainingFile());
      }
      // Fetches or creates the map for the current scope, then the offset-ordered set for the
      // name. Duplicate names accumulate, and identical offsets collapse.
      myDecls = myAllDecls.get(myScope.peek());
      if (myDecls == null) {
        myDecls = new HashMap<>();
        myAllDecls.put(myScope.peek(), myDecls);
      }

      String name = namedElement.getName();
      TreeSet<PhpNamedElement> decls = myDecls.get(name);
      if (decls == null) {
        decls = createVariableDeclarationsSet();
        myDecls.put(name, decls);
      }
      decls.add(namedElement);
    }
  }

  private static class OffsetComparator implements Comparator<PhpNamedElement> {
    public int compare(PhpNamedElement o1, PhpNamedElement o2) {
      // Text offsets are non-negative ints, so the subtraction cannot overflow. Equal offsets
      // compare as 0.
      return o1.getTextOffset() - o2.getTextOffset();
    }
  }
}
