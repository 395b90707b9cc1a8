/*
 * Keeps the entry points for PHP code inspections. Temporary entries sit in a synchronized set.
 * Persistent entries are smart pointers keyed by name, and class or member name patterns sit
 * beside them. A persistent add records both a pointer and a pattern. Adding a class or a
 * non-static method also marks the containing class and its constructor. resolveEntryPoints does
 * its work only on its first call per instance: it drops temporary entries, resolves the stored
 * pointers against a RefManager and marks pattern-matched constructors or methods as permanent.
 * State round-trips through loadState and getState as XML, and persistent adds and removals made
 * on a non-project instance are mirrored into the project instance.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.ex.EntryPointsManager;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.SmartRefElementPointer;
import com.intellij.codeInspection.reference.SmartRefElementPointerImpl;
import com.intellij.configurationStore.XmlSerializer;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import one.util.streamex.StreamEx;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpEntryPointsManager")
public final class PhpEntryPointsManagerImpl extends PhpEntryPointsManager implements PersistentStateComponent<Element> {
  /**
   * Type names accepted by convert when reading stored entries; an entry whose TYPE is not in this
   * set is dropped on load.
   */
  @NotNull
  private static final Set<String> REF_ELEMENT_NAMES = ContainerUtil.newHashSet("phpField", "phpMethod", "phpClass", "phpFunction", "phpNamespace", "phpConst");

  @NotNull
  @NonNls
  private static final String ENTRY_POINTS_ELEMENT = "entry_point";
  /**
   * Same text as ENTRY_POINTS_ELEMENT; used both as the container name written by writeExternal
   * and as the child name convert looks for.
   */
  @NotNull
  @NonNls
  private static final String ENTRY_POINT_ATTR = "entry_point";
  @NotNull
  @NonNls
  private static final String ENTRY_POINT_PATTERN_ELEMENT = "pattern";
  private static final String SUPPRESSED_ANNOTATIONS = "suppressed_annotations";

  /**
   * Synchronized because getEntryPoints and cleanup lock on this set while iterating it.
   */
  @NotNull
  private final Set<RefElement> myTemporaryEntryPoints = Collections.synchronizedSet(new HashSet<>());
  /**
   * Keyed by external name; insertion order is kept, so getState writes entries in the order they
   * were added.
   */
  @NotNull
  private final Map<String, SmartRefElementPointer> myPersistentEntryPoints = new LinkedHashMap<>();
  /**
   * Deduplicated by ClassPattern.equals, so a class name differing only as PhpLangUtil ignores
   * still counts as the same pattern.
   */
  @NotNull
  private final Set<ClassPattern> myPatterns = new LinkedHashSet<>();

  /**
   * Set before any work is done, so repeated or reentrant calls skip resolution.
   */
  private boolean myResolved = false;
  private final Collection<String> mySuppressedAnnotations = new HashSet<>();

  @Override
  public void resolveEntryPoints(@NotNull final RefManager manager) {
    if (!myResolved) {
      myResolved = true;
      // Temporary entries from a previous run are unflagged first, so only persistent and pattern
      // entries stay marked after resolution.
      cleanup();

      // Pointer resolution reads PSI, hence the read action; pointers that fail to resolve are
      // skipped silently, and resolved ones are also marked initialized and traversed.
      ReadAction.run(() -> StreamEx.of(myPersistentEntryPoints.values())
        .filter(entry -> entry.resolve(manager))
        .map(SmartRefElementPointer::getRefElement)
        .select(RefElement.class)
        .forEach(PhpEntryPointsManagerImpl::setPermanentEntryAndTraversed));
      // Pattern-derived entries get only the entry and permanent flags, not the traversed flag.
      getPatternEntryPoints(manager).forEach(PhpEntryPointsManagerImpl::setPermanentEntryPoint);
    }
  }

  /**
   * Looks up each pattern's class by its literal pattern text; patterns whose lookup is not a
   * PhpRefClassImpl are skipped. A class pattern yields the class's own constructor, or the class
   * itself when it has none. A member pattern yields own methods whose name starts with the member
   * text ignoring case: member "test" gives both testFoo and TestBar.
   */
  @NotNull
  private Collection<RefElement> getPatternEntryPoints(@NotNull RefManager manager) {
    final List<RefElement> entries = new ArrayList<>();
    for (ClassPattern pattern : myPatterns) {
      final RefEntity patternRefElement = ReadAction.compute(() -> manager.getReference("phpClass", pattern.pattern));
      final PhpRefClassImpl refClass = ObjectUtils.tryCast(patternRefElement, PhpRefClassImpl.class);
      if (refClass == null) {
        continue;
      }
      refClass.setInitialized(true);
      if (pattern.isOfClassType()) {
        entries.add(ObjectUtils.notNull(refClass.getOwnConstructor(), refClass));
      } else {
        refClass.getOwnMethods()
          .filter(entity -> StringUtil.startsWithIgnoreCase(entity.getName(), pattern.member))
          .forEach(entries::add);
      }
    }
    return entries;
  }

  /**
   * The permanent check below runs after the entry flag is cleared and looks only at the permanent
   * flag, so a permanent entry is still removed from the project instance.
   */
  @Override
  public void removeEntryPoint(@NotNull RefElement anEntryPoint) {
    myTemporaryEntryPoints.remove(anEntryPoint);
    // The key is the same external name that addPersistentEntryPoint looks up.
    ReadAction.run(() -> myPersistentEntryPoints.remove(anEntryPoint.getExternalName()));
    ((RefElementImpl) anEntryPoint).setEntry(false);
    if (anEntryPoint.isPermanentEntry() && anEntryPoint.isValid()) {
      doActionToProjectEntryPointsManager(anEntryPoint, entryPointsManager ->
        entryPointsManager.removeEntryPoint(anEntryPoint));
    }
    removeClassPatterns(anEntryPoint);
  }

  /**
   * Only patterns whose class text equals the element's containing class through PhpLangUtil are
   * considered; wildcard class patterns are not matched here. A class pattern goes when a class or
   * constructor is removed. A member pattern goes when the name is accepted: removing method setUp
   * of \A removes both (\A, "setUp") and (\A, "set*").
   */
  private void removeClassPatterns(@NotNull RefElement anEntryPoint) {
    final PhpRefClass aClass = PhpRefUtil.getContainingRefClass(anEntryPoint);
    if (aClass == null) {
      return;
    }

    final String classFqn = aClass.getQualifiedName();
    final String memberName = anEntryPoint.getName();

    // The iterator's remove is used so the live set can shrink while it is being walked.
    Iterator<ClassPattern> iterator = getPatterns().iterator();
    while (iterator.hasNext()) {
      ClassPattern classPattern = iterator.next();

      if (classPattern.matchesClassFqn(classFqn)) {
        if ((classPattern.isOfClassType() && shouldParticipateInInitialization(anEntryPoint)) ||
          (anEntryPoint instanceof PhpRefMethod && classPattern.isAcceptedMemberName(memberName, true)) ||
          (anEntryPoint instanceof PhpRefField && classPattern.isAcceptedMemberName(memberName, false))) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Returns the live collection; loadState appends to it directly.
   */
  public Collection<String> getSuppressedAnnotations() {
    return mySuppressedAnnotations;
  }

  /**
   * Replaces the whole set rather than merging.
   */
  public void updateSuppressedAnnotations(List<String> data) {
    mySuppressedAnnotations.clear();
    mySuppressedAnnotations.addAll(data);
  }

  private static boolean shouldParticipateInInitialization(@NotNull RefElement refElement) {
    return refElement instanceof PhpRefClass
      || (refElement instanceof PhpRefMethod && ((PhpRefMethod)refElement).isConstructor());
  }

  /**
   * Invalid elements and anonymous classes are ignored, and so are closures when a persistent
   * entry is asked for. Otherwise the element is recorded, then its class initializers are added
   * with the same persistence.
   */
  @Override
  public void addEntryPoint(@NotNull RefElement newEntryPoint, boolean isPersistent) {
    if (!newEntryPoint.isValid() || !canBeEntryPoint(newEntryPoint)
      || (isPersistent && cannotPersist(newEntryPoint))) {
      return;
    }
    addNewEntryPoint(newEntryPoint, isPersistent);
    // Each element is flagged before its initializers are visited, so the isEntryPoint checks in
    // addEntryPointsForClassInitializers end the mutual recursion between these methods.
    addEntryPointsForInitializers(newEntryPoint, isPersistent);
  }

  private void addNewEntryPoint(@NotNull RefElement newEntryPoint, boolean isPersistent) {
    // A temporary entry gets only the entry flag and is not written to patterns or state.
    if (!isPersistent) {
      myTemporaryEntryPoints.add(newEntryPoint);
      ((RefElementImpl)newEntryPoint).setEntry(true);
    } else {
      // A persistent entry goes into both stores: the pattern set drives isAcceptedByPattern, and
      // the pointer map is saved by getState.
      addToClassPatterns(newEntryPoint);
      addPersistentEntryPoint(newEntryPoint);
    }
  }

  private static boolean canBeEntryPoint(@NotNull RefElement refElement) {
    return !((refElement instanceof PhpRefClass) && ((PhpRefClass)refElement).isAnonymous());
  }

  private static boolean cannotPersist(@NotNull RefElement refElement) {
    return (refElement instanceof PhpRefFunction) && ((PhpRefFunction)refElement).isClosure();
  }

  @Override
  public void addEntryPointsForInitializers(@NotNull RefElement refElement, boolean isPersistent) {
    if (!shouldMarkInitializers(refElement)) {
      return;
    }

    final PhpRefClass refClass = PhpRefUtil.getContainingRefClass(refElement);
    if (refClass == null) {
      return;
    }

    addEntryPointsForClassInitializers(refClass, isPersistent);
  }

  /**
   * Static methods are excluded, so making a static method an entry point does not mark its class
   * or constructor.
   */
  private static boolean shouldMarkInitializers(@NotNull RefElement refElement) {
    return refElement instanceof PhpRefClass
      || (refElement instanceof PhpRefMethod && !((PhpRefMethod)refElement).isStatic());
  }

  private void addEntryPointsForClassInitializers(@NotNull PhpRefClass refClass, boolean isPersistent) {
    if (canBeEntryPoint(refClass) && !isEntryPoint(refClass, isPersistent)) {
      addEntryPoint(refClass, isPersistent);
    }
    // Null when the class has no constructor; then only the class itself is marked.
    PhpRefMethod refConstructor = refClass.getConstructor();
    if (refConstructor != null && !isEntryPoint(refConstructor, isPersistent)) {
      addEntryPoint(refConstructor, isPersistent);
    }
  }

  /**
   * For a temporary add any entry flag counts; for a persistent add only a permanent entry does,
   * so a class that is only a temporary entry is re-added as persistent.
   */
  private static boolean isEntryPoint(@NotNull RefElement refElement, boolean isPersistent) {
    return refElement.isEntry() && (!isPersistent || refElement.isPermanentEntry());
  }

  private void addToClassPatterns(@NotNull RefElement refElement) {
    final PhpRefClass refClass = PhpRefUtil.getContainingRefClass(refElement);
    if (refClass == null) {
      return;
    }

    // A class gives a null member name, which ClassPattern turns into "", making a class-type
    // pattern; a class member gives an exact-name member pattern.
    final String memberName = refElement instanceof PhpRefClassMember ? refElement.getName() : null;
    final ClassPattern classPattern = new ClassPattern(refClass.getExternalName(), memberName);
    getPatterns().add(classPattern);
  }

  private void addPersistentEntryPoint(@NotNull RefElement newEntryPoint) {
    // Flags are set even when the pointer already exists, so re-adding a known entry still marks
    // the current RefElement.
    setPermanentEntryPoint(newEntryPoint);
    // The early return keeps the pointer already stored and avoids mirroring the add to the
    // project instance twice.
    if (myPersistentEntryPoints.containsKey(newEntryPoint.getExternalName())) return;
    persistEntryPoints(newEntryPoint);
    final SmartRefElementPointer entry = new SmartRefElementPointerImpl(newEntryPoint, true);

    myPersistentEntryPoints.put(entry.getFQName(), entry);
  }

  private void persistEntryPoints(@NotNull RefElement newEntryPoint) {
    doActionToProjectEntryPointsManager(newEntryPoint, entryPointsManager ->
      entryPointsManager.addEntryPoint(newEntryPoint, true));
  }

  /**
   * Skipped when this is the project instance itself, so the action is never applied back to the
   * manager that triggered it.
   */
  private void doActionToProjectEntryPointsManager(@NotNull RefElement newEntryPoint, @NotNull Consumer<EntryPointsManager> action) {
    final EntryPointsManager entryPointsManager = getProjectInstance(newEntryPoint.getRefManager().getProject());
    if (this != entryPointsManager) {
      action.consume(entryPointsManager);
    }
  }

  public void addAllPersistentEntries(@NotNull PhpEntryPointsManager manager) {
    // Any other PhpEntryPointsManager implementation fails this cast. Entries from the other
    // manager replace ones here with the same key, and patterns are merged by set equality.
    final PhpEntryPointsManagerImpl managerImpl = (PhpEntryPointsManagerImpl)manager;
    myPersistentEntryPoints.putAll(managerImpl.myPersistentEntryPoints);
    myPatterns.addAll(managerImpl.getPatterns());
  }

  @Override
  public RefElement @NotNull [] getEntryPoints(@NotNull RefManager refManager) {
    RefElement[] elements;
    // The lock on the synchronized set guards iteration of the temporary entries. Persistent
    // pointers whose getRefElement is not a RefElement, such as unresolved ones, are dropped by
    // select. Persistent entries come first in the array.
    synchronized (myTemporaryEntryPoints) {
      elements = StreamEx.of(myPersistentEntryPoints.values())
        .map(SmartRefElementPointer::getRefElement)
        .select(RefElement.class)
        .append(myTemporaryEntryPoints)
        .toArray(RefElement.class);
    }
    return elements;
  }

  /**
   * Temporary entries are unflagged and removed. Persistent pointers only release their resolved
   * element and stay in the map, so a later resolveEntryPoints can resolve them again.
   */
  public void cleanup() {
    synchronized (myTemporaryEntryPoints) {
      for (RefElement entryPoint : myTemporaryEntryPoints) {
        ((RefElementImpl)entryPoint).setEntry(false);
      }
      myTemporaryEntryPoints.clear();
    }
    myPersistentEntryPoints.values().forEach(SmartRefElementPointer::freeReference);
  }

  public void removePersistentEntryPoints() {
    myPersistentEntryPoints.clear();
  }

  public boolean isAddNonJavaEntries() {
    return false;
  }

  public void configureAnnotations() {
  }

  /**
   * Always false here, like the neighbouring flags; this manager reports no PSI-level entry
   * points, implicit writes or non-Java entries.
   */
  public boolean isEntryPoint(@NotNull PsiElement element) {
    return false;
  }

  public boolean isImplicitWrite(@NotNull PsiElement element) {
    return false;
  }

  @Override
  public void dispose() {
    cleanup();
  }

  /**
   * Loaded entry points are merged into the existing map without clearing it, patterns are
   * replaced, and suppressed annotations are appended to the current set.
   */
  @Override
  public void loadState(@NotNull Element element) {
    Element entryPointsElement = element.getChild(ENTRY_POINTS_ELEMENT);
    if (entryPointsElement != null) {
      convert(entryPointsElement, myPersistentEntryPoints);
    }

    getPatterns().clear();
    for (Element pattern : element.getChildren(ENTRY_POINT_PATTERN_ELEMENT)) {
      ClassPattern classPattern = new ClassPattern();
      // Fills the value and member attributes from the pattern element; the compiled regex caches
      // stay empty until first use.
      XmlSerializer.deserializeInto(pattern, classPattern);
      getPatterns().add(classPattern);
    }
    for (Element suppressedAnnotation : element.getChildren(SUPPRESSED_ANNOTATIONS)) {
      getSuppressedAnnotations().add(suppressedAnnotation.getText());
    }
  }

  @Override
  public Element getState() {
    Element element = new Element("state");
    writeExternal(element, myPersistentEntryPoints);
    for (Element pattern : ContainerUtil.mapNotNull(getPatterns(), XmlSerializer::serialize)) {
      element.addContent(pattern);
    }
    for (String annotation : getSuppressedAnnotations()) {
       Element e = new Element(SUPPRESSED_ANNOTATIONS);
       e.setText(annotation);
       element.addContent(e);
    }
    return element;
  }

  @NotNull
  public Set<ClassPattern> getPatterns() {
    return myPatterns;
  }

  /**
   * Copies each pattern, so edits to the returned list do not touch the live set until
   * updatePatterns is called.
   */
  @NotNull
  public List<ClassPattern> getModifiablePatterns() {
    return new ArrayList<>(ContainerUtil.map(myPatterns, ClassPattern::new));
  }

  public void updatePatterns(@NotNull Collection<ClassPattern> patterns) {
    myPatterns.clear();
    myPatterns.addAll(patterns);
  }

  /**
   * A class is tested only against class-type patterns, and a member only against member patterns.
   * A class that no class pattern accepts falls through and gets false unless it is also a
   * PhpClassMember.
   */
  @Override
  public boolean isAcceptedByPattern(@NotNull PsiElement element) {
    final Set<ClassPattern> patterns = getPatterns();
    if (patterns.isEmpty()) {
      return false;
    }

    if (element instanceof PhpClass) {
      if (isAcceptedByClassPattern((PhpClass)element, patterns)) {
        return true;
      }
    }

    if (element instanceof PhpClassMember) {
      return isAcceptedByMemberPattern((PhpClassMember)element, patterns);
    }

    return false;
  }

  private static boolean isAcceptedByClassPattern(@NotNull PhpClass phpClass, @NotNull Collection<ClassPattern> patterns) {
    final String classFqn = phpClass.getFQN();
    return ContainerUtil.exists(patterns, classPattern -> (classPattern.isOfClassType() && classPattern.isAcceptedClass(classFqn)));
  }

  private static boolean isAcceptedByMemberPattern(@NotNull PhpClassMember member, @NotNull Collection<ClassPattern> patterns) {
    final PhpClass containingClass = member.getContainingClass();
    if (containingClass == null) {
      return false;
    }
    final String classFqn = containingClass.getFQN();
    final String memberName = member.getName();

    // The member name must match first: exactly, or by wildcard, case-insensitive for methods and
    // case-sensitive for fields. Then the containing class's FQN must match the pattern's class
    // part.
    return ContainerUtil.exists(patterns, classPattern -> (!classPattern.isOfClassType() && classPattern.isAcceptedMember(classFqn,
                                                                                                                     memberName,
                                                                                                                     member instanceof Method)));
  }

  private static void setPermanentEntryAndTraversed(@NotNull RefElement refElement) {
    setPermanentEntryPoint(refElement);
    if (refElement instanceof PhpRefElementImpl) {
      ((PhpRefElementImpl) refElement).setInitialized(true);
      ((PhpRefElementImpl) refElement).setTraversed();
    }
  }

  private static void setPermanentEntryPoint(@NotNull RefElement refElement) {
    ((RefElementImpl) refElement).setEntry(true);
    ((RefElementImpl) refElement).setPermanentEntry(true);
  }

  /**
   * Holds a class name, which may contain * wildcards, and a member name; an empty member means
   * the pattern targets the class and its constructor.
   */
  @Tag("pattern")
  public static class ClassPattern {
    @Attribute("value") @NotNull @NlsSafe
    public String pattern = "";
    @Attribute("member") @NotNull public String member = "";

    /**
     * Each regex is compiled on first request and then cached.
     */
    @Nullable
    private Pattern regexp;
    @Nullable
    private Pattern methodRegexp;
    @Nullable
    private Pattern fieldRegexp;

    public ClassPattern() {
    }

    public ClassPattern(@NotNull String classFqn) {
      this(classFqn, "");
    }

    public ClassPattern(@NotNull String classFqn, @Nullable String memberName) {
      pattern = classFqn;
      member = StringUtil.notNullize(memberName);
    }

    public ClassPattern(@NotNull ClassPattern classPattern) {
      this(classPattern.pattern, classPattern.member);
    }

    /**
     * Class parts are compared through PhpLangUtil and member parts exactly. hashCode lowercases
     * the class part, so patterns differing only in class-name case hash alike.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ClassPattern classPattern = (ClassPattern)o;

      if (!matchesClassFqn(classPattern.pattern)) return false;
      if (!member.equals(classPattern.member)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = StringUtil.toLowerCase(pattern).hashCode();
      result = 31 * result + member.hashCode();
      return result;
    }

    @Nullable
    public Pattern getRegexp() {
      // Without a * no regex is built, and matching falls back to the plain name comparison.
      if (regexp == null && pattern.contains("*")) {
        regexp = createRegexp(pattern, true);
      }
      return regexp;
    }

    @Nullable
    public Pattern getMethodRegexp() {
      if (methodRegexp == null && member.contains("*")) {
        methodRegexp = createRegexp(member, true);
      }
      return methodRegexp;
    }

    @Nullable
    public Pattern getFieldRegexp() {
      if (fieldRegexp == null && member.contains("*")) {
        fieldRegexp = createRegexp(member, false);
      }
      return fieldRegexp;
    }

    @Nullable
    private static Pattern createRegexp(@NotNull String pattern, boolean insensitive) {
      // Backslashes are doubled so namespace separators match literally, and * becomes .*, so
      // "\App\*Controller" becomes "\\App\\.*Controller". Matching uses matches(), so it accepts
      // "\App\UserController" only as a whole string. Other regex characters such as "." keep
      // their regex meaning.
      final String replace = pattern.replace("\\", "\\\\").replace("*", ".*");
      try {
        // Class and method patterns ignore case, while field patterns are case-sensitive.
        int flags = insensitive ? (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : 0;
        return Pattern.compile(replace, flags);
      }
      catch (PatternSyntaxException e) {
        // A pattern that cannot compile yields null, which matchesRegex treats as no match.
        return null;
      }
    }

    private boolean isOfClassType() {
      return member.isEmpty();
    }

    private boolean isAcceptedClass(@NotNull String fqn) {
      return matchesClassFqn(fqn) || matchesRegex(getRegexp(), fqn);
    }

    private boolean matchesClassFqn(@NotNull String fqn) {
      return PhpLangUtil.equalsClassNames(pattern, fqn);
    }

    private boolean isAcceptedMember(@NotNull String fqn, @NotNull String name, boolean isMethod) {
      return isAcceptedMemberName(name, isMethod) && isAcceptedClass(fqn);
    }

    private boolean isAcceptedMemberName(@NotNull String name, boolean isMethod) {
      return isMethod ? isAcceptedMethodName(name) : isAcceptedFieldName(name);
    }

    private boolean isAcceptedMethodName(@NotNull String name) {
      return PhpLangUtil.equalsMethodNames(member, name) || matchesRegex(getMethodRegexp(), name);
    }

    private boolean isAcceptedFieldName(@NotNull String name) {
      return PhpLangUtil.equalsFieldNames(member, name) || matchesRegex(getFieldRegexp(), name);
    }

    /**
     * A null pattern means no wildcard was given or compilation failed; both give false.
     */
    private static boolean matchesRegex(@Nullable Pattern pattern, @NotNull String input) {
      try {
        return pattern != null && pattern.matcher(input).matches();
      }
      catch (PatternSyntaxException ignored) {
      }
      return false;
    }
  }

  // reads persisted entry points from the given element
  static void convert(@NotNull Element element, @NotNull Map<? super String, ? super SmartRefElementPointer> persistentEntryPoints) {
    // Only entry_point children with a non-empty FQNAME and a known TYPE are kept, and a later
    // duplicate FQNAME replaces the earlier one in the map.
    for (Element entryElement : element.getChildren()) {
      if (ENTRY_POINT_ATTR.equals(entryElement.getName())) {
        final String fqName = entryElement.getAttributeValue("FQNAME");
        final String type = entryElement.getAttributeValue("TYPE");
        if (StringUtil.isNotEmpty(fqName) && REF_ELEMENT_NAMES.contains(type)) {
          persistentEntryPoints.put(fqName, new SmartRefElementPointerImpl(type, fqName));
        }
      }
    }
  }

  // writes the persistent entry points into the given element
  static void writeExternal(@NotNull Element element, @NotNull Map<String, SmartRefElementPointer> persistentEntryPoints) {
    // Nothing is written for an empty map. Only pointers marked persistent write themselves,
    // though the container is added even if every pointer is filtered out.
    if (!persistentEntryPoints.isEmpty()) {
      final Element entryPointsElement = new Element(ENTRY_POINT_ATTR);
      StreamEx.of(persistentEntryPoints.values())
        .filter(SmartRefElementPointer::isPersistent)
        .forEach(entryPoint -> entryPoint.writeExternal(entryPointsElement));
      element.addContent(entryPointsElement);
    }
  }
}
