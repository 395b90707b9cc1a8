/*
 * Builds and resolves PSI references for PHP callback strings, where a string names a function,
 * variable, class or class member. Static factories check that the element is a STRING element and
 * pick a subclass. Each subclass's multiResolve reads the string through
 * PhpCallbackFunctionUtil.getCallbackString and looks it up: function and class lookups try the
 * containing file's top-level definitions before PhpIndex, and variables are gathered by
 * VariableImpl. Member references first find the owning classes, then search each one for a method
 * or field. Function, variable and class references rename through a shared helper that keeps the
 * namespace prefix of the string.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for every callback reference here; the referenced element is the string itself, subclasses
 * supply multiResolve, and all but the member references route renames through
 * handleRenameElementWithNamespace.
 */
public abstract class PhpCallbackReferenceBase extends PsiPolyVariantReferenceBase<PsiElement> {
  public PhpCallbackReferenceBase(@NotNull PsiElement element) {
    super(element);
  }

  @Nullable
  protected static PhpCallbackReferenceBase createVariableReference(@Nullable PsiElement element) {
    // Any element not of type STRING yields null, so callers of each factory must check the
    // result.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return new PhpVariableCallbackReference(element);
    }
    return null;
  }

  @Nullable
  public static PhpCallbackReferenceBase createClassReference(@NotNull PsiElement element, boolean allowSpecialClassNames) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return new PhpClassCallbackReference(element, allowSpecialClassNames);
    }
    return null;
  }

  @Nullable
  public static PhpCallbackReferenceBase createMemberReference(@NotNull PsiElement classRef, @NotNull PsiElement memberRef, boolean isMethod) {
    // Only the member element's type is checked; the class element is stored as given and read
    // later by resolveClassReference.
    if (PhpPsiUtil.isOfType(memberRef, PhpElementTypes.STRING)) {
      return new PhpClassMemberCallbackReference(classRef, memberRef, isMethod);
    }
    return null;
  }

  @Nullable
  public static PhpCallbackReferenceBase createFunctionReference(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return new PhpFunctionCallbackReference(element);
    }
    return null;
  }

  /**
   * Shared rename step for function, variable and class references, so a qualified string keeps
   * its namespace when the target is renamed.
   */
  protected PsiElement handleRenameElementWithNamespace(@NotNull String newElementName) {
    // save namespace for callback string
    //   $a = '\ns\f';
    //   fnc_rename1($a);
    //   fnc_rename2($a);
    if (this.getElement() instanceof StringLiteralExpression) {
      // Keeps everything up to and including the last backslash: renaming '\ns\f' to g gives
      // '\ns\g', while a value with no backslash gives index -1 + 1 = 0, so the new name replaces
      // it whole.
      final String text = ElementManipulators.getValueText(this.getElement());
      newElementName = text.substring(0, text.lastIndexOf('\\') + 1) + newElementName;
    }

    // Non-literal elements skip the prefix step and pass the plain new name to the platform
    // rename.
    return super.handleElementRename(newElementName);
  }

  public static class PhpFunctionCallbackReference extends PhpCallbackReferenceBase {
    PhpFunctionCallbackReference(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      // Empty or missing callback text resolves to nothing before any lookup.
      final String callback = PhpCallbackFunctionUtil.getCallbackString(myElement);
      if (StringUtil.isEmpty(callback)) {
        return ResolveResult.EMPTY_ARRAY;
      }

      final String fqn = PhpLangUtil.toFQN(callback);
      final PsiFile file = this.myElement.getContainingFile();

      if (file instanceof PhpFile) {
        // Definitions in the same file win over the index; only Function entries count, so a class
        // or constant with that FQN here falls through to the index.
        final MultiMap<String, PhpNamedElement> map = ((PhpFile)file).getTopLevelDefs();
        final Collection<PhpNamedElement> namedElements = map.get(fqn);
        if (!namedElements.isEmpty()) {
          final List<Function> local = new ArrayList<>();
          for (PhpNamedElement namedElement : namedElements) {
            if (namedElement instanceof Function) {
              local.add((Function)namedElement);
            }
          }
          if (!local.isEmpty()) {
            return PsiElementResolveResult.createResults(local);
          }
        }
      }

      // for fnc-callback string first only try to resolve it as function match
      final Collection<Function> functions = PhpIndex.getInstance(this.myElement.getProject()).getFunctionsByFQN(fqn);
      // Every function the index holds for the FQN is returned, so duplicate definitions across
      // files all become results.
      if (!functions.isEmpty()) {
        return PsiElementResolveResult.createResults(functions);
      }
      // if we can't find function in index we can try to look for local method declarations
      if (PhpNameUtil.isValidMethodName(callback)) {
        final PhpClass clazz = PhpPsiUtil.getParentOfClass(this.myElement, true, PhpClass.class);
        if (clazz != null) {
          final Method method = clazz.findMethodByName(callback);
          if (method != null) {
            return PsiElementResolveResult.createResults(new PsiElement[]{method});
          }
        }
      }

      return ResolveResult.EMPTY_ARRAY;
    }

    @Override
    public PsiElement handleElementRename(final @NotNull String newElementName) throws IncorrectOperationException {
      return this.handleRenameElementWithNamespace(newElementName);
    }
  }

  public static class PhpVariableCallbackReference extends PhpCallbackReferenceBase {
    PhpVariableCallbackReference(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    public @Nullable PsiElement resolve() {
      // Of all declarations found, one is picked by VariableImpl.getLeastByPathAndOffset, rather
      // than resolving to nothing when there are several.
      return VariableImpl.getLeastByPathAndOffset(multiResolve(false));
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(final boolean incompleteCode) {
      final String name = PhpCallbackFunctionUtil.getCallbackString(myElement);
      if (StringUtil.isNotEmpty(name)) {
        // The callback text is taken as a variable name, and every matching declaration becomes a
        // result.
        final Collection<? extends PhpNamedElement> variables = collectVariables(name);
        return PsiElementResolveResult.createResults(variables);
      }
      return ResolveResult.EMPTY_ARRAY;
    }

    /**
     * Overridable hook; the default collects declarations of the named variable relative to
     * myElement via VariableImpl.collectDeclarations.
     */
    protected Collection<? extends PhpNamedElement> collectVariables(String name) {
      return VariableImpl.collectDeclarations(myElement, true, name);
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      return this.handleRenameElementWithNamespace(newElementName);
    }
  }

  public static class PhpClassCallbackReference extends PhpCallbackReferenceBase {
    /**
     * When true, self, static and parent are resolved relative to the enclosing class instead of
     * being looked up as class names.
     */
    private final boolean myAllowSpecialNames;

    public PhpClassCallbackReference(@NotNull PsiElement element, boolean allowSpecialClassNames) {
      super(element);
      this.myAllowSpecialNames = allowSpecialClassNames;
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(final boolean incompleteCode) {
      final String callback = getCallbackName();
      final Collection<PhpClass> resolvedClasses = PhpClassCallbackReference.resolveClassByName(callback, myAllowSpecialNames, myElement);
      return PsiElementResolveResult.createResults(resolvedClasses);
    }

    /**
     * Overridable so subclasses can supply the class name from somewhere other than the string
     * text.
     */
    protected @Nullable String getCallbackName() {
      return PhpCallbackFunctionUtil.getCallbackString(myElement);
    }

    /**
     * Static lookup that other code can call without a reference instance; it returns an empty
     * list, never null, on every failure.
     */
    public static @NotNull Collection<PhpClass> resolveClassByName(@Nullable String callback, boolean allowSpecialNames,
                                                                   PsiElement element) {
      if (StringUtil.isEmpty(callback)) {
        return Collections.emptyList();
      }
      if (allowSpecialNames) {
        // self and static both map to the enclosing class; outside a class the result is empty and
        // no index lookup follows.
        if ("self".equals(callback) || "static".equals(callback)) {
          final PhpClass current = PhpPsiUtil.getParentOfClass(element, true, PhpClass.class);
          if (current != null) {
            return Collections.singletonList(current);
          }
          return Collections.emptyList();
        }
        else if ("parent".equals(callback)) {
          final PhpClass current = PhpPsiUtil.getParentOfClass(element, true, PhpClass.class);
          if (current != null) {
            // parent yields all super classes of the enclosing class, or an empty list when there
            // is no class or no super class.
            Collection<PhpClass> parents = current.getSuperClasses();
            if (!parents.isEmpty()) {
              return parents;
            }
          }
          return Collections.emptyList();
        }
      }

      // Names that fail the namespace-name check for the project's language level skip both
      // lookups and resolve to nothing.
      if (PhpNameUtil.isValidNamespaceFullName(callback, true, PhpLanguageLevel.current(element.getProject()))) {
        final String fqn = PhpLangUtil.toFQN(callback);

        final PsiFile file = element.getContainingFile();
        if (file instanceof PhpFile) {
          final MultiMap<String, PhpNamedElement> map = ((PhpFile)file).getTopLevelDefs();
          final Collection<PhpNamedElement> namedElements = map.get(fqn);
          // As for functions, classes defined in the same file shadow index results; non-class
          // entries with the same FQN are ignored.
          if (!namedElements.isEmpty()) {
            final List<PhpClass> local = new ArrayList<>();
            for (PhpNamedElement namedElement : namedElements) {
              if (namedElement instanceof PhpClass) {
                local.add((PhpClass)namedElement);
              }
            }
            if (!local.isEmpty()) {
              return local;
            }
          }
        }

        // getAnyByFQN is the final source; an empty result here ends in the empty list below.
        final Collection<PhpClass> classes = PhpIndex.getInstance(element.getProject()).getAnyByFQN(fqn);
        if (!classes.isEmpty()) {
          return classes;
        }
      }
      return Collections.emptyList();
    }

    @Override
    public PsiElement handleElementRename(final @NotNull String newElementName) throws IncorrectOperationException {
      // save namespace for callback string
      //   $a = '\ns\f';
      //   fnc_rename1($a);
      //   fnc_rename2($a);
      return this.handleRenameElementWithNamespace(newElementName);
    }
  }

  public abstract static class PhpClassMemberCallbackReferenceBase extends PhpCallbackReferenceBase {
    /**
     * Selects method lookup when true and field lookup when false in multiResolve.
     */
    private final boolean myIsMethod;

    public PhpClassMemberCallbackReferenceBase(@NotNull PsiElement memberRef, boolean isMethod) {
      super(memberRef);

      this.myIsMethod = isMethod;
    }

    public boolean isMethod() {
      return this.myIsMethod;
    }

    public @Nullable String getClassMemberName() {
      return PhpCallbackFunctionUtil.getCallbackString(myElement);
    }

    /**
     * Subclasses decide how the owning class is found; the result may hold several candidate
     * classes.
     */
    public abstract @NotNull Collection<PhpClass> resolveClassReference();

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      final String memberName = getClassMemberName();
      if (StringUtil.isEmpty(memberName)) {
        return ResolveResult.EMPTY_ARRAY;
      }
      // Class resolution runs only once a member name is known, so an empty name never triggers
      // index work.
      final Collection<PhpClass> classes = resolveClassReference();
      if (classes.isEmpty()) {
        return ResolveResult.EMPTY_ARRAY;
      }
      else {
        List<PhpClassMember> members = new ArrayList<>();

        for (PhpClass clazz : classes) {
          // Each candidate class is searched, so a name defined in two resolved classes gives two
          // results, and classes lacking the member are skipped.
          final PhpClassMember member = this.myIsMethod ? clazz.findMethodByName(memberName) : clazz.findFieldByName(memberName, false);
          if (member != null) {
            members.add(member);
          }
        }

        return PsiElementResolveResult.createResults(members);
      }
    }
  }

  public static class PhpClassMemberCallbackReference extends PhpClassMemberCallbackReferenceBase {
    private static final String CLASS_NAME = "__CLASS__";
    private static final String TRAIT_NAME = "__TRAIT__";
    /**
     * Element naming the class, separate from myElement, which holds the member name.
     */
    private final PsiElement myClassRef;

    public PhpClassMemberCallbackReference(@NotNull PsiElement classRef, @NotNull PsiElement memberRef, boolean isMethod) {
      super(memberRef, isMethod);

      this.myClassRef = classRef;
    }

    public PsiElement getClassRef() {
      return myClassRef;
    }

    public boolean isStaticRef() {
      // String literals and class constant references count as static; any other class element,
      // such as a variable, does not.
      return myClassRef instanceof StringLiteralExpression || myClassRef instanceof ClassConstantReference;
    }

    @Override
    public @NotNull Collection<PhpClass> resolveClassReference() {
      String callback = PhpCallbackFunctionUtil.getCallbackString(myClassRef);
      // Special names are checked only inside a class; outside one, 'self' or 'parent' falls
      // through to an ordinary index lookup by FQN.
      final PhpClass current = PhpPsiUtil.getParentOfClass(this.myClassRef, true, PhpClass.class);
      if (current != null) {
        final boolean isSelfReference = isSelfReference(callback, this.myClassRef, current);
        if (isSelfReference) {
          // self, static, $this, __CLASS__ and, inside a trait, __TRAIT__ all resolve to the
          // enclosing class alone.
          return new SmartList<>(current);
        }
        if ("parent".equals(callback)) {
          // Unlike the class reference path, the super class collection is returned directly even
          // when it is empty.
          return current.getSuperClasses();
        }
      }

      // With no string text, the class part is treated as an expression and its inferred type
      // decides the classes.
      if (StringUtil.isEmpty(callback)) {
        final PhpType type = PhpCallbackFunctionUtil.getClassReferenceType(this.myClassRef);
        if (type == null) {
          return ContainerUtil.emptyList();
        }
        List<PhpClass> result = new ArrayList<>();
        final Set<String> types = type.getTypes();
        for (String fqn : types) {
          // Primitive types and types beginning with \class-string are skipped, so a type made of
          // \A and a primitive yields only the index matches for \A.
          if (!PhpType.isPrimitiveType(fqn) && !fqn.startsWith("\\class-string")) {
            result.addAll(PhpIndex.getInstance(this.myElement.getProject()).getAnyByFQN(fqn));
          }
        }
        return result;
      }
      else {
        // Non-empty text goes straight to the index, with no same-file preference as in the class
        // reference path.
        return PhpIndex.getInstance(this.myElement.getProject()).getAnyByFQN(PhpLangUtil.toFQN(callback));
      }
    }

    /**
     * Decides whether the class element denotes the enclosing class, either by special name or by
     * the element kind.
     */
    private static boolean isSelfReference(@Nullable String name, @NotNull PsiElement element, @NotNull PhpClass current) {
      if ("self".equals(name) || "static".equals(name)) {
        return true;
      }
      else if (element instanceof Variable && PhpLangUtil.isThisReference(((Variable)element).getNameCS())) {
        return true;
      }
      else {
        if (!(element instanceof ConstantReference)) {
          return false;
        }
        else {
          CharSequence constName = ((ConstantReference)element).getNameCS();
          // && binds tighter than ||, so __CLASS__ always matches while __TRAIT__ matches only
          // when the enclosing class is a trait.
          return PhpLangUtil.equalsConstantNames("__CLASS__", constName) ||
                 PhpLangUtil.equalsConstantNames("__TRAIT__", constName) && current.isTrait();
        }
      }
    }
  }
}
