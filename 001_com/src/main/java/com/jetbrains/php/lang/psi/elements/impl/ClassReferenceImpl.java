/*
 * Resolves a PHP class-name reference (Foo, self, static, parent, or a variable used as a class
 * name) to the classes, interfaces, traits, constructors or namespaces it can denote, and computes
 * the type it stands for. resolveLocal searches the containing file's top-level classes and class
 * imports. resolveGlobal starts from those hits, follows an import to its target, and only then
 * falls back to the project index by fully qualified name; it swaps a class for its constructors
 * when the reference sits directly under new or an attribute. resolveLocalType combines primitive
 * declarations, signed self/static/parent types and closure rebinding. For a variable used as a
 * class name it adds the class names assigned to that variable, found by walking control-flow
 * predecessors and cached per variable.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpExpressionClassNamesProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpOverriddenTraitMethodTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.PhpLangUtil.isParentReference;
import static com.jetbrains.php.lang.PhpLangUtil.isSelfReference;
import static com.jetbrains.php.lang.PhpLangUtil.isStaticReference;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.VARIABLE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwARRAY;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwLIST;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwSTATIC;
import static java.lang.Boolean.TRUE;

public final class ClassReferenceImpl extends PhpReferenceImpl implements ClassReference {
  /**
   * Token kinds that may carry the name: an identifier, a variable used as a class name, the
   * static keyword or the array keyword; getNameNode returns the first child of any of these
   * kinds, or null.
   */
  private static final TokenSet NAME_NODE_TYPES = TokenSet.create(IDENTIFIER, VARIABLE, kwSTATIC, kwARRAY);

  public ClassReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpClassReference(this);
  }

  /** A primitive type's name in a type declaration ("string") names no class of the namespace: it stands in the global one. */
  @Override
  public @NotNull String getNamespaceName() {
    // Only an unqualified name is affected: any written namespace prefix keeps the inherited
    // lookup, and so does the same word outside a type declaration.
    if (getImmediateNamespaceName().isEmpty() && isPrimitiveTypeDeclaration(this, StringUtil.notNullize(getName()))) return "\\";
    return super.getNamespaceName();
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    // A special name that survives getFQN is replaced before signing. "parent" (any case) becomes
    // the superclass FQN, or "0" inside a trait. Any other special name becomes the containing
    // class's FQN. With no containing class the signature carries an empty name.
    String className = getFQN();
    if (PhpLangUtil.isClassNameSpecial(className)) {
      PhpClass phpClass = PhpClassImpl.getContainingClass(this);
      className = phpClass != null ? "parent".equalsIgnoreCase(className) ? phpClass.isTrait() ? "0" : phpClass.getSuperFQN() : phpClass.getFQN() : "";
    }

    return Collections.singletonList(PhpTypeSignatureKey.CLASS.sign(className));
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    String name = getName();
    String namespaceName = getNamespaceName();
    // newToClassOnly is false here, so a reference under new or an attribute may resolve to
    // constructors rather than the class.
    return resolveGlobal(this, name, namespaceName, false);
  }

  public static Collection<? extends PhpNamedElement> resolveGlobal(PhpReference e, String name, String namespaceName, boolean newToClassOnly) {
    // result holds elements kept as they are (interfaces, traits, trait users for parent), while
    // classes holds classes that may later be swapped for constructors. The index lookup runs only
    // while both pools are empty, so self/static targets and file-local classes take precedence
    // over index entries.
    Set<PhpNamedElement> result = new HashSet<>();
    PhpIndex phpIndex = PhpIndex.getInstance(e.getProject());

    // StringUtil.isEmpty also covers a null name.
    if (StringUtil.isEmpty(name)) {
      return Collections.emptySet();
    }

    Collection<PhpClass> classes = new ArrayList<>();

    // In a plain named function (not a method or closure) there is no class context, so self,
    // static and parent skip the special handling and are looked up like ordinary names.
    boolean foreign = isInForeignFunction(e);

    // self yields just the enclosing class. static also adds every subclass from the index. Inside
    // a trait, both self and static add the trait's usages instead of subclasses.
    if (!foreign && ("self".equals(name) || "static".equals(name))) {
      PhpClass phpClass = PhpPsiUtil.getParentOfClass(e, PhpClass.class);
      if (phpClass != null) {
        classes.add(phpClass);

        if ("static".equals(name) || phpClass.isTrait()) {
          classes.addAll(phpClass.isTrait() ? PhpOverriddenTraitMethodTP.traitUsages(phpClass) : phpIndex.getAllSubclasses(phpClass.getFQN()));
        }
      }
    } else if (!foreign && "parent".equalsIgnoreCase(name)) {
      PhpClass phpClass;
      // When the reference's closure has a rebound type, parent is measured from the first index
      // match of that type's first global name instead of the lexically enclosing class.
      PhpType boundClassType = PhpTypeAnalyserVisitor.getClosureReboundType(e);
      if (boundClassType != null) {
        phpClass = ContainerUtil.getFirstItem(PhpIndex.getInstance(e.getProject()).getAnyByFQN(ContainerUtil.getFirstItem(boundClassType.global(e.getProject()).getTypes())));
      }
      else {
        phpClass = PhpPsiUtil.getParentOfClass(e, PhpClass.class);
      }
      if (phpClass != null) {
        // In a trait, the nested trait usages go straight into result, without constructor
        // substitution; if any exist they also prevent the index lookup below.
        if (phpClass.isTrait()) {
          Collection<PhpClass> traitUsagesByName = phpIndex.getNestedTraitUsages(phpClass, null);
          result.addAll(traitUsagesByName);
        }
        else if (phpClass.getSuperFQN() != null) {
          // name and namespace are rewritten to the first resolved superclass, so the local and
          // index lookups below search for that class; if none resolves, the literal "parent" is
          // searched.
          PhpClass superClass = ContainerUtil.getFirstItem(phpClass.getSuperClasses());
          if (superClass != null) {
            name = superClass.getName();
            namespaceName = superClass.getNamespaceName();
          }
        }
      }
    }

    PsiElement parent = e.getParent();

    // An import found locally replaces name and namespace with its target, so the index lookup
    // searches the imported name. A class declared in this file joins the classes pool directly.
    Set<? extends PhpNamedElement> locals = resolveLocal(e, name, namespaceName);
    for (PhpNamedElement local : locals) {
      if (local instanceof PhpUse) {
        PhpReference reference = ((PhpUse)local).getTargetReference();
        if (reference != null) {
          name = reference.getName();
          namespaceName = reference.getNamespaceName();
        }
      }
      else if (local instanceof PhpClass) {
        classes.add((PhpClass)local);
      }
    }

    if (result.isEmpty() && classes.isEmpty() && name != null) {
      // PhpLangUtil joins namespace and name into one fully qualified name. Interfaces and traits
      // with it go to result, and classes replace the pool.
      String fqn = PhpLangUtil.toFQN(PhpLangUtil.concat(namespaceName, name));

      result.addAll(phpIndex.getInterfacesByFQN(fqn));
      result.addAll(phpIndex.getTraitsByFQN(fqn));
      classes = phpIndex.getClassesByFQN(fqn);
      // Only in a type declaration or doc type, \object (any case) is redirected to a helper class
      // in the index, unless isSpecialPrimitiveType reports it as a built-in type for this
      // project.
      if ((parent instanceof PhpTypeDeclaration || e instanceof PhpDocType) &&
          "\\object".equalsIgnoreCase(fqn) && !PhpLangUtil.isSpecialPrimitiveType(fqn, e.getProject())) {
        classes = PhpIndex.getInstance(e.getProject()).getClassesByFQN("\\___PHPSTORM_HELPERS\\object");
      }
    }

    Set<PhpNamedElement> filteredResult = new HashSet<>();
    for (PhpClass klass : classes) {
      // Constructors are used only for a ClassReference directly under new or an attribute, and
      // only when newToClassOnly is false. The overload chooser then picks among them using that
      // parent expression's arguments. A class with no constructors resolves to itself.
      PhpClass.PhpOverloadedMethods constructors = newToClassOnly || !shouldResolveToConstructor(e) ? PhpClass.PhpOverloadedMethods.EMPTY
                                                                                                    : PhpClassImpl.getConstructors(klass, new HashSet<>());
      if (!constructors.isEmpty()) {
        result.addAll(MethodReferenceImpl.chooseOverloadedMethods((ParameterListOwner)parent, constructors));
      }
      else {
        result.add(klass);
      }
    }
    // Everything gathered so far passes through extendedResolve2 in a single call.
    filteredResult.addAll(extendedResolve2(e, result));

    // In a use statement that is not a trait import, the name may denote a namespace, so
    // namespaces found under namespace name plus simple name are added too.
    if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
      filteredResult.addAll(extendedResolve2(e, phpIndex.getNamespacesByName((e.getNamespaceName() + e.getName()))));
    }
    return filteredResult;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    String text = getText();
    // A primitive written in a type declaration is typed by its own source text and nothing else
    // is consulted.
    if (isPrimitiveTypeDeclaration(this, text)) {
      return new PhpType().add(text);
    }

    PhpType type = new PhpType();
    // self, static and parent are typed only outside plain functions. In a rebound closure the
    // rebound type is returned at once. For parent, each name is wrapped as a PARENT signature
    // around a CLASS signature, leaving the superclass lookup for later.
    boolean insidePlainFunction = isInForeignFunction(this);
    if (!insidePlainFunction) {
      String name = getName();

      if (isParentReference(name) || isSelfReference(name) || isStaticReference(name)) {
        PhpType closureReboundType = PhpTypeAnalyserVisitor.getClosureReboundType(this);
        if (closureReboundType != null) {
          return isParentReference(name) ? closureReboundType.map(n -> (PhpTypeSignatureKey.PARENT.sign(PhpTypeSignatureKey.CLASS.sign(n)))) :
                 closureReboundType;
        }
      }
      // Outside a rebound closure the containing class supplies the special-name type; for an
      // ordinary name, or with no containing class, this adds nothing.
      type.add(resolveClassTypeFromSpecialName(this, name));
    }

    // For a variable used as a class name (new $cls, $cls::f()), the class names assigned to it
    // are added, plus its own inferred type with scalar primitives filtered out.
    Variable variableClassReference = ObjectUtils.tryCast(getFirstPsiChild(), Variable.class);
    if (variableClassReference != null) {
      for (String value : inferDynamicClassReferenceFQNs(variableClassReference)) {
        type.add(value);
      }

      type.add(variableClassReference.getType().filterScalarPrimitives());
    }

    // Fallback when nothing was inferred: the reference's own fully qualified name.
    if (type.isEmpty()) type.add(getFQN());

    return type;
  }

  public static @NotNull PhpType resolveClassTypeFromSpecialName(PsiElement point, String classReferenceName) {
    // Maps a special name to a type for the class around point. parent gives the superclass FQN
    // unsigned. self gives a SELF_CLASS signature, or SELF_CLASS_IN_TRAIT inside a trait. static
    // gives a POLYMORPHIC_CLASS signature. Anonymous classes use their own type for self and
    // static. Any other name, or no containing class, gives an empty type.
    PhpType type = new PhpType();
    PhpClass phpClass = PhpClassImpl.getContainingClass(point);
    if (phpClass != null) {
      if (isParentReference(classReferenceName)) {
        type.add(phpClass.getSuperFQN());
      }
      else {
        if (isSelfReference(classReferenceName)) {
          if (phpClass.isAnonymous()) {
            type.add(phpClass.getType());
          }
          else {
            PhpTypeSignatureKey key = phpClass.isTrait() ? PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT : PhpTypeSignatureKey.SELF_CLASS;
            type.add(key.sign(phpClass.getFQN()));
          }
        }
        else if (isStaticReference(classReferenceName)) {
          if (phpClass.isAnonymous()) {
            type.add(phpClass.getType());
          }
          else {
            type.add(PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(phpClass.getFQN()));
          }
        }
      }
    }
    return type;
  }

  public static boolean isPrimitiveTypeDeclaration(@NotNull PsiElement element, @NotNull String fqn) {
    // Requires the element to sit directly in a type declaration, so the same word elsewhere, for
    // example after new, is treated as a class name.
    return PhpType.isPrimitiveType(fqn) && element.getParent() instanceof PhpTypeDeclaration;
  }

  public static Collection<? extends PhpNamedElement> resolveLocal(@NotNull PhpReference classReference) {
    // An absolute reference gets no local results and resolves only through the global path.
    if (classReference.isAbsolute()) {
      return Collections.emptySet();
    }
    String name = classReference.getName();
    return resolveLocal(classReference, name, classReference.getNamespaceName());
  }

  public static Set<? extends PhpNamedElement> resolveLocal(PhpReference e, String name, String currentNamespace) {
    if (name == null) {
      return Collections.emptySet();
    }

    // Outside plain functions, self, static and $this resolve to the enclosing class. In a doc
    // @method type with no enclosing class, they resolve to the class owning that doc comment, or
    // to nothing. Other cases fall through to the file lookup below.
    if (("self".equals(name) || "static".equals(name) || "$this".equals(name)) && !isInForeignFunction(e)) {
      PhpClass phpClass = PhpClassImpl.getContainingClass(e);
      if (phpClass != null) {
        return Collections.singleton(phpClass);
      }

      if (PhpPsiUtil.isOfType(e.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        PhpDocComment comment = PhpPsiUtil.getParentOfClass(e, true, PhpDocComment.class);
        if (comment != null) {
          PsiElement owner = comment.getOwner();
          return owner instanceof PhpClass ? Collections.singleton((PhpClass) owner) : Collections.emptySet();
        }
      }
    }

    Set<PhpNamedElement> result = new HashSet<>();

    String immediateNS = e.getImmediateNamespaceName();
    // A qualifier starting with a backslash makes the name fully qualified unless
    // mayBeReferenceToUserDefinedClass allows a user class. Fully qualified names, and references
    // that isImport reports, do not match use entries.
    boolean referenceIsFqn = !immediateNS.isEmpty() && immediateNS.charAt(0) == '\\' &&
                                   !PhpLangUtil.mayBeReferenceToUserDefinedClass(immediateNS + name, e.getProject());
    boolean skipUses = referenceIsFqn || PhpReferenceImpl.isImport(e);

    // Plain concatenation, so with namespace \A\ and name Bar the key is \A\Bar.
    String fqn = currentNamespace + name;

    PsiFile file = e.getContainingFile();

    if (file instanceof PhpFile) {
      // getTopLevelDefs maps fully qualified names to the file's top-level declarations. Classes
      // are kept, and so are class imports (not function or const imports) unless uses are
      // skipped. Files that are not PHP files give an empty set.
      MultiMap<String, PhpNamedElement> map = ((PhpFile) file).getTopLevelDefs();
      Collection<PhpNamedElement> its = map.get(fqn);
      for (PhpNamedElement it : its) {
        if (
          it instanceof PhpClass ||
                (it instanceof PhpUse &&
                  !skipUses &&
                  !PhpUseImpl.isOfFunction(((PhpUse) it)) &&
                  !PhpUseImpl.isOfConst(((PhpUse) it)))
                ) {
          result.add(it);
        }
      }
    }

    return result;
  }

  private static boolean isInForeignFunction(PhpReference e) {
    // Nearest enclosing function; code outside any function is not foreign.
    Function f = PhpPsiUtil.getParentOfClass(e, Function.class);
    return f != null && !(f instanceof Method) && !f.isClosure();
  }

  @Override
  public ASTNode getNameNode() {
    return getNode().findChildByType(NAME_NODE_TYPES);
  }

  @Override
  public PsiElement handleElementRename(@NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // Renaming to the current name changes nothing. Otherwise the replacement IDENTIFIER token is
    // taken from a parsed dummy namespace statement holding the new name and swapped in for the
    // name node; the rest of the reference is left as written.
    if (nameNode != null && !name.equals(getName())) {
      PsiElement newIdentifier = PhpPsiElementFactory.createFromText(getProject(), IDENTIFIER, "namespace Foo\\" + name + ";");
      ASTNode newNameNode = newIdentifier.getNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Binding changes only the name token, to the target's simple name; a target that is not a
    // named element leaves the reference untouched.
    if (isReferenceTo(element)) {
      return this;
    }
    if (element instanceof PsiNamedElement) {
      return handleElementRename(((PsiNamedElement)element).getName());
    }
    return this;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // A constructor under new matches when resolve lands on that method, or when resolve lands on
    // a class and the superclass walk started from it finds a visited class whose getConstructor
    // is that method.
    if (element instanceof Method && getParent() instanceof NewExpression &&
        ((Method) element).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      PsiElement target = resolve();
      if (target instanceof PhpClass) {
        boolean[] hit = {false};
        PhpClassHierarchyUtils.processSuperClasses((PhpClass)target, true, false, aClass -> hit[0] = aClass.getConstructor() == element);
        return hit[0];
      } else if (target instanceof Method) {
        return target == element;
      }
    }

    // Other supported targets first try a cheap check: a class whose FQN equals getFQN under
    // equalsClassNames. Otherwise a full multiResolve must return the element itself as a valid
    // result.
    if (element instanceof PhpClass || element instanceof Method || element instanceof PhpNamespace || element instanceof PhpUse) {
      if (element instanceof PhpClass c) {
        String fqn = getFQN();
        if (fqn != null && PhpLangUtil.equalsClassNames(fqn, c.getFQN())) return true;
      }

      ResolveResult[] results = multiResolve(false);
      boolean isReference = false;
      for (ResolveResult result : results) {
        if (result.isValidResult() && result.getElement() == element) {
          isReference = true;
          break;
        }
      }
      if (isReference) {
        return true;
      }
    }
    return false;
  }

  @Override
  public @Nullable String getFQN() {
    return getLocalFQN(this);
  }

  public static @Nullable String getLocalFQN(@NotNull PhpReference reference) {
    // parent maps to the FQN of the enclosing class's extends reference. The check superRef !=
    // reference skips the case where that reference is itself "parent", which would call back into
    // this method with the same argument.
    if (PhpLangUtil.isParentReference(reference)) {
      PhpClass containingClass = PhpClassImpl.getContainingClass(reference);
      if (containingClass instanceof PhpClassImpl) {
        ClassReference superRef = ((PhpClassImpl)containingClass).getSuperRef();
        if (superRef != null && superRef != reference) {
          return superRef.getFQN();
        }
      }
    }

    // The list keyword stands for the list construct, not a class.
    if (PhpPsiUtil.isOfType(reference.getFirstChild(), kwLIST)) {
      return "list";
    }

    Collection<? extends PhpNamedElement> elements = resolveLocal(reference);
    Set<String> fqns = ContainerUtil.map2Set(elements, it -> it.getFQN());
    // Local matches decide only if they share one FQN; duplicates with the same FQN count once,
    // and differing FQNs fall through to the written name.
    if (fqns.size() == 1) {
      return fqns.iterator().next();
    }

    String className = reference.getName();

    if (StringUtil.isEmpty(className)) return null;

    // Special names stay as written; other names get the namespace prefix, e.g. namespace \A\ and
    // Bar give \A\Bar.
    return PhpLangUtil.isClassNameSpecial(className) ? className : reference.getNamespaceName() + className;
  }

  public static @NotNull Collection<String> inferDynamicClassReferenceFQNs(@NotNull Variable variable) {
    // The control-flow walk result is cached on the variable, with the variable itself as the
    // cache dependency.
    return CachedValuesManager.getCachedValue(variable, () -> CachedValueProvider.Result.create(doInferDynamicClassReferenceFQNs(variable), variable));
  }

  private static @NotNull Collection<String> doInferDynamicClassReferenceFQNs(@NotNull Variable variable) {
    Collection<String> dynamicClassReferenceFQNs = new HashSet<>();

    boolean ambiguousAssignment = collectDynamicClassReferences(variable, dynamicClassReferenceFQNs);

    // No candidates yields an empty list even when the flow was ambiguous. Otherwise ambiguity
    // adds \mixed, e.g. {\A} becomes {\A, \mixed}.
    if (dynamicClassReferenceFQNs.isEmpty()) {
      return Collections.emptyList();
    }

    if (ambiguousAssignment) {
      dynamicClassReferenceFQNs.add("\\mixed");
    }

    return dynamicClassReferenceFQNs;
  }

  private static boolean collectDynamicClassReferences(@NotNull Variable variable,
                                                       Collection<? super String> dynamicClassReferenceFQNs) {
    // Ref lets the anonymous control-flow processor set the flag. Values without a directly known
    // class name are gathered first and typed after the walk.
    Ref<Boolean> ambiguousAssignment = new Ref<>(Boolean.FALSE);

    Collection<PsiElement> assignedNonLiteralValues = new HashSet<>();
    // A null instruction makes collectAssignedValues do nothing, leaving no candidates and no
    // ambiguity.
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    collectAssignedValues(instruction, dynamicClassReferenceFQNs, assignedNonLiteralValues, ambiguousAssignment);

    addFQNsFromNonLiteralValues(dynamicClassReferenceFQNs, ambiguousAssignment, assignedNonLiteralValues);

    return ambiguousAssignment.get();
  }

  private static void addFQNsFromNonLiteralValues(Collection<? super String> dynamicClassReferenceFQNs, Ref<Boolean> ambiguousAssignment, @NotNull Collection<PsiElement> assignedNonLiteralValues) {
    for (final PsiElement assignedNonLiteral : assignedNonLiteralValues) {
      // Each gathered value is typed without type providers. An empty type, or one where filtering
      // unknown parts and non-extendable primitives drops anything, sets the ambiguity flag. For
      // example, a three-part type with one unknown part keeps two, so the sizes differ. The
      // surviving names are still added.
      PhpType type = getTypeWithoutProviders(assignedNonLiteral);
      PhpType filteredTypes = type.filterUnknown().filterOut(PhpType::isNotExtendablePrimitiveType);
      if (type.isEmpty() || filteredTypes.size() != type.size()) {
        ambiguousAssignment.set(TRUE);
      }
      dynamicClassReferenceFQNs.addAll(filteredTypes.getTypes());
    }
  }

  private static void collectAssignedValues(PhpAccessVariableInstruction variableAccessInstruction, Collection<? super String> dynamicClassReferenceFQNs,
                                            Collection<? super PsiElement> assignedNonLiteralValues, Ref<Boolean> ambiguousAssignment) {

    if (variableAccessInstruction == null) return;
    CharSequence variableName = variableAccessInstruction.getVariableName();

    // Walks the control-flow graph backwards from the access. Callbacks return true to keep going
    // past an instruction and false at a write, which supplies the value for that path.
    PhpControlFlowUtil.processPredecessors(variableAccessInstruction, false, new PhpInstructionProcessor() {

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Accesses to other variables are passed over; equalsVariableNames decides whether two
        // names match.
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) return true;

        PhpAccessInstruction.Access access = instruction.getAccess();

        // A read or read-by-reference access met on the way, as judged by
        // isReadOrReadRefAccessLocalAware, only marks the result ambiguous and the walk continues
        // past it.
        if (((PhpAccessInstructionImpl) instruction).isReadOrReadRefAccessLocalAware()) {
          ambiguousAssignment.set(TRUE);
        }
        else if (access.isWrite()) {

          // The write anchor is tried first with a throwaway set, so a class name read from the
          // anchor counts but the anchor is never queued for typing. Then each assigned value,
          // split across ternary and ?? branches, is tried, and values without a direct class name
          // are queued.
          addAssignedValue(instruction.getAnchor(), dynamicClassReferenceFQNs, ambiguousAssignment, new HashSet<>());
          for (PsiElement assignedValue : getAssignedValues(instruction.getAnchor())) {
            addAssignedValue(assignedValue, dynamicClassReferenceFQNs, ambiguousAssignment, assignedNonLiteralValues);
          }
          return false;
        }

        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {

        // Reaching the entry point means some path has no write in scope, so the variable's local
        // resolution decides. Declared parameter types, and names inferred for closure use
        // variables, are added with primitive names widened to \mixed. Finding none marks the
        // result ambiguous.
        Variable variable = ObjectUtils.tryCast(variableAccessInstruction.getAnchor(), Variable.class);
        Collection<? extends PhpNamedElement> resolvedElements = variable != null ? variable.resolveLocal()
                                                                         : Collections.emptyList();
        Collection<String> resolvedParametersDeclaredTypes = variable != null ? declaredTypesFromResolvedParameters(resolvedElements)
                                                                                .map(s -> PhpType.isPrimitiveType(s) ? "\\mixed" : s)
                                                                                .collect(Collectors.toSet()) : Collections.emptySet();

        boolean ambiguousDeclaredParameter = false;
        if (!resolvedParametersDeclaredTypes.isEmpty()) {
          dynamicClassReferenceFQNs.addAll(resolvedParametersDeclaredTypes);
        }
        else {
          ambiguousAssignment.set(TRUE);
          ambiguousDeclaredParameter = true;
        }

        // Resolved parameters are also passed through addAssignedValue. Their ambiguity reaches
        // the shared flag only when no declared type was found; otherwise a throwaway Ref absorbs
        // it.
        for (PhpNamedElement element : resolvedElements) {
          if (element instanceof Parameter) {
            addAssignedValue(element, dynamicClassReferenceFQNs,
                             ambiguousDeclaredParameter ? ambiguousAssignment : new Ref<>(),
                             assignedNonLiteralValues);
          }
        }

        return super.processEntryPointInstruction(instruction);
      }
    });
  }

  private static @NotNull Stream<String> declaredTypesFromResolvedParameters(Collection<? extends PhpNamedElement> resolvedElements) {
    // variables in closure `use` may use previous definition of class in inferDynamicClassReferenceFQNs
    StreamEx<String> typesFromUsedVariables = StreamEx.of(resolvedElements).select(Variable.class)
      .filter(v -> v.getParent() instanceof PhpUseList).flatMap(v -> ClassReferenceImpl.inferDynamicClassReferenceFQNs(v).stream());
    // Each resolved parameter's declared type is split into its type names, followed by names
    // inferred for closure use variables. StreamEx runs that inference lazily, when the stream is
    // consumed.
    return StreamEx.of(resolvedElements).select(Parameter.class)
      .map(Parameter::getDeclaredType)
      .flatMap(type -> type.getTypes().stream())
      .append(typesFromUsedVariables);
  }

  private static void addAssignedValue(PsiElement assignedValue, Collection<? super String> dynamicClassReferenceFQNs,
                                       Ref<Boolean> ambiguousAssignment, Collection<? super PsiElement> assignedNonLiteralValues) {
    if (assignedValue != null) {
      // A null entry among the class names means part of the expression gave no known name:
      // ambiguity is set while the known names are still kept. An empty collection queues the
      // element for type inference instead. A null assignedValue is ignored.
      Collection<@Nullable String> classNames = PhpExpressionClassNamesProvider.fetchClassNames(assignedValue);
      if (!classNames.isEmpty()) {
        if (classNames.contains(null)) {
          ambiguousAssignment.set(true);
        }
        dynamicClassReferenceFQNs.addAll(ContainerUtil.filter(classNames, Objects::nonNull));

        return;
      }

      assignedNonLiteralValues.add(assignedValue);
    }
  }

  private static @NotNull PhpType getTypeWithoutProviders(@NotNull PsiElement nonLiteralValue) {
    // A plain call to get_class (not a method of that name) with an argument is typed by its
    // argument, so the argument's class becomes the candidate. Without an argument the call itself
    // is typed.
    if (nonLiteralValue instanceof FunctionReference &&
        !(nonLiteralValue instanceof MethodReference) &&
        PhpLangUtil.equalsFunctionNames(((FunctionReference)nonLiteralValue).getName(), "get_class")) {
      PsiElement parameter = ((FunctionReference)nonLiteralValue).getParameter(0);
      if (parameter != null) {
        return getTypeWithoutProviders(parameter);
      }
    }
    // The analyser reports no type providers, so only what the syntax tree itself shows is used.
    return PhpTypeInfo.getTypeFromAST(nonLiteralValue, new PhpTypeAnalyserVisitor() {
      @Override
      public Collection<? extends PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
        return Collections.emptyList();
      }
    });
  }

  private static @NotNull Collection<PsiElement> getAssignedValues(PhpPsiElement variable) {
    // Values are returned only when this variable is the assignment's target; a variable inside an
    // assigned value gives none.
    AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(variable, AssignmentExpression.class);
    if (assignmentExpression != null && assignmentExpression.getVariable() == variable) {
      return extractAssignedValues(assignmentExpression.getValue());
    }

    return Collections.emptyList();
  }

  private static @NotNull List<PsiElement> extractAssignedValues(PsiElement value) {
    // Splits a value into the branches it may evaluate to, recursively. For example, $x ? A::class
    // : ($y ?? B::class) gives [A::class, $y, B::class]. Anything else, including null, becomes a
    // one-element list, and addAssignedValue skips null.
    if (value instanceof TernaryExpression) {
      return ContainerUtil.concat(extractAssignedValues(((TernaryExpression)value).getTrueVariant()),
                                  extractAssignedValues(((TernaryExpression)value).getFalseVariant()));
    } else if (value instanceof BinaryExpression && PhpPsiUtil.isOfType(value, PhpElementTypes.COALESCE_EXPRESSION)) {
      return ContainerUtil.concat(extractAssignedValues(((BinaryExpression)value).getLeftOperand()),
                                  extractAssignedValues(((BinaryExpression)value).getRightOperand()));
    }
    return Collections.singletonList(value);
  }

  public static boolean shouldResolveToConstructor(@NotNull PhpReference reference) {
    // Only a real class reference sitting directly inside a new expression or an attribute
    // resolves to constructors.
    if (!(reference instanceof ClassReference)) return false;
    PsiElement parent = reference.getParent();
    return parent instanceof NewExpression || parent instanceof PhpAttribute;
  }
}
