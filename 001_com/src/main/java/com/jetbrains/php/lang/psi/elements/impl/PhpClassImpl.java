/*
 * Models a PHP class, interface, trait or enum declaration as a PSI element, and resolves its
 * members across the type hierarchy. Simple facts (kind, modifiers, namespace, super and interface
 * names, traits, mixins) come from the green stub when one is loaded and from the AST otherwise.
 * Own fields, dynamic fields and own methods are gathered once per element into cached multimaps.
 * Inherited lookups then walk traits, super classes, interfaces and mixins with a shared visited
 * set. Dynamic fields are fake Field objects found by scanning method control flow for `$this->x =
 * ...` writes, with PHPUnit setUp methods handled as a special case.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.base.Predicates;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.LastComputedIconCache;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntheticElement;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformIcons;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassStubImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Every stub-or-AST pair of code paths in this class must give the same answer. Callers may see
 * either path depending on whether a stub is loaded. Cached maps built here depend on this
 * element, so they are recomputed whenever the class changes.
 */
public final class PhpClassImpl extends PhpNamedElementImpl<PhpClassStub> implements PhpClass, PhpDeprecationAttributeOwner,
                                                                                     PhpTypeDeclarationOwner<PhpBackedEnumTypeImpl> {

  public PhpClassImpl(ASTNode node) {
    super(node);
  }

  public PhpClassImpl(PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }

  /**
   * Collects the fields of this class together with the fields of its super classes and interfaces.
   *
   * @return all FIELDS of this class and it's super classes.
   */
  @Override
  @SuppressWarnings("SuspiciousMethodCalls")
  public Collection<Field> getFields() {
    // Keys merge members by lower-cased name plus the constant and doc-property flags. So a class
    // constant FOO, a property $foo and an @property foo stay as three separate entries.
    Map<PhpFieldDescriptor, Field> allFields = new HashMap<>();

    getFieldsInternal(this, allFields);

    return allFields.values();
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return getAttributesStubAware(this);
  }

  @Override
  public @Nullable PhpDeprecationInfo getDeprecationInfo() {
    return FunctionImpl.getDeprecationInfoFromAttribute(this);
  }

  /**
   * Receives every field that PhpClassHierarchyUtils.processFields reports for the class and its
   * hierarchy, and keeps at most one field per descriptor. The callback returns true, so traversal
   * continues after each field. Fields with an empty name are skipped.
   */
  private static void getFieldsInternal(PhpClass phpClass, Map<PhpFieldDescriptor, Field> allFields) {
    PhpClassHierarchyUtils.processFields(phpClass, phpClass, (field, subClass, baseClass) -> {
      @NonNls String name = field.getName();

      if (!StringUtil.isEmpty(name)) {
        name = StringUtil.toLowerCase(name);

        PhpFieldDescriptor key = new PhpFieldDescriptor(name, field.isConstant(),  field instanceof PhpDocProperty);
        Field current = allFields.get(key);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();

        // A new field is stored when no field has that key yet. It also replaces an earlier one if
        // the earlier one came from \Object or from a trait, but never when the new one is a fake
        // dynamic field. Example: if a trait's $x is seen first and the class's own $x comes
        // later, the class's $x replaces it. If the class's own $x came first, a later trait $x is
        // ignored.
        if ((current == null ||
             !(field instanceof MyRenamableFakePsiElement)) &&
             (currentContainingClass == null ||
              PhpLangUtil.isObject(currentContainingClass) ||
              currentContainingClass.isTrait()
             )) {
          allFields.put(key, field);
        }
      }

      return true;
    }, false, true);
  }

  /**
   * Reports whether the class declaration is reachable only on paths where the class is not yet
   * defined. With a stub the flag is read from the stub. Otherwise reaching definitions run from
   * the declaration instruction. The result is true only when "undefined" reaches it and "defined"
   * does not. Non-PhpClassImpl inputs, and classes with no declaration instruction, give false.
   */
  public static boolean isDeclaredIfNotExists(PhpClass c) {
    if (c instanceof PhpClassImpl) {

      PhpClassStub stub = ((PhpClassImpl)c).getGreenStub();

      if (stub instanceof PhpClassStubImpl) {
        return ((PhpClassStubImpl)stub).isDeclaredIfNotExists();
      }
      else {
        PhpClassDeclarationInstruction instruction = PhpControlFlowUtil.getInstruction(c, PhpClassDeclarationInstruction.class);
        if (instruction != null) {
          Ref<Boolean> canBeDefined = Ref.create(Boolean.FALSE);
          Ref<Boolean> canBeUndefined = Ref.create(Boolean.FALSE);

          // The two refs start at FALSE and are set by the analysis for the class's FQN using the
          // undefined-class inspection's analyser.
          PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, c.getFQN(), PhpUndefinedClassInspection.DF_ANALYZER);
          return !canBeDefined.get() && canBeUndefined.get();
        }
      }
    }

    return false;
  }

  /**
   * returns fields without fields from parent class
   */
  @Override
  public Field[] getOwnFields() {
    return getOwnFields(true);
  }

  @Override
  public Field[] getOwnFields(boolean dynamicFieldsOnlyFromConstructor) {
    // Starts from real fields plus dynamic fields whose names no real field uses.
    Collection<? extends Field> values = getOwnFieldMap().values();
    if (dynamicFieldsOnlyFromConstructor) {
      // When asked, drops dynamic fields whose init place is anything other than the constructor,
      // such as those first written in setUp or an ordinary method.
      values = ContainerUtil.filter(values, field -> !isDynamicFieldNotFromConstructor(field));
    }
    return values.toArray(Field.ARRAY_FACTORY.create(values.size()));
  }

  /**
   * Includes realFields or dynamic fields in case of no realField exists with such name
   */
  private MultiMap<CharSequence, Field> getOwnFieldMap() {
    // Combines declared fields with dynamic fields, and caches the result on this element. A
    // dynamic field is added only when no declared field has the exact same name. So a class that
    // declares $a and also assigns $this->a and $this->b keeps the declared $a and a fake $b.
    return CachedValuesManager.getCachedValue(this, () -> {
      final MultiMap<CharSequence, Field> res = MultiMap.create();
      res.putAllValues(getOwnDeclaredFieldMap());
      // The declared names are copied before the loop, because res gains keys inside it. Checking
      // against res itself would then also hide a second dynamic field of an already-added dynamic
      // name.
      HashSet<CharSequence> declaredFields = new HashSet<>(res.keySet());

      for (Map.Entry<CharSequence, Collection<Field>> entry : getOwnDynamicFieldMap().entrySet()) {
        for (Field field : entry.getValue()) {
          if (!declaredFields.contains(field.getName())) {
            res.putValue(field.getName(), field);
          }
        }
      }

      return CachedValueProvider.Result.create(res, this);
    });
  }

  public MultiMap<CharSequence, Field> getOwnDeclaredFieldMap() {
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(getOwnFieldsInternal(), this));
  }

  /**
   * Dynamic fields found from assignments, cached separately from the declared ones so
   * findOwnFieldsByName can query each map on its own.
   */
  MultiMap<CharSequence, Field> getOwnDynamicFieldMap() {
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(collectDynamicFields(), this));
  }

  @NotNull
  private Stream<PhpDocProperty> docProperties() {
    PhpDocComment docComment = getDocComment();
    if (docComment == null) return Stream.empty();
    return StreamEx.of(((PhpDocCommentImpl)docComment).getDocTagByClass(PhpDocTag.class))
                   .map(tag -> PsiTreeUtil.getStubChildOfType(tag, PhpDocProperty.class)).nonNull();
  }

  private MultiMap<CharSequence, Field> getOwnFieldsInternal() {
    MultiMap<CharSequence, Field> fields = MultiMap.create();
    final PhpClassStub stub = getGreenStub();
    // The stub flag lets a stub-backed class skip loading its doc comment when it has no property
    // tags. Without a stub the doc comment is always scanned. Properties with empty names are not
    // added.
    if (stub == null || stub.hasPropertyTags()) {
      docProperties().forEach(phpDocProperty -> {
        String phpDocPropertyName = phpDocProperty.getName();
        if (!phpDocPropertyName.isEmpty()) {
          fields.putValue(phpDocPropertyName, phpDocProperty);
        }
      });
    }

    // Real field and constant declarations are read from stub children when a stub exists, or from
    // the field-list AST nodes otherwise. Both paths key each field by its name as written.
    if (stub != null) {
      PhpClassFieldsList[] lists = stub.getChildrenByType(FIELDS_TS, PhpClassFieldsList.ARRAY_FACTORY);
      for (PhpClassFieldsList list : lists) {
        for (Field field : list.getFields()) {
          fields.putValue(field.getName(), field);
        }
      }
    }
    else {
      for (PsiElement element : findChildrenByType(FIELDS_TS)) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Field) {
            fields.putValue(((Field)child).getName(), (Field)child);
          }
        }
      }
    }

    // Promoted constructor parameters count as own fields, under the parameter name.
    Method constructor = getOwnConstructor();
    if (constructor != null) {
      for (Parameter parameter : constructor.getParameters()) {
        if (parameter instanceof PhpPromotedFieldParameterImpl) {
          fields.putValue(parameter.getName(), (PhpPromotedFieldParameterImpl)parameter);
        }
      }
    }

    return fields;
  }

  /**
   * Builds the fake fields for assignment-created properties. With a stub, each entry comes from
   * the serialised constructor-field data, including range, type and init place. Without one, the
   * methods' control flow is analysed. A stub whose hasConstructorFields is false yields an empty
   * map.
   */
  private MultiMap<CharSequence, Field> collectDynamicFields() {
    final MultiMap<CharSequence, Field> fields = MultiMap.create();
    final PhpClassStub stub = getGreenStub();
    if (stub == null || stub.hasConstructorFields()) {
      if (stub != null) {
        for (PhpClassStub.PhpConstructorFieldStubData data : stub.getConstructionFieldsStubData()) {
          String name = data.getName();
          fields.putValue(name,
                          new MyRenamableFakePsiElement(data.getRange(), this, data.isDynamic(), data.getType(), data.getInitPlace(),
                                                        name));
        }
      }
      else {
        // `fields` is still empty here, so getDynamicFields receives an empty key set to exclude.
        for (MyRenamableFakePsiElement field : getDynamicFields(fields)) {
          fields.putValue(field.getName(), field);
        }
      }
    }
    return fields;
  }

  /**
   * Runs the dynamic-field assignment provider directly rather than through the cache. It wraps
   * every last-written field reference in an AST-backed fake field, so one name can produce
   * several fakes, one per reference.
   */
  public @NotNull Collection<MyRenamableFakePsiElement> getDynamicFields(MultiMap<CharSequence, Field> fields) {
    final Collection<MyRenamableFakePsiElement> fakeFields = new ArrayList<>();
    final MultiMap<String, FieldReference> map =
      new DynamicFieldsAssignmentsInMethodsProvider(this, fields.keySet()).compute().getValue();

    for (@NonNls String name : map.keySet()) {
      for (FieldReference expression : map.get(name)) {
        fakeFields.add(new MyASTRenamableFakePsiElement(this, expression));
      }
    }

    return fakeFields;
  }

  /**
   * Builds a hierarchy callback that fills allMethods keyed by lower-cased name. Methods with
   * empty names are ignored, and the callback always returns true so the walk continues.
   */
  public static PhpClassHierarchyUtils.HierarchyMethodProcessor getCollectingMethodProcessor(final Map<String, Method> allMethods) {
    return (method, subClass, baseClass) -> {
      @NonNls String methodName = method.getName();
      if (!StringUtil.isEmpty(methodName)) {
        methodName = StringUtil.toLowerCase(methodName);
        Method current = allMethods.get(methodName);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();

        // A method is stored when the name is new or the existing one came from \Object. It also
        // replaces an abstract trait method with a concrete method. Example: trait T declares
        // abstract foo() and a parent class defines foo(), so the parent's foo() replaces it. Any
        // other earlier entry stays.
        if (currentContainingClass == null || PhpLangUtil.isObject(currentContainingClass) ||
            (current.isAbstract() && currentContainingClass.isTrait() && !method.isAbstract())) {
          allMethods.put(methodName, method);
        }
      }

      return true;
    };
  }

  @Override
  public Collection<Method> getMethods() {
    Map<String, Method> allMethods = new HashMap<>();
    // Visits this class and its hierarchy, keeping one method per case-insensitive name according
    // to the collecting processor's rules.
    PhpClassHierarchyUtils.processMethods(this, this, getCollectingMethodProcessor(allMethods), false, true);

    return allMethods.values();
  }

  /**
   * takes only methods declared in this class
   */
  @Override
  public Method[] getOwnMethods() {
    return getOwnMethodsMap().values().toArray(Method.EMPTY);
  }

  private @NotNull MultiMap<CharSequence, Method> getOwnMethodsMap() {
    // The own-method map depends on the language level as well as on this element. Methods can be
    // filtered by language-level availability, so it must be rebuilt when that setting changes.
    return CachedValuesManager.getCachedValue(this,
                                       () -> new CachedValueProvider.Result<>(getOwnMethodsInternal(true), this,
                                                                            PhpProjectConfigurationFacade.LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER));
  }

  public @NotNull MultiMap<CharSequence, Method> getOwnMethodsInternal(boolean filterByLanguageLevelAvailability) {
    // The map is created with a false case-sensitivity flag, so lookups such as
    // findOwnMethodsByName("FOO") match a method named foo, as PHP method names are
    // case-insensitive.
    MultiMap<CharSequence, Method> result = new MultiMap<>(CollectionFactory.createCharSequenceMap(false));
    Method[] normalMethods = getStubOrPsiChildren(TokenSet.create(PhpStubElementTypes.CLASS_METHOD),Method.ARRAY_FACTORY);
    PhpClassStub stub = getGreenStub();

    for (Method method : normalMethods) {
      // Only MethodImpl instances are checked against the language level. Other Method
      // implementations, and every method when filtering is off, are always kept.
      if (!(method instanceof MethodImpl) ||
          !filterByLanguageLevelAvailability ||
               PhpIndexImpl.suitsPhpStormStubsLanguageLevel(getProject(), (MethodImpl)method)) {
        result.putValue(method.getName(), method);
      }
    }

    // @method doc tags are added as extra methods, after the real ones and under the same name
    // keys. A stub-backed class skips the doc scan when its stub records no method tags.
    if (stub == null || stub.hasMethodTags()) {
      final PhpDocComment comment = getDocComment();
      if (comment != null) {
        for (Method method : comment.getMethods()) {
          result.putValue(method.getName(), method);
        }
      }
    }

    return result;
  }

  @Override
  public boolean hasMethodTags() {
    final PhpDocComment comment = getDocComment();

    if (comment == null) {
      return false;
    }

    return comment.getMethods().length > 0;
  }

  @Override
  public boolean hasPropertyTags() {
    return docProperties().findAny().isPresent();
  }

  @Override
  public boolean hasConstructorFields() {
    // True as soon as any own field is a fake dynamic field, whatever its init place.
    for (Field ownField : getOwnFieldMap().values()) {
      if (ownField instanceof MyRenamableFakePsiElement) {
        return true;
      }
    }
    return false;
  }

  @Override
  public @Nullable String getSuperName() {
    String superFQN = getSuperFQN();
    if(superFQN != null) {
      // Takes the text after the last backslash. Example: "\App\Base" gives "Base", and "Base"
      // with no backslash is returned as is.
      int i = superFQN.lastIndexOf('\\');
      return i >= 0 ? superFQN.substring(i + 1) : superFQN;
    }
    return null;
  }

  @Override
  public String getSuperFQN() {
    // Interfaces report no super class name, since their extends list holds parent interfaces.
    // Those names are handled by getInterfaceNames.
    if (isInterface()) {
      return null;
    }

    PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.getSuperclass();
    }

    ClassReference superRef = getSuperRef();

    return superRef != null ? superRef.getFQN() : null;
  }

  public @Nullable ClassReference getSuperRef() {
    ExtendsList list = getExtendsList();

    return ContainerUtil.getFirstItem(list.getReferenceElements());
  }

  @Override
  public @Nullable PhpClass getSuperClass() {
    final Collection<PhpClass> classes = getSuperClasses();

    // With one super class that class is returned. With several, the one whose file is closest to
    // this class's file wins. With none, selectBestClasses returns an empty collection and the
    // result is null.
    return classes.size() == 1 ? classes.iterator().next() : ContainerUtil.getFirstItem(selectBestClasses(classes, this));
  }

  @Override
  public Collection<PhpClass> getSuperClasses() {
    return PhpClassHierarchyUtils.getSuperClasses(this);
  }

  @Override
  public boolean hasStaticMembers() {
    // Breadth-first walk over super-class levels. Each round checks a whole level for own static
    // members, marks it visited, then moves to the next level's supers. \Object and
    // already-visited classes are excluded, so cycles in the hierarchy end the loop instead of
    // repeating it.
    Set<PhpClass> visited = new HashSet<>(); 

    Collection<PhpClass> phpClass = Collections.singleton(this);
    do {
      if (ContainerUtil.exists(phpClass, aClass -> aClass.hasOwnStaticMembers())) return true;
      visited.addAll(phpClass);

      phpClass = phpClass.stream().flatMap(c -> c.getSuperClasses().stream())
        .filter(c -> !PhpLangUtil.isObject(c) && !visited.contains(c))
        .collect(Collectors.toSet());
    }
    while (!phpClass.isEmpty());

    return false;
  }

  /**
   * Groups candidates by how close their file path is to the origin's file and returns the group
   * with the highest score. Classes with equal scores are merged by union. If the origin has no
   * file path, the result is empty.
   */
  public static @NotNull Collection<PhpClass> selectBestClasses(Collection<? extends PhpClass> classes, PhpPsiElement origin) {
    String my = getPath(origin);
    if (my == null) return Collections.emptyList();
    Map<Integer, Collection<PhpClass>> map = StreamEx.of(classes)
      .toMap(aClass -> getProximity(aClass, origin, my), aClass -> Collections.singleton(aClass), ContainerUtil::union);
    // The highest proximity wins. Example: origin /p/src/A.php, candidates in /p/src/B.php (common
    // prefix "/p/src/", 7) and /p/lib/C.php (common prefix "/p/", 3). The /p/src class is chosen.
    Optional<Integer> max = map.keySet().stream().max(Comparator.comparingInt(Integer::intValue));
    return max.isPresent() ? map.get(max.get()) : Collections.emptyList();
  }

  private static int getProximity(PhpClass aClass, PhpPsiElement origin, @NotNull String my) {
    // A class in the same file as the origin beats every path-based score.
    if (aClass.getContainingFile() == origin.getContainingFile()) {
      return Integer.MAX_VALUE;
    }
    String path = getPath(aClass);
    assert path != null;
    return StringUtil.commonPrefixLength(my, path);
  }

  static @Nullable String getPath(PsiElement e) {
    PsiFile file = e.getContainingFile();
    if (file == null) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    return virtualFile.getPath();
  }

  @Override
  public @NotNull @NlsSafe String getNamespaceName() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.getNamespaceName();
    }
    
    return super.getNamespaceName();
  }
 
  @Override
  public String @NotNull [] getInterfaceNames() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.getInterfaces();
    }

    // Classes list interfaces in their implements list, and interfaces list parent interfaces in
    // their extends list. References that resolve to no FQN are dropped.
    List<ClassReference> referenceElements = !isInterface() ? getImplementsList().getReferenceElements() : getExtendsList().getReferenceElements();

    if (referenceElements.isEmpty()) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }

    return StreamEx.of(referenceElements)
      .map(PhpReference::getFQN)
      .nonNull().toArray(String.class);
  }

  @Override
  public PhpClass[] getImplementedInterfaces() {
    List<PhpClass> interfaceList = getDirectImplementedInterfaces();
    interfaceList.addAll(getImplicitEnumInterfaces());

    return interfaceList.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public @NotNull Collection<PhpClass> getImplicitEnumInterfaces() {
    if (!isEnum()) return Collections.emptyList();

    // Uses the coarse split only: any backing type gives \BackedEnum, and no backing type gives
    // \UnitEnum. getTypeAwareImplicitEnumInterfaces distinguishes int and string backing.
    String enumInterfaceFQN = getBackedEnumType().isEmpty() ? UNIT_ENUM_FQN : BACKED_ENUM_FQN;
    return PhpIndex.getInstance(getProject()).getInterfacesByFQN(enumInterfaceFQN);
  }

  @Override
  public boolean hasTraitUses() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.hasTraitUses();
    }

    return CachedValuesManager.getCachedValue(this, () -> {
      // Without a stub, the answer comes from whether any trait-use declaration has a target
      // reference with a non-null FQN. It is cached on this element.
      return new CachedValueProvider.Result<>(useListTargetReferencesFQNs().isNotEmpty(), this);
    });
  }

  private @NotNull JBIterable<String> useListTargetReferencesFQNs() {
    return useListTargetReferences().map(reference -> reference.getFQN()).filter(Objects::nonNull);
  }

  @Override
  public String @NotNull [] getTraitNames() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.getTraits();
    }

    // Duplicate trait FQNs collapse in the set, so the order of the returned names is not the
    // source order.
    Set<String> names = CachedValuesManager.getCachedValue(this, () -> {
      final Set<String> res = new HashSet<>();

      useListTargetReferencesFQNs().forEach(res::add);

      return new CachedValueProvider.Result<>(res, this);
    });
    return ArrayUtilRt.toStringArray(names);
  }

  public JBIterable<PhpReference> useListTargetReferences() {
    return traitUseLists()
      .flatMap(useList -> JBIterable.of(useList.getDeclarations()))
      .map(use -> use.getTargetReference())
      .filter(Objects::nonNull);
  }

  @Override
  public PhpClass[] getTraits() {
    final List<PhpClass> traits = new ArrayList<>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    // Each name may match several traits in the index, and all of them are returned.
    for (String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }

    return traits.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public String @NotNull [] getMixinNames() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.getMixins();
    }

    return CachedValuesManager.getCachedValue(this, () -> {
      final Set<String> names = new HashSet<>();

      final PhpDocComment comment = getDocComment();
      if (comment != null) {
        // Collects every type named by @mixin tags, including generic-signed ones that the index
        // cannot find directly.
        final PhpDocTag[] mixinTags = comment.getTagElementsByName("@mixin"); //NON-NLS
        if (mixinTags.length > 0) {
          for (PhpDocTag tag: mixinTags) {
            PhpType type = tag.getType();
            names.addAll(type.getTypes());
          }
        }
      }

      return new CachedValueProvider.Result<>(ArrayUtilRt.toStringArray(names), this);
    });
  }

  @Override
  public PhpClass[] getMixins() {
    final List<PhpClass> mixins = new ArrayList<>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    for (String fqn : getMixinNames()) {
      mixins.addAll(phpIndex.getAnyByFQN(fqn));
    }

    return mixins.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public boolean hasGenericMixins() {
    // True if any mixin name carries the generics signature key, meaning it refers to a template
    // parameter rather than a concrete class.
    return ContainerUtil.or(getMixinNames(), PhpGenericsExtendedTypeProvider.KEY::signed);
  }


  @Override
  public PhpClass[] getMixinsIncludingGeneric(String genericInstantiationType) {
    Map<String, String> genericParameterToRealTypeMapping = createGenericMappingFromInstantiation(this, genericInstantiationType);
    return getMixinsIncludingGeneric(genericParameterToRealTypeMapping);
  }

  /**
   * Resolves mixins by FQN. A signed generic placeholder that the index cannot find is resolved
   * through the mapping from template names to concrete types. Placeholders missing from the
   * mapping are dropped.
   */
  public PhpClass[] getMixinsIncludingGeneric(Map<String, String> genericParameterToRealTypeMapping) {
    final List<PhpClass> mixins = new ArrayList<>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    for (String fqn : getMixinNames()) {
      Collection<PhpClass> found = phpIndex.getAnyByFQN(fqn);
      if (!found.isEmpty()) {
        mixins.addAll(found);
      }
      else {
        if (PhpGenericsExtendedTypeProvider.KEY.signed(fqn)) {
          // Removes the generics signature and a trailing "." to get the bare template name used
          // as the mapping key.
          String name = StringUtil.trimEnd(PhpGenericsExtendedTypeProvider.unsign(fqn), ".");
          String actualClass = genericParameterToRealTypeMapping.getOrDefault(name, null);
          if (actualClass != null) {
            found = phpIndex.getAnyByFQN(actualClass);
            mixins.addAll(found);
          }
        }
      }
    }

    return mixins.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public @Nullable Method getConstructor() {
    // Starts a fresh visited set on each call, so repeated calls give the same result.
    return getConstructors(this, new HashSet<>()).getAny();
  }

  @Override
  public @Nullable Method getOwnConstructor() {
    return getOwnConstructors(this).getAny();
  }

  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;

  /**
   * Interface FQNs that PHP enums implement implicitly. Pure enums use \UnitEnum, and backed enums
   * use \BackedEnum or its int- or string-specific form, chosen in getEnumInterfaceFQN.
   */
  public static final String BACKED_ENUM_FQN = "\\BackedEnum";
  public static final String INT_BACKED_ENUM_FQN = "\\IntBackedEnum";
  public static final String STRING_BACKED_ENUM_FQN = "\\StringBackedEnum";
  public static final String UNIT_ENUM_FQN = "\\UnitEnum";

  /**
   * A synthetic field for a property created by assignment rather than declared. It stores only
   * the text range of the assigning reference, the owning class, type, init place and name. The
   * real FieldReference is found again on demand from the range. Its PSI parent is that reference,
   * while super.getParent() holds the containing class.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field, SyntheticElement {
    private final TextRange myRange;
    private final PhpType myType;
    protected final boolean myDynamic;
    protected final PhpDynamicFieldInitPlace myInitPlace;
    protected final String myName;

    protected MyRenamableFakePsiElement(TextRange range,
                                        PhpClass containingClass,
                                        boolean dynamic,
                                        @NotNull PhpType type,
                                        PhpDynamicFieldInitPlace initPlace,
                                        String name) {
      super(containingClass);
      myRange = range;
      myType = type;
      myDynamic = dynamic;
      myInitPlace = initPlace;
      myName = name;
    }

    public @NotNull PsiElement findSameElementInCopy(@NotNull PsiFile copy) {
      // Rebuilds the fake field against the matching class in a file copy, reusing the same range.
      // This relies on the copy having identical offsets.
      PhpClass copyClass = PsiTreeUtil.findSameElementInCopy(getContainingClass(), copy);
      return new MyRenamableFakePsiElement(myRange, copyClass, myDynamic, myType, myInitPlace, myName);
    }

    @Override
    public boolean isValid() {
      // The containing class must be valid as well. Otherwise findFieldReference would search a
      // stale file.
      return super.getParent().isValid() && super.isValid();
    }

    private @Nullable FieldReference findFieldReference() {
      PsiElement elementAt;
      // Starts from the leaf at the range start and climbs until an element covers exactly the
      // stored range. If none matches, the loop ends at null and the cast yields null.
      for (elementAt = getContainingFile().findElementAt(myRange.getStartOffset());
           elementAt != null && !myRange.equals(elementAt.getTextRange()); elementAt = elementAt.getParent()) {
      }
      return ObjectUtils.tryCast(elementAt, FieldReference.class);
    }

    public String getTypeName() {
      return PhpBundle.message("constructor.field");
    }

    @Override
    public Icon getIcon() {
      return PhpIcons.FIELD;
    }

    @Override
    public @NotNull String getFQN() {
      // Builds names such as "\App\User->email" from the class FQN and the field name.
      return getContainingClass().getFQN() + "->" + getName();
    }

    @Override
    public @NotNull String getNamespaceName() {
      return getContainingClass().getNamespaceName();
    }

    @Override
    public boolean isDeprecated() {
      return false;
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    @Override
    public PsiElement getParent() {
      return findFieldReference();
    }

    @Override
    public ASTNode getNameNode() {
      FieldReference reference = findFieldReference();
      return reference != null ? reference.getNameNode() : null;
    }

    @Override
    public @NotNull String getName() {
      return this.myName;
    }

    @Override
    public @Nullable TextRange getTextRange() {
      return myRange;
    }

    @Override
    public @NotNull CharSequence getNameCS() {
      return getName();
    }

    @Override
    public @Nullable PhpDocComment getDocComment() {
      return null;
    }

    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
      // Passes the doc comment of each super member found by
      // PhpClassHierarchyUtils.processSuperMembers to the processor. The fake field itself has no
      // doc comment.
      PhpClassHierarchyUtils.processSuperMembers(this,
                                                 (method, subClass, baseClass) -> processor.process(method.getDocComment()));
    }

    @Override
    public @NotNull PhpModifier getModifier() {
      // Fields written through $this or parent count as instance fields, and all others as static.
      // See isDynamicReference.
      return myDynamic ? PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC : PhpModifier.PUBLIC_IMPLEMENTED_STATIC;
    }

    @Override
    public boolean isReadonly() {
      return false;
    }

    @Override
    public @NotNull PhpClass getContainingClass() {
      // The class passed to the constructor is stored as the fake element's parent, while this
      // class's getParent() returns the field reference instead.
      return (PhpClass)super.getParent();
    }

    @Override
    public boolean isConstant() {
      return false;
    }

    @Override
    public PsiElement getDefaultValue() {
      return null;
    }

    @Override
    public String getDefaultValuePresentation() {
      return null;
    }

    @Override
    public @Nullable PhpClassFieldsList getParentList() {
      return null;
    }

    public boolean isWriteAccess() {
      return true;
    }

    @Override
    public PhpPsiElement getFirstPsiChild() {
      return null;
    }

    @Override
    public PhpPsiElement getNextPsiSibling() {
      return null;
    }

    @Override
    public PhpPsiElement getPrevPsiSibling() {
      return null;
    }

    @Override
    public @NotNull PhpType getType() {
      return this.myType;
    }

    @Override
    public PsiElement getNameIdentifier() {
      ASTNode node = getNameNode();

      return node != null ? node.getPsi() : null;
    }

    @Override
    public String toString() {
      return "FakeConstructorField " + getName();
    }

    @Override
    public @Nullable PhpFieldType getTypeDeclaration() {
      return null;
    }

    @Override
    public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
      return Collections.emptyList();
    }

    @Override
    public @NotNull PsiElement getNavigationElement() {
      return findFieldReference();
    }

    public boolean isDynamic() {
      return myDynamic;
    }

    public PhpDynamicFieldInitPlace getInitPlace() {
      return myInitPlace;
    }
  }

  /**
   * A fake field created from live AST, used when no stub is available. It keeps the original
   * reference so its type can be computed lazily, instead of the stub-stored type that the base
   * class uses.
   */
  public static class MyASTRenamableFakePsiElement extends MyRenamableFakePsiElement {

    private final @NotNull FieldReference myOriginalRef;

    public MyASTRenamableFakePsiElement(PhpClass containingClass, @NotNull FieldReference ref) {
      super(ref.getTextRange(), containingClass, PhpClassImpl.isDynamicReference(ref), PhpType.EMPTY, PhpClassImpl.getInitPlace(ref),
            ref.getName());
      myOriginalRef = ref;
    }

    @Override
    public @NotNull PhpType getType() {
      return getType(myOriginalRef);
    }

    private static @NotNull PhpType getType(@NotNull FieldReference ref) {
      // The type is inferred from the reference expression on every call, with parametrised parts
      // removed.
      PhpTypeAnalyserVisitor visitor = new PhpTypeAnalyserVisitor();
      visitor.addTypeFromExpression(ref);
      return visitor.getType().removeParametrisedParts();
    }
  }

  /**
   * Stub element types for class field and class constant declarations.
   */
  public static final TokenSet FIELDS = TokenSet.create(PhpStubElementTypes.CLASS_FIELD, PhpStubElementTypes.CLASS_CONST);

  /**
   * Compares the qualifier's source text literally, so only `$this->x` and `parent::x` forms count
   * as dynamic.
   */
  private static boolean isDynamicReference(@NotNull FieldReference ref) {
    final PhpExpression classReference = ref.getClassReference();

    return classReference != null && ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
  }

  /**
   * Classifies where a dynamic field is written. Outside any method it gives DYNAMIC, inside setUp
   * or setUpBeforeClass it gives the PHPUnit places, inside the containing class's own constructor
   * it gives CONSTRUCTOR, and in any other method it gives DYNAMIC. The setUp checks come first,
   * so a constructor named setUp is still classed as PHPUNIT_SETUP.
   */
  private static PhpDynamicFieldInitPlace getInitPlace(@NotNull FieldReference ref) {
    Method method = PhpPsiUtil.getParentOfClass(ref, Method.class);
    if (method == null) {
      return PhpDynamicFieldInitPlace.DYNAMIC;
    }
    if (PhpLangUtil.equalsMethodNames(method.getName(), PHPUNIT_SETUP_METHOD)) {
      return PhpDynamicFieldInitPlace.PHPUNIT_SETUP;
    }
    if (PhpLangUtil.equalsMethodNames(method.getName(), PHPUNIT_SETUP_BEFORE_CLASS_METHOD)) {
      return PhpDynamicFieldInitPlace.PHPUNIT_SETUP_BEFORE_CLASS;
    }

    PhpClass containingClass = method.getContainingClass();
    //noinspection deprecation
    return containingClass != null && containingClass.getOwnConstructor() == method
           ? PhpDynamicFieldInitPlace.CONSTRUCTOR
           : PhpDynamicFieldInitPlace.DYNAMIC;
  }

  /**
   * Keywords that start a declaration. getNameNode looks for the identifier that follows one of
   * them.
   */
  private static final TokenSet tsDECLARATION_KEYWORDS = TokenSet.create(PhpTokenTypes.kwCLASS,
                                                                         PhpTokenTypes.kwINTERFACE,
                                                                         PhpTokenTypes.kwTRAIT, PhpTokenTypes.kwENUM);

  private static final Function<PhpClass, Icon> CLASS_ICON_EVALUATOR = (clazz) -> {
    if (clazz.isTrait()) {
      return PhpIcons.TRAIT;
    } else if (clazz.isInterface()) {
      return PhpIcons.INTERFACE;
    } else if (clazz.isEnum()) {
      return PlatformIcons.ENUM_ICON;
    }

    final Ref<Boolean> isTestClassRef = new Ref<>(false);
    final Ref<Boolean> isExceptionClassRef = new Ref<>(false);
    final boolean isDumb = DumbService.getInstance(clazz.getProject()).isDumb();

    if (clazz.isValid() && !isDumb) {
      PhpClassHierarchyUtils.processSuperClasses(clazz, true, true, aClass -> {
        if (PhpUnitUtil.isRootTestClass(aClass)) {
          isTestClassRef.set(true);
        } else if (PhpLangUtil.equalsClassNames("Exception", aClass.getNameCS())) {
          isExceptionClassRef.set(true);
        }

        // Stops the super-class walk as soon as either marker is found, so only the first match
        // along the walk decides the icon.
        return !isTestClassRef.get() && !isExceptionClassRef.get();
      });
    }

    if (isTestClassRef.get()) {
      if (clazz.isFinal()) {
        return PhpIcons.FINAL_TEST_CLASS;
      } else if (clazz.isAbstract()) {
        return PhpIcons.ABSTRACT_TEST_CLASS;
      } else {
        return PhpIcons.PHP_TEST_CLASS;
      }
    } else if (isExceptionClassRef.get()) {
      if (clazz.isFinal()) {
        return PhpIcons.FINAL_EXCEPTION;
      } else if (clazz.isAbstract()) {
        return PhpIcons.ABSTRACT_EXCEPTION;
      } else {
        return PhpIcons.EXCEPTION;
      }
    } else if (clazz.isAbstract()) {
      return IconManager.getInstance().getPlatformIcon(com.intellij.ui.PlatformIcons.AbstractClass);
    } else if (clazz.isFinal() || (!isDumb && PhpDocUtil.getFinalDocTag(clazz) != null)) {
      return PhpIcons.FINAL_CLASS;
    } else if (clazz.isReadonly()) {
      return PhpIcons.READONLY_CLASS;
    } else if (clazz.isAnonymous()) {
      return PlatformIcons.ANONYMOUS_CLASS_ICON;
    }

    return PhpIcons.CLASS;
  };

  @VisibleForTesting
  public static final Function<PhpClass, Icon> CLASS_ATTRIBUTE_ICON_EVALUATOR = (phpClass) ->
    PhpIcons.withAttribute(phpClass, CLASS_ICON_EVALUATOR.apply(phpClass));

  private static final Predicate<Method> NOT_DOC_METHOD = t -> !(t instanceof PhpDocMethod);

  /**
   * Orders two classes by the results of PhpType.findSuper between their FQNs in either direction.
   * It returns 0 for the same class, for equal FQNs, or when neither check holds.
   * findMethodInClasses uses it to keep a single winner.
   */
  private static final Comparator<PhpClass> COMPARATOR = (o1, o2) -> {
    if (o1 == o2 || PhpLangUtil.equalsClassNames(o1.getFQN(), o2.getFQN())) {
      return 0;
    }
    PhpIndex index = PhpIndex.getInstance(o1.getProject());
    if (PhpType.findSuper(o2.getFQN(), o1.getFQN(), index)) {
      return -1;
    }
    if (PhpType.findSuper(o1.getFQN(), o2.getFQN(), index)) {
      return 1;
    }
    return 0;
  };


  /**
   * An element counts as unavailable if its since tag or its removed tag rules it out for the
   * current PHP version.
   */
  public static final @NotNull Condition<PhpNamedElement> NOT_AVAILABLE_BY_LANGUAGE_LEVEL =
    Conditions.or(given -> PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableBySinceTag(given),
                  given -> PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableByRemovedTag(given));

  public static final String PHPUNIT_SETUP_METHOD = "setUp";
  public static final String PHPUNIT_SETUP_BEFORE_CLASS_METHOD = "setUpBeforeClass";

  /**
   * Value key for getFields. Equality and hash cover the already lower-cased name plus both flags,
   * so two fields collide only when all three match.
   */
  private static final class PhpFieldDescriptor {
    private @NotNull final String myName;
    private final boolean myIsConstant;
    private final boolean myIsDocProperty;

    private PhpFieldDescriptor(@NotNull String name, boolean isConstant, boolean isDocProperty) {
      myName = name;
      myIsConstant = isConstant;
      myIsDocProperty = isDocProperty;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PhpFieldDescriptor that = (PhpFieldDescriptor)o;

      if (myIsConstant != that.myIsConstant) return false;
      if (myIsDocProperty != that.myIsDocProperty) return false;
      if (!myName.equals(that.myName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myName.hashCode();
      result = 31 * result + (myIsConstant ? 1 : 0);
      result = 31 * result + (myIsDocProperty ? 1 : 0);
      return result;
    }
  }

  /**
   * Returns the enum cases whose name equals the reference exactly. The match is case-sensitive,
   * and the set is empty when none match.
   */
  public static @NotNull Set<PhpNamedElement> tryResolveEnumCases(@NotNull PhpClass klass, String referenceName) {
    final Collection<PhpEnumCase> enumCase = findEnumCasesByName(klass, referenceName);
    return !enumCase.isEmpty() ? new HashSet<>(enumCase) : Collections.emptySet();
  }

  private static @NotNull @Unmodifiable Collection<PhpEnumCase> findEnumCasesByName(@NotNull PhpClass klass, String referenceName) {
    return ContainerUtil.filter(klass.getEnumCases(), enumCase -> enumCase.getName().equals(referenceName));
  }

  @Override
  public @Nullable Method findOwnMethodByName(@Nullable CharSequence name) {
    return findOwnMethodByName(name, Predicates.alwaysTrue());
  }

  /**
   * Picks the first own method with the name that satisfies the predicate, in map order.
   */
  private @Nullable Method findOwnMethodByName(@Nullable CharSequence name, @NotNull Predicate<? super Method> predicate) {
    return ContainerUtil.find(findOwnMethodsByName(name).getMethods(), predicate::test);
  }

  @Override
  public PhpOverloadedMethods findOwnMethodsByName(@Nullable CharSequence name) {
    // A null name gives the EMPTY sentinel without touching the cache.
    return name != null ? PhpOverloadedMethods.from(getOwnMethodsMap().get(name)) : PhpOverloadedMethods.EMPTY;
  }

  @Override
  @Nullable
  public Method findMethodByName(@Nullable CharSequence name) {
    return findMethodByName(name, new HashSet<>());
  }

  @Override
  public @Nullable Method findMethodByName(@Nullable CharSequence name, Collection<PhpClass> visited) {
    // Looks in own methods, traits, super classes, interfaces, then mixins. The first non-empty
    // step wins, and any one of its methods is returned.
    return findMethodsByName(this, name, visited, null).getAny();
  }

  @Override
  public @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name) {
    return findMethodsByName(name, new HashSet<>());
  }

  @Override
  public @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name, HashSet<PhpClass> visited) {
    return findMethodsByName(this, name, visited, null).getMethods();
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    // Looks for the identifier sibling after the declaration keyword child. Anonymous classes have
    // none and return null.
    return TreeUtil.findSibling(getNode().findChildByType(tsDECLARATION_KEYWORDS), PhpTokenTypes.IDENTIFIER);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();

    // Renaming to the current name, or a class with no name node, leaves the tree unchanged. The
    // new identifier node is taken from a parsed constant reference, which produces an identifier
    // token.
    if (nameNode != null && !name.equals(getName())) {
      final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      final ASTNode newNameNode = constantReference.getNameNode();

      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }

    return this;
  }


  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpClass(this);
  }

  @Override
  public @NotNull Icon getIcon() {
    // the last computed icon is shown until the deferred one is evaluated
    Icon lastIcon = LastComputedIconCache.get(this, 0);
    // The first request, before any evaluation, shows the plain class icon.
    Icon baseIcon = lastIcon != null ? lastIcon : PhpIcons.CLASS;
    return IconManager.getInstance().createDeferredIcon(baseIcon, this, (clazz) -> {
      Icon icon = CLASS_ATTRIBUTE_ICON_EVALUATOR.apply(clazz);
      LastComputedIconCache.put(clazz, icon, 0);
      return icon;
    });
  }

  @Override
  public boolean isAbstract() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.isAbstract();
    }

    // Without a stub, interfaces count as abstract. Otherwise the first token after attributes and
    // the readonly keyword must be `abstract`.
    return isInterface() || getFirstChildSkippingAttributesAndReadonlyKw(this) == PhpTokenTypes.kwABSTRACT;
  }

  @Override
  public boolean isFinal() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.isFinal();
    }

    IElementType firstChildType = getFirstChildSkippingAttributesAndReadonlyKw(this);
    // Enums count as final, since the enum keyword is the leading token.
    return firstChildType == PhpTokenTypes.kwFINAL || firstChildType == PhpTokenTypes.kwENUM;
  }

  @Override
  public boolean isAnonymous() {
    // Anonymous means parsed from `new class ...` with no name and no parse error. Stub-backed
    // classes are never anonymous.
    return getStub() == null && getParent() instanceof NewExpression &&
           getNameNode() == null && findChildByClass(PsiErrorElement.class) == null;
  }

  @Override
  public boolean isReadonly() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.isReadonly();
    }

    @Nullable final PsiElement readonlyKeyword = FieldImpl.getReadonlyKeyword(this);
    // The readonly keyword check excludes the name identifier, so a keyword token that is the
    // class's own name does not mark the class readonly.
    return readonlyKeyword != null && readonlyKeyword != getNameIdentifier();
  }

  @Override
  public boolean isInterface() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.isInterface();
    }

    // Unlike isAbstract and isFinal, the kind checks skip only attributes, so a leading readonly
    // keyword would hide the interface, trait or enum keyword.
    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwINTERFACE;
  }

  @Override
  public boolean isTrait() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.isTrait();
    }

    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwTRAIT;
  }

  @Override
  public boolean isEnum() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.isEnum();
    }

    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwENUM;
  }

  @Override
  public @NotNull PhpType getBackedEnumType() {
    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getBackedEnumType();
    }

    PhpBackedEnumTypeImpl typeDeclaration = getTypeDeclaration();
    return typeDeclaration != null ? typeDeclaration.getType() : PhpType.EMPTY;
  }

  @Override
  public @Nullable PhpBackedEnumTypeImpl getTypeDeclaration() {
    return PsiTreeUtil.getChildOfType(this, PhpBackedEnumTypeImpl.class);
  }

  @Override
  public JBIterable<PhpTraitUseRule> traitUseRules() {
    PhpClassStub stub = getGreenStub();
    // A stub that records no trait uses returns at once without loading the AST.
    if (stub != null && !stub.hasTraitUses()) {
      return JBIterable.empty();
    }

    return traitUseLists()
      .flatMap(useList -> PsiTreeUtil.getStubChildrenOfTypeAsList(useList, PhpTraitUseRule.class));
  }

  private @NotNull JBIterable<PhpUseList> traitUseLists() {
    return JBIterable.from(PsiTreeUtil.getStubChildrenOfTypeAsList(this, PhpUseList.class));
  }

  @Override
  public PhpClass[] getSupers() {
    // Combines super classes, interfaces (including an enum's implicit interface) and traits in
    // that order. Mixins are not included.
    List<PhpClass> superClasses = new ArrayList<>(getSuperClasses());
    Collections.addAll(superClasses, getImplementedInterfaces());
    Collections.addAll(superClasses, getTraits());
    return superClasses.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public boolean hasOwnStaticMembers() {
    final PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.hasOwnStaticMembers();
    }

    // Checks own methods first, then own fields including dynamic ones. Only the fallback without
    // a stub reaches these loops.
    for (Method method : getOwnMethods()) {
      if (method.isStatic()) {
        return true;
      }
    }

    for (Field field : getOwnFieldMap().values()) {
      if (field.getModifier().isStatic()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    // Abstract is checked before final, so a class reporting both gets the abstract modifier.
    if (isAbstract()) {
      return PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
    } else if (isFinal()) {
      return PhpModifier.PUBLIC_FINAL_DYNAMIC;
    }

    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // Visits this class's doc comment and those of its super classes in order. The walk stops when
    // the processor returns false.
    PhpClassHierarchyUtils.processSuperClasses(this, true, false, aClass -> processor.process(aClass.getDocComment()));
  }

  @Override
  public @NotNull ExtendsList getExtendsList() {
    return findChildByClass(ExtendsList.class);
  }

  @Override
  public @NotNull ImplementsList getImplementsList() {
    return findChildByClass(ImplementsList.class);
  }

  @Override
  public @NotNull PhpType getType() {
    if (isAnonymous()) {
      // Builds a union type for an anonymous class. Example: `new class extends \Base implements
      // \I { function __invoke() {} }` at offset 120 gives "__anonymous@120", "\Base", "\I" and
      // callable.
      PhpType type = new PhpType().add("__anonymous@" + getTextOffset());
      type.add(getSuperFQN());
      for (String s : getInterfaceNames()) {
        type.add(s);
      }
      if (findOwnMethodByName("__invoke") != null) {
        type.add(PhpType.CALLABLE);
      }
      return type.createImmutableType();
    }

    String fqn = getFQN();
    return new PhpType().add(fqn).createImmutableType();
  }

  @Override
  public String toString() {
    return "PhpClass: " + getName();
  }

  @ApiStatus.Internal
  public static @NotNull PhpOverloadedMethods getConstructors(PhpClass aClass, Set<PhpClass> visited) {
    while (aClass != null && !PhpLangUtil.isObject(aClass)) {
      if (aClass.isInterface() || aClass.isEnum()) {
        return PhpOverloadedMethods.EMPTY;
      }

      // visited is shared with the trait recursion, so a trait used by several classes in the
      // chain is searched only once.
      if (!visited.add(aClass)) {
        return PhpOverloadedMethods.EMPTY;
      }

      PhpOverloadedMethods own = getOwnConstructors(aClass);

      if (!own.isEmpty()) {
        return own;
      }

      for (PhpClass trait : aClass.getTraits()) {
        PhpOverloadedMethods constructors = getConstructors(trait, visited);
        if (!constructors.isEmpty()) return constructors;
      }

      aClass = aClass.getSuperClass();
    }

    return PhpOverloadedMethods.EMPTY;
  }

  public static @NotNull PhpOverloadedMethods getOwnConstructors(PhpClass aClass) {
    // A namespaced class needs `__construct`. In the global namespace a method named after the
    // class is accepted as a fallback. Example: class Foo in "\" with a method Foo() and no
    // __construct gets Foo() as its constructor.
    if (aClass.isInterface() || aClass.isEnum()) {
      return PhpOverloadedMethods.EMPTY;
    }

    PhpOverloadedMethods c = aClass.findOwnMethodsByName("__construct").filter(NOT_DOC_METHOD);
    if (c.isEmpty()) {
      if ("\\".equals(aClass.getNamespaceName())) {
        return aClass.findOwnMethodsByName(aClass.getName()).filter(NOT_DOC_METHOD);
      }
    }

    return c;
  }

  /**
   * True for the four implicit enum interface FQNs, compared with class-name equality.
   */
  public static boolean isImplicitEnumFQN(@Nullable String classFQN) {
    return PhpLangUtil.equalsClassNames(classFQN, INT_BACKED_ENUM_FQN) ||
           PhpLangUtil.equalsClassNames(classFQN, STRING_BACKED_ENUM_FQN) ||
           PhpLangUtil.equalsClassNames(classFQN, UNIT_ENUM_FQN) ||
           PhpLangUtil.equalsClassNames(classFQN, BACKED_ENUM_FQN);
  }

  @ApiStatus.Internal
  public static @NotNull PhpOverloadedMethods findMethodsByName(@Nullable PhpClass aClass,
                                                                @Nullable CharSequence name,
                                                                Collection<PhpClass> visited,
                                                                @Nullable String genericInstantiationType) {
    // visited.add fails for classes already seen, so cyclic or repeated hierarchy paths return
    // EMPTY instead of recursing forever.
    if (aClass != null && name != null && visited.add(aClass)) {
      PhpOverloadedMethods ownMethods = aClass.findOwnMethodsByName(name);
      if (!ownMethods.isEmpty()) {
        return ownMethods;
      }

      // A trait hit wins over the super class, except when the trait match was found through a
      // mixin. Then a real method from a super class is combined with it, so both appear in the
      // result.
      PhpOverloadedMethods methodsFromTrait = findMethodInTraits(aClass, name, visited);
      if (!methodsFromTrait.isEmpty()) {
        if (methodsFromTrait.isFromMixin()) {
          PhpOverloadedMethods methodFromSuperClass = findMethodInSuperClass(aClass, name, visited);
          if (!(methodFromSuperClass.isEmpty()) && !methodFromSuperClass.isFromMixin()) {
            return PhpOverloadedMethods.from(ContainerUtil.union(methodFromSuperClass.getMethods(), methodsFromTrait.getMethods()));
          }
        }
        return methodsFromTrait;
      }

      PhpOverloadedMethods methodFromSuperClass = findMethodInSuperClass(aClass, name, visited);
      if (!methodFromSuperClass.isEmpty()) {
        return methodFromSuperClass;
      }

      PhpOverloadedMethods methodFromInterface = findMethodInInterfaces(aClass, name, visited);
      if (!methodFromInterface.isEmpty()) {
        return methodFromInterface;
      }
      else {
        // With a generic instantiation, template-parameter mixins are resolved to concrete classes
        // before searching them. Otherwise only plain mixins are searched. Either way the result
        // is marked as coming from a mixin.
        if (genericInstantiationType != null && aClass.hasGenericMixins()) {
          PhpClass[] mixins = aClass.getMixinsIncludingGeneric(genericInstantiationType);
          return PhpOverloadedMethods
            .fromMethods(findMethodInClasses(Arrays.stream(mixins), name, visited).values()).fromMixin(true);
        }
        return PhpOverloadedMethods.fromMethods(findMethodInClasses(Arrays.stream(aClass.getMixins()), name, visited).values())
          .fromMixin(true);
      }
    }

    return PhpOverloadedMethods.EMPTY;
  }


  private static @NotNull Map<PhpClass, PhpOverloadedMethods> findMethodInClasses(Stream<PhpClass> classes,
                                                                                  @NotNull CharSequence methodName,
                                                                                  Collection<PhpClass> visited) {
    // When several classes provide the method and the first two, after sorting with COMPARATOR,
    // are not tied, only the first class's methods are kept. Ties keep every class.
    Map<PhpClass, PhpOverloadedMethods> methodsInClasses = methodsInClasses(classes, methodName, visited);

    List<PhpClass> sortedClasses = methodsInClasses.keySet().stream().sorted(COMPARATOR).toList();

    if (sortedClasses.size() > 1 && COMPARATOR.compare(sortedClasses.get(0), sortedClasses.get(1)) != 0) {
      return Map.of(sortedClasses.get(0), methodsInClasses.get(sortedClasses.get(0)));
    }

    return methodsInClasses;
  }

  private static @NotNull Map<PhpClass, PhpOverloadedMethods> methodsInClasses(@NotNull Stream<PhpClass> classes,
                                                                               @NotNull CharSequence methodName,
                                                                               Collection<PhpClass> visited) {
    // Each candidate class is searched recursively with the shared visited set. Every found method
    // is paired with its mixin flag, duplicates are removed, and the results are grouped by the
    // class that actually declares the method.
    return StreamEx.of(classes)
      .flatMap(c -> {
        PhpOverloadedMethods phpOverloadedMethods = findMethodsByName(c, methodName, visited, null);
        return phpOverloadedMethods.getMethods().stream().map(m -> Pair.create(phpOverloadedMethods.isFromMixin(), m));
      })
      .distinct()
      .mapToEntry(t -> t.getSecond().getContainingClass(),
                  m -> PhpOverloadedMethods.from(Collections.singleton(m.getSecond())).fromMixin(m.getFirst()))
      .toMap((o1, o2) -> PhpOverloadedMethods.fromMethods(Set.of(o1, o2)));
  }

  private static @NotNull PhpOverloadedMethods findMethodInSuperClass(@NotNull PhpClass aClass,
                                                                      @NotNull CharSequence name,
                                                                      Collection<PhpClass> visited) {
    // Several super classes are possible when more than one class shares the parent FQN. When they
    // still disagree after ranking, file proximity to aClass decides.
    Map<PhpClass, PhpOverloadedMethods> methodsFromSuperClass =
      findMethodInClasses(PhpClassHierarchyUtils.getSuperClasses(aClass).stream(), name, visited);

    if (methodsFromSuperClass.size() == 1) {
      return ContainerUtil.getFirstItem(methodsFromSuperClass.values());
    }
    else {
      if (methodsFromSuperClass.size() > 1) {
        PhpOverloadedMethods methodsFromBestClass = chooseMethodFromBestClass(aClass, methodsFromSuperClass);
        if (!methodsFromBestClass.isEmpty()) {
          return methodsFromBestClass;
        }
      }
    }

    return PhpOverloadedMethods.EMPTY;
  }

  private static @NotNull PhpOverloadedMethods chooseMethodFromBestClass(@NotNull PhpClass aClass,
                                                                         Map<PhpClass, PhpOverloadedMethods> methodsFromSuperClass) {
    // Methods from every class tied for the best proximity are merged into one result.
    final Collection<PhpClass> bestClasses = selectBestClasses(methodsFromSuperClass.keySet(), aClass);
    return PhpOverloadedMethods.fromMethods(ContainerUtil.map(bestClasses, methodsFromSuperClass::get));
  }

  private static @NotNull PhpOverloadedMethods findMethodInInterfaces(@NotNull PhpClass aClass,
                                                                      @NotNull CharSequence name,
                                                                      Collection<PhpClass> visited) {
    StreamEx<PhpClass> interfaces = StreamEx.of(aClass.getDirectImplementedInterfaces());

    // Enums also search their implicit backed or unit enum interface, using the type-aware FQN.
    if (aClass.isEnum()) {
      Collection<PhpClass> fqn = aClass.getTypeAwareImplicitEnumInterfaces();
      interfaces = interfaces.append(fqn);
    }

    return PhpOverloadedMethods.fromMethods(findMethodInClasses(interfaces, name, visited).values());
  }

  @Override
  public @NotNull Collection<PhpClass> getTypeAwareImplicitEnumInterfaces() {
    if (!isEnum()) return Collections.emptyList();

    return PhpIndex.getInstance(getProject()).getInterfacesByFQN(getEnumInterfaceFQN());
  }

  /**
   * A string backing type gives \StringBackedEnum, int gives \IntBackedEnum, any other backing
   * type gives \BackedEnum, and none gives \UnitEnum. String is checked first.
   */
  private @NotNull String getEnumInterfaceFQN() {
    PhpType backedEnumType = getBackedEnumType();
    if (PhpType.intersects(backedEnumType, PhpType.STRING)) {
      return STRING_BACKED_ENUM_FQN;
    }
    else if (PhpType.intersects(backedEnumType, PhpType.INT)) {
      return INT_BACKED_ENUM_FQN;
    }
    else if (!backedEnumType.isEmpty()) {
      return BACKED_ENUM_FQN;
    }
    else {
      return UNIT_ENUM_FQN;
    }
  }

  private static @NotNull PhpOverloadedMethods findMethodInTraits(PhpClass aClass,
                                                                  CharSequence methodName,
                                                                  Collection<PhpClass> visited) {
    // Trait use rules that name a method are checked before the traits themselves. A valid rule
    // method with a matching name is returned alone.
    for (PhpTraitUseRule rule : aClass.traitUseRules()) {
      Method method = rule.getMethod();
      if (method != null && PhpLangUtil.equalsMethodNames(method.getName(), methodName) && method.isValid()) {
        return PhpOverloadedMethods.from(Collections.singleton(method));
      }
    }

    return PhpOverloadedMethods.fromMethods(findMethodInClasses(Arrays.stream(aClass.getTraits()),
                                                                methodName,
                                                                visited).values());
  }

  @Override
  public @Nullable Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant) {
    // Uses the constructor-only filter for dynamic fields and returns the first match or null.
    return ContainerUtil.getFirstItem(findOwnFieldsByName(name, findConstant, true));
  }

  public Collection<Field> findOwnFieldsByName(@Nullable CharSequence name, boolean findConstant, boolean dynamicFieldsOnlyFromConstructor) {
    // Declared fields take priority. The dynamic map is consulted only when no declared field of
    // that name and kind exists.
    Collection<Field> fields = findOwnFieldsByName(name, findConstant, dynamicFieldsOnlyFromConstructor, getOwnDeclaredFieldMap());
    if (!fields.isEmpty()) {
      return fields;
    }

    return findOwnFieldsByName(name, findConstant, dynamicFieldsOnlyFromConstructor, getOwnDynamicFieldMap());
  }

  public static Collection<Field> findOwnFieldsByName(@Nullable CharSequence name,
                                                      boolean findConstant,
                                                      boolean dynamicFieldsOnlyFromConstructor,
                                                      MultiMap<CharSequence, Field> map) {
    // Keeps fields whose constant flag matches the request. With the flag set, it also drops
    // dynamic fields not written in the constructor.
    return map.get(name).stream().filter(f -> f.isConstant() == findConstant)
      .filter(f -> !dynamicFieldsOnlyFromConstructor || !isDynamicFieldNotFromConstructor(f)).collect(Collectors.toList());
  }

  /**
   * True only for fake dynamic fields first written outside the constructor.
   */
  private static boolean isDynamicFieldNotFromConstructor(Field field) {
    return field instanceof MyRenamableFakePsiElement &&
           ((MyRenamableFakePsiElement)field).getInitPlace() != PhpDynamicFieldInitPlace.CONSTRUCTOR;
  }

  @Override
  public @Nullable Field findFieldByName(@Nullable CharSequence name, boolean findConstant) {
    return ContainerUtil.getFirstItem(findFieldsByName(this, name, findConstant, null));
  }

  public static Collection<Field> findFieldsByName(
    PhpClass base,
    @Nullable CharSequence name,
    boolean findConstant,
    @Nullable String genericInstantiationType) {
    return findFieldsByName(base, name, findConstant, false, genericInstantiationType);
  }

  /**
   * Breadth-first search from base through supers and mixins, gathering fields with the given
   * name. A class that contributes a real field stops the search beyond it. Fake dynamic fields
   * let the search continue. Real fields win in the final result. If nothing usable was found, the
   * first group that failed only the language-level check is returned.
   */
  public static Collection<Field> findFieldsByName(PhpClass base,
                                                   @Nullable CharSequence name,
                                                   boolean findConstant,
                                                   boolean dfaReachable,
                                                   @Nullable String genericInstantiationType) {
    if (name == null) {
      return Collections.emptyList();
    }

    Collection<Field> res = new ArrayList<>();
    Collection<Field> firstNotAvailableElements = new ArrayList<>();
    Set<PhpClass> processed = new HashSet<>();
    Deque<PhpClass> processorPool = new ArrayDeque<>();
    processorPool.add(base);
    Collection<PhpClass> classesToSkipSetUpMethod = new HashSet<>();
    Collection<PhpClass> classesToSkipSetUpBeforeClassMethod = new HashSet<>();

    while (!processorPool.isEmpty()) {
      PhpClass aClass = processorPool.pollFirst();
      // The processed set keeps each class from being handled twice when it is reachable along
      // several paths.
      if (!processed.add(aClass)) continue;
      // The filter drops PHPUnit setUp and setUpBeforeClass fake fields of classes marked for
      // skipping. Those are supers reached through a subclass whose own setUp does not call up.
      Collection<Field> ownFields = ContainerUtil.filter(fetchOwnFields(name, findConstant, aClass), f -> isPhpUnitDynamicFieldToSkip(
        classesToSkipSetUpMethod, classesToSkipSetUpBeforeClassMethod, aClass, f));

      boolean appendNext = true;

      if (!ownFields.isEmpty()) {
        // A private field in a super class, other than a trait, does not apply once a dynamic
        // field has already been found lower in the hierarchy.
        boolean privateSuperFieldInPresenceOfDynamic =
          aClass != base &&
          ContainerUtil.exists(res, f -> f instanceof MyRenamableFakePsiElement) &&
          ContainerUtil.exists(ownFields, ownField -> ownField.getModifier().isPrivate()) &&
          !aClass.isTrait();

        // Fields failing the language-level check are still accepted when dfaReachable is set.
        if (!privateSuperFieldInPresenceOfDynamic && (dfaReachable || !notAvailableByLanguageLevel(ownFields))) {
          res.addAll(ownFields);

          // Only a real field stops the walk. A class with just a dynamic field lets supers be
          // searched for a real declaration.
          if (ContainerUtil.exists(ownFields, f -> !(f instanceof MyRenamableFakePsiElement))) {
            appendNext = false;
          }
        } else if (notAvailableByLanguageLevel(ownFields)) {
          // Only the first unavailable group is kept as the fallback.
          if (firstNotAvailableElements.isEmpty()) {
            firstNotAvailableElements.addAll(ownFields);
          }
        }
      }

      // dynamic fields from `setUp` and `setUpBeforeClass` are skipped for supers of classes whose method doesn't call the super one
      if (!canCallSuperMethod(aClass.findOwnMethodByName(PHPUNIT_SETUP_METHOD))) {
        // aClass is marked after its own fields were filtered, so its own setUp fields are kept
        // and the mark applies to the classes queued from it below.
        classesToSkipSetUpMethod.add(aClass);
      }
      if (!canCallSuperMethod(aClass.findOwnMethodByName(PHPUNIT_SETUP_BEFORE_CLASS_METHOD))) {
        classesToSkipSetUpBeforeClassMethod.add(aClass);
      }

      if (appendNext) {
        // queue the supers and mixins of this class
        Deque<PhpClass> tmp = new ArrayDeque<>();
        PhpClassHierarchyUtils.SUPER_APPENDER_AMBIGUITY_WITH_MIXINS.appendNextElements(aClass, tmp);
        if (genericInstantiationType != null && aClass.hasGenericMixins()) {
          PhpClass[] mixins = aClass.getMixinsIncludingGeneric(genericInstantiationType);
          ContainerUtil.addAll(tmp, mixins);
        }

        // Skip marks are inherited: every super or mixin queued from a marked class is marked too.
        for (PhpClass nextClass : tmp) {
          if (classesToSkipSetUpMethod.contains(aClass)) {
            classesToSkipSetUpMethod.add(nextClass);
          }
          if (classesToSkipSetUpBeforeClassMethod.contains(aClass)) {
            classesToSkipSetUpBeforeClassMethod.add(nextClass);
          }
          processorPool.add(nextClass);
        }
      }
    }

    // Example: the base class has a dynamic $x and its parent declares $x. The result is the
    // parent's declared field only.
    List<Field> withoutDynamic = ContainerUtil.filter(res, f -> !(f instanceof MyRenamableFakePsiElement));
    if (!withoutDynamic.isEmpty()) {
      return withoutDynamic;
    }
    if (res.isEmpty()) {
      return firstNotAvailableElements;
    }
    return res;
  }

  /**
   * Reports whether a setUp-like method may call the parent version. A missing method counts as
   * calling up. Otherwise the method's control flow is scanned for a call qualified by a special
   * class name such as parent, or a function call receiving $this as an argument. The first hit
   * stops the scan.
   */
  private static boolean canCallSuperMethod(final @Nullable Method method) {
    if (method == null) {
      return true;
    }

    Ref<Boolean> res = new Ref<>(false);
    PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(final PhpCallInstruction instruction) {
        FunctionReference functionReference = instruction.getFunctionReference();
        if (functionReference instanceof MethodReference) {
          final PhpExpression classReference = ((MethodReference)functionReference).getClassReference();
          if (classReference != null && PhpLangUtil.isClassNameSpecial(classReference.getName())) {
            res.set(true);
            return false;
          }
        }
        else if (ContainerUtil.exists(functionReference.getParameters(), p -> PhpLangUtil.isThisReference(p))) {
          res.set(true);
          return false;
        }


        return super.processPhpCallInstruction(instruction);
      }
    });

    return res.get();
  }

  /**
   * Returns false, meaning drop, for fake fields initialised in setUp or setUpBeforeClass when the
   * containing class is marked for that method. Everything else returns true and is kept.
   */
  private static boolean isPhpUnitDynamicFieldToSkip(Collection<PhpClass> classesToSkipSetUpMethod,
                                                     Collection<PhpClass> classesToSkipSetUpBeforeClassMethod,
                                                     PhpClass containingClass, Field field) {
    if ((field instanceof MyRenamableFakePsiElement &&
         ((MyRenamableFakePsiElement)field).getInitPlace() == PhpDynamicFieldInitPlace.PHPUNIT_SETUP &&
         classesToSkipSetUpMethod.contains(containingClass)) ||
        (field instanceof MyRenamableFakePsiElement &&
         ((MyRenamableFakePsiElement)field).getInitPlace() == PhpDynamicFieldInitPlace.PHPUNIT_SETUP_BEFORE_CLASS &&
         classesToSkipSetUpBeforeClassMethod.contains(containingClass))) {
      return false;
    }
    return true;
  }

  /**
   * PhpClassImpl instances give every own field of the name, including non-constructor dynamic
   * ones. Other implementations give at most the single field from findOwnFieldByName.
   */
  private static @NotNull Collection<Field> fetchOwnFields(@NotNull CharSequence name, boolean findConstant, PhpClass aClass) {
    return aClass instanceof PhpClassImpl ?
           ((PhpClassImpl)aClass).findOwnFieldsByName(name, findConstant, false) : findOwnFields(name, findConstant, aClass);
  }

  private static boolean notAvailableByLanguageLevel(Collection<Field> fields) {
    return ContainerUtil.exists(fields, NOT_AVAILABLE_BY_LANGUAGE_LEVEL);
  }

  @NotNull
  private static List<Field> findOwnFields(@NotNull CharSequence name,
                                           boolean findConstant,
                                           PhpClass aClass) {
    // The list is empty when the lookup finds no field.
    Field field = aClass.findOwnFieldByName(name, findConstant);
    return ContainerUtil.createMaybeSingletonList(field);
  }


  @Nullable
  public static PhpClass getContainingClass(@NotNull PsiElement point) {
    if (point instanceof PhpClass) {
      return (PhpClass)point;
    }

    final PhpDocComment docComment = PhpPsiUtil.getParentOfClass(point, PhpDocComment.class);
    final PsiElement owner = docComment != null ? docComment.getOwner() : null;
    if (owner instanceof PhpClass) {
      return (PhpClass)owner;
    }

    final PhpClass outerClass = getOuterClass(point);

    // Arguments of `new class(...)` belong to the surrounding scope. A point inside the anonymous
    // class's parameter list resolves to the next outer class instead.
    if (outerClass != null && outerClass.isAnonymous()) {
      final PsiElement anonymousParams =
        PhpPsiUtil.getChildByCondition(outerClass, ParameterList.INSTANCEOF);

      return PsiTreeUtil.isAncestor(anonymousParams, point, false) ? getOuterClass(outerClass) : outerClass;
    }

    // The method's containing class wins over the enclosing class element, which matters for
    // points inside closures or nested constructs.
    final Method method =
      (Method)PhpPsiUtil.getParentByCondition(point, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    if (method != null) {
      return method.getContainingClass();
    }
    return outerClass;
  }

  @Nullable
  private static PhpClass getOuterClass(@NotNull PsiElement point) {
    return (PhpClass)PhpPsiUtil.getParentByCondition(point, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
  }

  @Override
  public @NotNull String getPresentableFQN() {
    // Converts the FQN to its display form with PhpLangUtil.toPresentableFQN.
    String fqn = getFQN();
    return PhpLangUtil.toPresentableFQN(fqn);
  }

  @Override
  public Collection<PhpEnumCase> getEnumCases() {
    return Arrays.asList(getStubOrPsiChildren(TokenSet.create(PhpStubElementTypes.ENUM_CASE), PhpEnumCaseImpl.EMPTY_ENUM_ARRAY));
  }

  /**
   * Narrows assignment scanning to the class's own constructor, giving an empty method list when
   * there is none.
   */
  private static class ConstructorFieldsAssignmentsInMethodsCachedValueProvider
    extends FieldsAssignmentsInMethodsCachedValueProvider {

    private ConstructorFieldsAssignmentsInMethodsCachedValueProvider(@NotNull PhpClass phpClass) {
      super(phpClass);
    }

    @Override
    protected Collection<Method> getMethods() {
      Method constructor = myClass.getOwnConstructor();
      return constructor != null ? Collections.singleton(constructor) : Collections.emptyList();
    }
  }

  public static @NotNull MultiMap<String, FieldReference> getConstructorAssignmentsPerField(@NotNull PhpClass phpClass) {
    return getAssignmentsPerField(phpClass, new ConstructorFieldsAssignmentsInMethodsCachedValueProvider(phpClass));
  }
  
  /**
   * The cache slot is chosen by the provider's class, so the constructor, PHPUnit and dynamic
   * providers keep separate cached maps on the same class.
   */
  private static MultiMap<String, FieldReference> getAssignmentsPerField(@NotNull PhpClass phpClass,
                                                                         FieldsAssignmentsInMethodsCachedValueProvider provider) {
    return CachedValuesManager.getCachedValue(phpClass, provider);
  }

  public static @NotNull MultiMap<String, AssignmentExpression> getPhpUnitSetUpAssignmentsPerField(@NotNull PhpClass phpClass) {
    MultiMap<String, FieldReference> fields = getAssignmentsPerField(phpClass, new PhpUnitFieldsAssignmentsInMethodsCachedValueProvider(phpClass));

    MultiMap<String, AssignmentExpression> res = new MultiMap<>();

    for (Map.Entry<String, Collection<FieldReference>> e : fields.entrySet()) {
      // Each last-written reference is replaced by its enclosing assignment. References with no
      // assignment parent would map to null.
      res.put(e.getKey(), ContainerUtil.map(e.getValue(), reference -> PhpPsiUtil.getParentOfClass(reference, AssignmentExpression.class)));
    }

    return res;
  }

  /**
   * Leaves out names listed in realFields, so declared fields are not treated as dynamic.
   */
  private static class DynamicFieldsAssignmentsInMethodsProvider extends FieldsAssignmentsInMethodsCachedValueProvider {
    private final Set<CharSequence> myRealFields;

    private DynamicFieldsAssignmentsInMethodsProvider(PhpClass myClass, Set<CharSequence> realFields) {
      super(myClass);
      this.myRealFields = realFields;
    }

    @Override
    protected @NotNull Collection<CharSequence> collectAssignedFieldsNames(PhpControlFlow flow) {
      return ContainerUtil.subtract(super.collectAssignedFieldsNames(flow), myRealFields);
    }
  }

  /**
   * Scans only setUp and setUpBeforeClass, whichever of them the class declares itself.
   */
  private static class PhpUnitFieldsAssignmentsInMethodsCachedValueProvider extends FieldsAssignmentsInMethodsCachedValueProvider {

    PhpUnitFieldsAssignmentsInMethodsCachedValueProvider(PhpClass aClass) {
      super(aClass);
    }

    @Override
    protected Collection<Method> getMethods() {
      Collection<Method> res = new SmartList<>();
      ContainerUtil.addIfNotNull(res, myClass.findOwnMethodByName(PHPUNIT_SETUP_METHOD));
      ContainerUtil.addIfNotNull(res, myClass.findOwnMethodByName(PHPUNIT_SETUP_BEFORE_CLASS_METHOD));
      return res;
    }
  }

  /**
   * Maps each field name to the FieldReferences that last write it before a method exits. It scans
   * every own method, constructor first. The result depends on the class element.
   */
  private static class FieldsAssignmentsInMethodsCachedValueProvider
    implements CachedValueProvider<MultiMap<String, FieldReference>> {

    protected final PhpClass myClass;

    FieldsAssignmentsInMethodsCachedValueProvider(PhpClass aClass) {
      myClass = aClass;
    }

    @Override
    public @NotNull Result<MultiMap<String, FieldReference>> compute() {
      MultiMap<String, FieldReference> accessMap = new MultiMap<>();
      MultiMap<String, PhpAccessInstruction> instructionsMap = new MultiMap<>();
      Collection<String> fieldNamesSetInConstructor = new HashSet<>();

      for (Method method : getMethods()) {
        if (method != null) {
          PhpControlFlow flow = method.getControlFlow();

          for (final CharSequence name : collectAssignedFieldsNames(flow)) {
            // ignore dynamic fields overwritten in constructor
            if (!fieldNamesSetInConstructor.contains(name.toString())) {
              putLastWrittenInstructions(accessMap, instructionsMap, flow, name);
            }
          }

          // Only constructors add to the ignore set. When there is no constructor, every method's
          // writes are recorded.
          if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
            fieldNamesSetInConstructor.addAll(accessMap.keySet());
          }
        }
      }

      return new Result<>(accessMap, myClass);
    }

    /**
     * Collects the names of every field written through $this, or through self when self cannot be
     * rebound in subclasses, anywhere in the flow. Empty names are skipped.
     */
    protected @NotNull Collection<CharSequence> collectAssignedFieldsNames(PhpControlFlow flow) {
      final Collection<CharSequence> res = new HashSet<>();
      PhpControlFlowUtil.processFlow(flow, new PhpFieldAccessProcessor(myClass) {
        @Override
        protected boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference) {
          String name = reference.getName();
          if (StringUtil.isNotEmpty(name)) {
            res.add(name);
          }
          return true;
        }
      });
      return res;
    }

    private void putLastWrittenInstructions(final MultiMap<String, FieldReference> accessMap,
                                            final MultiMap<String, PhpAccessInstruction> instructionsMap,
                                            PhpControlFlow flow,
                                            final CharSequence dynamicFieldName) {
      // Walks backwards from the exit point. Returning false at a matching write stops that
      // branch, so each path contributes only the last write before exit. Example: `$this->a = 1;
      // if (c) $this->a = 2;` records both writes, since either can be last.
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(flow.getExitPoint(), false, new PhpFieldAccessProcessor(myClass) {
        @Override
        protected boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference) {
          @NonNls String name = reference.getName();
          if (StringUtil.isNotEmpty(name) && PhpLangUtil.equalsFieldNames(dynamicFieldName, name)) {
            accessMap.putValue(name, reference);
            instructionsMap.putValue(name, instruction);
            return false;
          }
          return true;
        }
      });
    }

    /**
     * The sort is stable, so methods other than the constructor keep their declared order.
     */
    protected Collection<Method> getMethods() {
      List<Method> list = Arrays.asList(myClass.getOwnMethods());
      //put constructor first
      return ContainerUtil.sorted(list,
                                  Comparator.comparingInt(value -> value.getMethodType(
                                    false) == Method.MethodType.CONSTRUCTOR ? -1
                                                                            : 1));
    }
  }

  /**
   * Turns field-access, by-variable access and array-access instructions into FieldReference
   * callbacks. It passes on only writes inside an assignment whose qualifier is $this or a
   * non-rebindable self and which have a name node. All other instructions are skipped and
   * processing continues.
   */
  abstract static class PhpFieldAccessProcessor extends PhpInstructionProcessor {

    private final PhpClass myClass;

    protected PhpFieldAccessProcessor(PhpClass aClass) {
      myClass = aClass;
    }

    @Override
    public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
      return processFieldAccessInstruction(instruction, instruction.getAnchor());
    }

    @Override
    public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
      return processFieldAccessInstruction(instruction, instruction.getAnchor());
    }

    @Override
    public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
      // Unwraps nested array access to the base. Example: `$this->items['a']['b'] = 1` reaches
      // `$this->items`.
      PsiElement value = instruction.getAnchor();

      while (value instanceof ArrayAccessExpression) {
        value = ((ArrayAccessExpression)value).getValue();
      }

      return processFieldAccessInstruction(instruction, value);
    }

    protected abstract boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference);

    private boolean processFieldAccessInstruction(PhpAccessInstruction instruction, @Nullable PsiElement anchor) {
      FieldReference reference = ObjectUtils.tryCast(anchor, FieldReference.class);
      if (reference == null) {
        return true;
      }

      // Reads are ignored. Only write access can create a dynamic field.
      if (!instruction.getAccess().isWrite()) {
        return true;
      }

      // A write outside an assignment expression, such as by-reference passing, is ignored.
      AssignmentExpression expr = PhpPsiUtil.getParentOfClass(reference, AssignmentExpression.class);
      if (expr == null) {
        return true;
      }

      try {
        PhpExpression classReference = reference.getClassReference();
        // `self::$x` is accepted only when self cannot be resolved in subclasses. The qualifier is
        // compared by its literal text.
        if (classReference != null
            && ("$this".equals(classReference.getText())
                || ("self".equals(classReference.getText()) && !PhpLangUtil.canBeResolvedInSubclasses(classReference)))) {
          if (reference.getNameNode() == null) {
            return true;
          }

          return processFieldAccessInstruction(instruction, reference);
        }

        return true;
      }
      catch (ProcessCanceledException e) {
        //propagate up
        throw e;
      }
      catch (Exception e) {
        // Other failures are rethrown with the assignment text and the class text, to make the
        // failing input visible. Cancellation is rethrown unchanged above.
        throw new RuntimeException("expr = " + expr.getText() + " for " + myClass.getText(), e);
      }
    }
  }

  /**
   * AST element types for field and constant declaration lists, used when no stub exists.
   */
  private static final TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

  /**
   * Returns the type of the first non-whitespace child after skipping attribute lists and the
   * readonly keyword. For `#[A] readonly final class X`, that is the final keyword.
   */
  private static @NotNull IElementType getFirstChildSkippingAttributesAndReadonlyKw(@NotNull PsiElement element) {
    final ASTNode firstChild =
      PhpClassFieldsListImpl.getFirstNonWhitespaceChildSkippingCondition(element, node -> {
          final IElementType elementType = node.getElementType();
          return elementType == PhpElementTypes.ATTRIBUTES_LIST || FieldImpl.isReadonlyKeyword(node);
        }
      );
    return firstChild.getElementType();
  }

  /**
   * Maps each lower-cased trait alias to the lower-cased names of the methods it renames. Rules
   * whose first child is not a named method reference add nothing. Rules with a null alias are
   * dropped, and sets for the same alias are merged. Example: an alias "Bar" whose rule references
   * Foo gives "bar" → {"foo"}.
   */
  public Map<String, Set<@NotNull String>> getAliasedTraitMethods() {
    return StreamEx.of(traitUseRules().toStream())
      .mapToEntry(e -> StringUtil.toLowerCase(e.getAlias()),
                  e -> {
                    PhpPsiElement firstPsiChild = e.getFirstPsiChild();
                    if (firstPsiChild instanceof MethodReference methodReference) {
                      String name = methodReference.getName();
                      if (name != null) {
                        return Collections.singleton(StringUtil.toLowerCase(name));
                      }
                    }
                    return Collections.<String>emptySet();
                  })
      .nonNullKeys()
      .filterValues(e -> !e.isEmpty())
      .toMap(ContainerUtil::union);
  }

  /**
   * Pairs the element's template names with the instantiation's type arguments by position, up to
   * the shorter list. Example: templates [T, U] and "Box<\Foo>" give {T → \Foo}, leaving U
   * unmapped.
   */
  @NotNull
  public static Map<String, String> createGenericMappingFromInstantiation(
    PhpNamedElement element,
    String genericInstantiationType
  ) {
    List<String> genericParts = PhpType.getParametrizedParts(genericInstantiationType);
    List<String> templates = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(element).stream().toList();

    Map<String, String> mapping = new HashMap<>();

    for (int i = 0; i < Math.min(templates.size(), genericParts.size()); ++i) {
      mapping.put(templates.get(i), genericParts.get(i));
    }

    return mapping;
  }
}
