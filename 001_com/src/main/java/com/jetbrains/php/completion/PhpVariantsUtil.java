/*
 * Builds IntelliJ code-completion lookup elements for PHP: classes filtered by the syntactic
 * context they are used in, class members filtered by visibility and static or instance access,
 * parent members offered for overriding, and variables. For member completion, getLookupItems
 * filters each element through shouldAdd (which uses isDirectClone and shouldBeShown), then turns
 * each survivor into an item with getLookupItem; getInsertHandler picks the insert behavior by
 * element kind. Override suggestions collect methods and fields from superclasses, interfaces and
 * traits, drop names the class already declares, and render each with modifier text and an
 * overriding gutter icon. All members are static and keep no state between calls.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.IconManager;
import com.intellij.ui.icons.RowIcon;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.insert.PhpClassConstructorAttributeInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassConstructorInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFieldInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpMethodInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpOverriddenFieldInsertHandler;
import com.jetbrains.php.completion.insert.PhpOverriddenMethodInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpTypeReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.debug.common.PhpRuntimeVariable;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVariantsUtil {
  /**
   * Never instantiated; the class only groups static helpers.
   */
  private PhpVariantsUtil() {
  }

  /**
   * Returns null when lookupItemForClassAvailable rejects the class for this context. Otherwise
   * the element type depends on the registry flag, and the insert handler depends only on the
   * context.
   */
  public static @Nullable PhpLookupElement getLookupItemForClass(@NotNull PhpClass phpClass, @NotNull ClassUsageContext context) {
    if (!lookupItemForClassAvailable(phpClass, context)) {
      return null;
    }
    PhpLookupElement lookupItem = fqcnCompletionEnabled() ? new PhpFqnLookupElement(phpClass) : new PhpLookupElement(phpClass);
    lookupItem.handler = getInsertHandlerForClassContext(context);
    return lookupItem;
  }

  /**
   * The root object class is always rejected. Otherwise any one matching context predicate is
   * enough. A static context also needs CLASS_NAME_CONST support or static members on the class.
   * Field and return types depend on the project's language level. new and attribute contexts
   * exclude abstract classes, and a class-use context accepts only traits. In Java, && binds
   * tighter than ||, so each && term is a separate alternative.
   */
  public static boolean lookupItemForClassAvailable(@NotNull PhpClass phpClass, @NotNull ClassUsageContext context) {
    if (PhpLangUtil.isObject(phpClass)) {
      return false;
    }
    return context.isGeneric() ||
           context.isInInstanceof() ||
           context.isInExtends() ||
           context.isInImplements() ||
           context.isStatic() && (PhpLanguageFeature.CLASS_NAME_CONST.isSupported(phpClass.getProject()) ||
                                  phpClass.hasStaticMembers()) ||
           context.isInParameterType() ||
           (context.isInFieldType() && PhpLanguageFeature.TYPED_PROPERTIES.isSupported(phpClass.getProject())) ||
           (context.isInReturnType() && PhpLanguageFeature.RETURN_TYPES.isSupported(phpClass.getProject())) ||
           (context.isInNew() || context.isInAttribute()) && !phpClass.isAbstract() ||
           (context.isInClassUse() && phpClass.isTrait());
  }

  /**
   * Registry.is returns the given default, true, when the key has no configured value.
   */
  public static boolean fqcnCompletionEnabled() {
    return Registry.is("php.fqcn.completion", true);
  }

  /**
   * The checks run in order and the first match wins. A context that is both an attribute and new
   * gets the attribute handler, and a static context gets the static handler even inside a type
   * declaration.
   */
  public static @NotNull InsertHandler<LookupElement> getInsertHandlerForClassContext(ClassUsageContext context) {
    InsertHandler<LookupElement> handler;
    if (context.isInAttribute()) {
      handler = PhpClassConstructorAttributeInsertHandler.INSTANCE;
    }
    else if (context.isInNew()) {
      handler = PhpClassConstructorInsertHandler.getInstance();
    }
    else if (context.isStatic()) {
      handler = PhpClassStaticInsertHandler.getInstance();
    }
    else if (context.isInTypeDeclaration()) {
      handler = PhpTypeReferenceInsertHandler.getInstance();
    }
    else {
      handler = PhpReferenceInsertHandler.getInstance();
    }
    return handler;
  }


  /**
   * With a context, each element is kept only if shouldAdd accepts it, judged against the whole
   * input collection. Without a context, no visibility filtering happens. In both cases, names
   * starting with "__" are then dropped unless includeMagic is set.
   */
  public static List<LookupElement> getLookupItems(Collection<? extends PhpNamedElement> elements, boolean includeMagic,
                                                   @Nullable UsageContext context) {
    final Collection<PhpNamedElement> filtered;
    if (context != null) {
      filtered = new ArrayList<>();

      for (final PhpNamedElement element : elements) {
        if (shouldAdd(element, context, elements, includeMagic)) {
          filtered.add(element);
        }
      }
    }
    else {
      // The caller's collection is only iterated below, so the unchecked cast never adds to it.
      filtered = (Collection<PhpNamedElement>)elements;
    }

    final List<LookupElement> items = new ArrayList<>();
    for (final @NotNull PhpNamedElement element : filtered) {
      // Applies even to elements shouldAdd accepted. For example, "__construct" is skipped when
      // includeMagic is false.
      if (!includeMagic && StringUtil.startsWith(element.getNameCS(), "__")) {
        continue;
      }
      items.add(getLookupItem(element, context));
    }

    return items;
  }

  /**
   * Elements without a modifier, such as constants and plain functions, always return false. So
   * does a direct __clone call and any function offered inside an attribute. Elements that pass
   * shouldBeShown are accepted if public. Otherwise they are accepted only if their declaring
   * class is reachable from one of the access-filter classes.
   */
  public static boolean shouldAdd(PhpNamedElement element, @NotNull UsageContext context,
                                  Collection<? extends PhpNamedElement> allElements, boolean includeMagic) {
    if (element instanceof Function && context.isInAttribute()) {
      return false;
    }
    if (element instanceof PhpElementWithModifier && !isDirectClone(element, context.getState())) {
      PhpModifier modifier = ((PhpElementWithModifier)element).getModifier();

      if (shouldBeShown(element, modifier, includeMagic, context, allElements)) {
        if (modifier.isPublic()) {
          return true;
        }
        // modifier is private or protected then current field should be declared in some superclass
        final PhpClass elementClass = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
        if (elementClass != null) {
          // looks for this class in class hierarchy

          Collection<PhpClass> contextClasses = context.getClassesForAccessFilter();
          if (!contextClasses.isEmpty()) {
            // collect all parents of classes for current position
            Collection<PhpClass> visited = new HashSet<>();
            // Walks the hierarchy one level at a time: first the access classes, then their
            // superclasses, and so on. The visited set keeps a cyclic hierarchy from looping
            // forever, and the walk ends when a level brings no unseen classes.
            while (!contextClasses.isEmpty()) {
              visited.addAll(contextClasses);
              // A level matches if it contains the declaring class itself, a class that uses the
              // declaring class as a trait, or a trait whose users include the declaring class.
              if (ContainerUtil.exists(contextClasses, contextClass -> PhpClassHierarchyUtils.classesEqual(elementClass, contextClass) ||
                                                                       PhpClassHierarchyUtils.isMyTrait(contextClass, elementClass, null) ||
                                                                       contextClass.isTrait() &&
                                                                       context.getTraitUsers().contains(elementClass))) {
                return true;
              }
              // Private members are checked only against the first level. Example: a private field
              // of A completed inside C, where C extends A, fails at level {C} and stops. A
              // protected field of A is found at level {A} after {C}.
              if (!modifier.isProtected()) break;

              contextClasses = contextClasses.stream().flatMap(e -> e.getSuperClasses().stream()).filter(e -> !visited.contains(e)).collect(
                Collectors.toSet());
            }
          }
        }
      }

    }

    return false;
  }

  /**
   * Returns true, meaning hide the element, for __clone unless the access goes through the parent
   * state. __clone is matched with PHP method-name equality rather than Java equals.
   */
  private static boolean isDirectClone(@NotNull PhpNamedElement element, PhpModifier.State contextState) {
    return element instanceof Method && PhpLangUtil.equalsMethodNames(element.getNameCS(), "__clone") &&
           !contextState.equals(PhpModifier.State.PARENT);
  }

  /**
   * allowAnyMethod receives includeMagic from the callers. For methods it accepts everything, but
   * fields are still checked.
   */
  private static boolean shouldBeShown(@NotNull PhpNamedElement element, @NotNull PhpModifier modifier, boolean allowAnyMethod,
                                       @NotNull UsageContext context, Collection<? extends PhpNamedElement> allElements) {

    // True when any access-filter class equals the class of the object being accessed. This means
    // private and static rules can be relaxed for code inside that class.
    boolean targetAndAccessClassAreEqual =
      ContainerUtil.exists(context.getClassesForAccessFilter(), c -> PhpClassHierarchyUtils.classesEqual(c, context.getTargetObjectClass()));

    boolean haveParentClassReference = context.getState() == PhpModifier.State.PARENT;

    // Fields follow their own rules and never reach the method checks below.
    if (element instanceof Field) {
      if (element instanceof PhpDocProperty) {
        // A PhpDoc property is hidden in a static state only when the same list also holds a real
        // field with that name. This prevents a doc-declared duplicate of the real property.
        return !context.getState().isStatic() || !ContainerUtil.exists(allElements, e -> e != element && isRealProperty(e, element.getName()));
      }
      if (!context.havePredecessorClassReference()) {
        // No class or object before the name: constants and static fields are always shown, and
        // every field is shown when the scope is dynamic.
        return ((Field)element).isConstant() || modifier.isStatic() || context.getScope() == PhpModifier.State.DYNAMIC;
      }

      if (haveParentClassReference) {
        // Through the parent reference only static fields qualify.
        return modifier.isStatic();
      }

      // Otherwise the field's static-ness must match the access state. Example: static field
      // through a dynamic state is false == true, so it is hidden.
      return modifier.isStatic() == context.getState().isStatic();
    }

    if (allowAnyMethod) {
      return true;
    }

    if (targetAndAccessClassAreEqual) {
      if (!context.havePredecessorClassReference()) {
        // A bare name inside the target class hides instance methods only when the scope is
        // static.
        return !modifier.isDynamic() || context.getScope() != PhpModifier.State.STATIC;
      }

      if (context.isThis() || context.isStaticOrSelfKeyword()) {
        // Through $this, self or static, a static method is hidden only when the state is dynamic
        // and the class is not a test class.
        return !context.getState().isDynamic() || !modifier.isStatic() || context.isTestClass();
      }
    }

    // Calls through the parent reference show every method. Otherwise the method's state must
    // equal the access state.
    return haveParentClassReference || context.getState() == modifier.getState();
  }

  private static boolean isRealProperty(PhpNamedElement e, @NotNull @NlsSafe String name) {
    // PHP field-name equality, excluding other doc properties, so two @property tags with the same
    // name do not hide each other.
    return PhpLangUtil.equalsFieldNames(name, e.getName()) && e instanceof Field && !(e instanceof PhpDocProperty);
  }

  /**
   * Creates the item for a member or variable. It is bold when the element is declared in the
   * target class, compared by object identity rather than classesEqual as in shouldAdd.
   */
  public static PhpLookupElement getLookupItem(PhpNamedElement element, @Nullable UsageContext context) {
    final PhpLookupElement item = new PhpLookupElement(element);

    if (context != null) {
      PhpClass objectClass = context.getTargetObjectClass();
      if (PhpPsiUtil.getParentOfClass(element, PhpClass.class) == objectClass) {
        item.bold = true;
      }
    }

    // Non-constant fields accessed in a non-dynamic state get a "$" prefix. Example: field "count"
    // in a static state becomes "$count". Without a context no prefix is added.
    if (element instanceof Field && !((Field)element).isConstant()) {
      if (context != null && !context.getState().isDynamic()) {
        item.lookupString = "$" + item.lookupString;
      }
    }

    item.handler = getInsertHandler(element);

    return item;
  }

  /**
   * Returns null for empty names and for names ending in the dummy identifier that IntelliJ
   * completion inserts at the caret, so the half-typed token is not offered as a variable.
   */
  public static @Nullable LookupElement getLookupElementForVariable(@NotNull PhpNamedElement element) {
    final String name = element.getName();
    if (name.isEmpty() || name.endsWith("IntellijIdeaRulezzz")) return null;

    PhpLookupElement phpLookupElement = new PhpLookupElement(element);
    phpLookupElement.handler = getInsertHandler(element);

    return phpLookupElement;
  }

  /**
   * Method is tested before Function and Field before Constant, so an element matching both gets
   * the earlier handler. Unknown kinds get null and keep the lookup's default insert behavior.
   */
  public static @Nullable InsertHandler getInsertHandler(PhpNamedElement element) {
    if (element instanceof Method) {
      return PhpMethodInsertHandler.getInstance();
    }
    if (element instanceof Field) {
      return PhpFieldInsertHandler.getInstance();
    }
    if (element instanceof Function) {
      return PhpFunctionInsertHandler.getInstance();
    }
    if (element instanceof PhpNamespace) {
      return PhpNamespaceInsertHandler.getInstance();
    }
    if (element instanceof Constant) {
      return PhpReferenceInsertHandler.getInstance();
    }
    if (element instanceof Parameter || element instanceof com.jetbrains.php.lang.psi.elements.Variable ||
        element instanceof PhpDocVariable) {
      return PhpVariableInsertHandler.getInstance();
    }
    // don't set insert handler
    return null;
  }

  /**
   * A class member is resolved to its containing class, and any other element to its nearest
   * enclosing class. Outside a class the result is empty.
   */
  public static @NotNull Collection<LookupElement> getLookupItemsToSuggestName(@NotNull PsiElement element, boolean includeMagic) {
    PhpClass currentClass = element instanceof PhpClassMember ?
                            ((PhpClassMember)element).getContainingClass() :
                            PhpPsiUtil.getParentOfClass(element, PhpClass.class);
    return currentClass != null
           ? getLookupItemsToSuggestName(currentClass, element, includeMagic)
           : Collections.emptyList();
  }

  /**
   * When element is a member, only suggestions of the same kind are offered. A method position
   * gets methods, and a field or class-constant-type position gets fields and constants. With no
   * member, both kinds are offered.
   */
  public static @NotNull Collection<LookupElement> getLookupItemsToSuggestName(@NotNull PhpClass currentClass,
                                                                               @Nullable PsiElement element,
                                                                               boolean includeMagic) {
    Collection<LookupElement> filtered = new ArrayList<>();
    PhpClassMember classMember = element instanceof PhpClassMember ? (PhpClassMember)element : null;
    PhpModifier positionModifier = classMember != null ? classMember.getModifier() : null;

    // A private member at the position gets no suggestions unless includeMagic is set. A non-null
    // classMember always has a non-null positionModifier here.
    if ((classMember == null || !positionModifier.isPrivate()) || includeMagic) {
    // Completion runs on a copy of the file, so superclasses are read from the original class when
    // one exists.
    final Collection<PhpClass> superClasses = CompletionUtil.getOriginalOrSelf(currentClass).getSuperClasses();
    final Collection<PhpClassMember> members = new ArrayList<>();

    if (classMember == null || classMember instanceof Method) {
      // Superclass methods are deduplicated by name, keeping the first seen. Interface, trait and
      // magic object methods are added without deduplication.
      StreamEx.of(superClasses).flatMap(s -> s.getMethods().stream()).distinct(PhpNamedElement::getName).forEach(members::add);
      if (includeMagic) {
        final PhpClass object = PhpClassHierarchyUtils.getObject(currentClass.getProject());
        if (object != null) {
          members.addAll(object.getMethods());
        }
      }
      for (final PhpClass anInterface : currentClass.getImplementedInterfaces()) {
        members.addAll(anInterface.getMethods());
      }
      for (final PhpClass trait : currentClass.getTraits()) {
        members.addAll(trait.getMethods());
      }
    }
    if (classMember == null || classMember instanceof Field || element instanceof PhpClassConstantType) {
      for (final PhpClass superClass : superClasses) {
        for (final Field field : superClass.getFields()) {
          final PhpClass containingClass = field.getContainingClass();
          // Fields declared by interfaces are skipped, so interface constants inherited through a
          // superclass are not offered.
          if (containingClass != null && !containingClass.isInterface()) {
            members.add(field);
          }
        }
      }
      for (final PhpClass trait : currentClass.getTraits()) {
        members.addAll(trait.getFields());
      }
    }
    // Names already declared in the class itself are collected so that already-overridden members
    // are filtered out below.
    if (!members.isEmpty()) {
      final Collection<PhpNamedElement> ownMembers = new ArrayList<>();
      if (classMember == null || classMember instanceof Method) {
        ownMembers.addAll(Arrays.asList(currentClass.getOwnMethods()));
      }
      if (classMember == null || classMember instanceof Field || element instanceof PhpClassConstantType) {
        ownMembers.addAll(Arrays.asList(currentClass.getOwnFields()));
      }

      final Set<String> ownMembersNames = new HashSet<>(ownMembers.size());
      for (PhpNamedElement ownMember : ownMembers) {
        ownMembersNames.add(ownMember.getName());
      }

      for (PhpClassMember member : members) {
        PhpModifier memberModifier = member.getModifier();
        String memberName = member.getName();

        // A member is skipped if it is final, private or already declared. Otherwise it is kept if
        // one of three cases holds: there is no member and no constant type at the position, in
        // which case everything is kept; the position is a constant type and the member is a
        // constant; or the member matches the position member's static-ness and constant-ness and
        // its access is not weaker, with magic "__" names exempt from the access test when
        // includeMagic is set.
        if (!memberModifier.isFinal() &&
            !memberModifier.isPrivate() &&
            !ownMembersNames.contains(memberName) &&
            ((classMember == null && !(element instanceof PhpClassConstantType)) ||
             (isConstant(member) && element instanceof PhpClassConstantType) ||
             positionModifier != null && memberModifier.isStatic() == positionModifier.isStatic() &&
             (!memberModifier.getAccess().isWeakerThan(positionModifier.getAccess()) || includeMagic && memberName.startsWith("__")) &&
             isConstant(member) == isConstant(element))
          ) {
          // When the position already has a member or a constant type, the modifiers are already
          // written, so only the bare name is inserted.
          filtered
            .add(getLookupItemToSuggestName(currentClass, member, classMember != null || element instanceof PhpClassConstantType));
        }
      }
    }
    }
    return filtered;
  }

  /**
   * Without modifiers at the position, the lookup string includes generated modifiers. Example: a
   * protected static method foo becomes "protected static function foo".
   */
  private static LookupElement getLookupItemToSuggestName(@NotNull PhpClass currentClass,
                                                          @NotNull PhpClassMember member,
                                                          boolean hasModifiers) {
    final PhpClass clazz = member.getContainingClass();

    if (member instanceof Method) {
      return (hasModifiers ?
              LookupElementBuilder.create(member, member.getName()).withBoldness(currentClass == clazz) :
              LookupElementBuilder.create(member, (getModifiers(member) + member.getName()).trim())
      )
        .withTailText("()" + (currentClass.isInterface() ? "" : "{...}"), true)
        .withIcon(createOverridingIcon(PhpClassMemberIconProvider.getMethodIcon((Method)member), clazz != null && clazz.isInterface()))
        .withInsertHandler(PhpOverriddenMethodInsertHandler.getInstance());
    }

    if (member instanceof Field) {
      final boolean constant = ((Field)member).isConstant();
      // Constants have no "$". Example: public field x with no position modifiers becomes "public
      // $x".
      String fieldName = (constant ? "" : "$") + member.getName();
      return (hasModifiers ?
              LookupElementBuilder.create(member, fieldName).withBoldness(currentClass == clazz) :
              LookupElementBuilder.create(member, getModifiers(member) + fieldName))
        .withIcon(createOverridingIcon(PhpClassMemberIconProvider.getFieldIcon((Field)member), false))
        .withInsertHandler(PhpOverriddenFieldInsertHandler.getInstance());
    }

    // Only methods and fields are collected by the caller, so any other member kind is treated as
    // an internal error.
    throw new IllegalStateException("Unexpected class member " + member.getClass().getName());
  }

  /**
   * Builds PHP modifier text in declaration order: visibility, readonly, static, then function or
   * const. Each word ends with a space.
   */
  private static @NotNull String getModifiers(@NotNull PhpClassMember member) {
    StringBuilder result = new StringBuilder();

    final PhpModifier modifier = member.getModifier();
    if (modifier.isPrivate()) {
      result.append("private ");
    }
    else if (modifier.isProtected()) {
      result.append("protected ");
    }
    else if (!(member instanceof Field) || !((Field)member).isConstant() ||
             PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY.isSupported(member.getProject())) {
      result.append("public ");
    }
    if (member instanceof Field && ((Field)member).isReadonly()) {
      result.append("readonly ");
    }
    // Constants never get "static" even if their modifier reports it.
    if (modifier.isStatic() && (!(member instanceof Field) || !((Field)member).isConstant())) {
      result.append("static ");
    }
    if (member instanceof Method) {
      result.append("function ");
    }
    else if (member instanceof Field && ((Field)member).isConstant()) {
      result.append("const ");
    }

    return result.toString();
  }

  /**
   * Keeps only the first layer of a row icon and pairs it with the gutter icon. The implementing
   * icon is used when the overridden member comes from an interface.
   */
  private static @NotNull Icon createOverridingIcon(@NotNull Icon icon, boolean implemented) {
    Icon overriding = implemented ? AllIcons.Gutter.ImplementingMethod : AllIcons.Gutter.OverridingMethod;
    return IconManager.getInstance().createRowIcon(new Icon[]{icon instanceof RowIcon ? ((RowIcon)icon).getIcon(0) : icon, overriding});
  }

  private static boolean isConstant(PsiElement member) {
    // True for constant fields and for elements that are a class-constant type position.
    return (member instanceof Field) && ((Field)member).isConstant() || member instanceof PhpClassConstantType;
  }


  /**
   * Starts from the variables visible at the position, then adds extra sources for expression
   * fragments and superglobals.
   */
  public static @NotNull Collection<LookupElement> getVariableVariants(@NotNull PsiElement position,
                                                                       @Nullable PsiElement originalPosition,
                                                                       boolean includeGlobals,
                                                                       boolean includeSuperGlobals) {

    Collection<LookupElement> variants = new ArrayList<>(Arrays.asList(VariableImpl.getVariableVariants(position, originalPosition, includeGlobals)));

    PsiFile containingFile = position.getContainingFile();

    // Inside an expression code fragment, names come from the running debug session when one is
    // active. Without a session, they come from the element the fragment is attached to.
    if (containingFile instanceof PhpExpressionCodeFragment) {
      final PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(position.getProject());

      if (environment != null) {
        Collection<PhpRuntimeVariable> runtimeVariables = environment.getDefinedVariables();

        for (PhpRuntimeVariable var : runtimeVariables) {
          // Runtime variables have no PSI, so the item is built from the debugger's presentable
          // name and resolved type string.
          LookupElementBuilder builder = LookupElementBuilder
            .create(var.getPresentableName())
            .withIcon(PhpIcons.VARIABLE)
            .withTypeText(var.getType().toStringResolved())
            .withInsertHandler(PhpVariableInsertHandler.getInstance());

          variants.add(builder);
        }
      }
      else {
        PsiElement positionContext = containingFile.getContext();
        if (positionContext != null) {
          variants.addAll(Arrays.asList(VariableImpl.getVariableVariants(positionContext, includeGlobals)));
        }
      }
    }

    // Superglobals come from the bundled runtime stub file. Its top-level variables are added with
    // no context, so they are neither bold nor "$"-prefixed by getLookupItem.
    if (includeSuperGlobals) {
      VirtualFile superglobals = PhpRuntimeLibraryRootsProvider.findFile("_superglobals.php", position.getProject());
      PsiFile include = superglobals != null ? position.getManager().findFile(superglobals) : null;
      // Skips the case where completion happens inside that stub file itself, whose variables the
      // first lookup already collects.
      if (include != containingFile && include instanceof PhpFile) {
        ((PhpFile)include).getTopLevelDefs().values().stream()
          .filter(v -> v instanceof Variable)
          .forEach(v -> variants.add(getLookupItem(v, null)));
      }
    }

    return variants;
  }
}
