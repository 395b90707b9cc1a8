/*
 * Supplies gutter markers for PHP code: declaration separators from the fast pass, and icons from
 * the slow pass that link classes, methods, fields and trait use rules to their subclasses,
 * overriding members or overridden parents. collectSlowLineMarkers hands each named element to
 * findChildren and findParents, which walk the class hierarchy with MyHierarchyMemberProcessor to
 * decide whether a marker is needed and which icon it gets. Tooltip generators and navigation
 * handlers keep smart pointers and recompute their target lists when shown or clicked. If a
 * pointed element is gone by then, an empty list is used.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.codeInsight.daemon.impl.LineMarkersPass;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpEditorOptions;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.findUsages.PhpGotoTargetRendererProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpLineMarkerProvider extends LineMarkerProviderDescriptor {
  /**
   * Orders elements by fully qualified name so tooltip lines and popup entries come out in the
   * same order on every call; it also defines equality for the TreeSet in the tooltip generator.
   */
  private static final Comparator<PhpNamedElement> PHP_NAMED_ELEMENT_COMPARATOR = Comparator.comparing(PhpNamedElement::getFQN);
  /**
   * HTML non-breaking space and line break, used to build the tooltip markup below.
   */
  public static final String SPACE = "&nbsp;";
  public static final String BREAK = "<br>";

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("extends.implements.overrides");
  }

  /**
   * Adds at most one descendant marker, anchored on the element's name identifier. Classes get a
   * marker when any subclass or trait usage exists. Methods and fields get one when any overriding
   * member is found. Trait use rules are handled separately.
   */
  private static void findChildren(final PhpNamedElement element, Collection<? super LineMarkerInfo<?>> markers) {
    final Project project = element.getProject();

    if (element instanceof PhpClass) {
      final PhpClass clazz = (PhpClass)element;
      // Interfaces show the "implemented" icon; every other class, trait included, shows the
      // "overridden" icon.
      final Icon icon = clazz.isInterface() ? PhpIcons.IMPLEMENTED : PhpIcons.OVERRIDEN;
      final PhpIndex phpIndex = PhpIndex.getInstance(project);
      final boolean subclassExists;

      // Traits are not extended, so their trait usages from the index stand in for subclasses.
      if (clazz.isTrait()) {
        subclassExists = !phpIndex.getTraitUsages(clazz).isEmpty();
      }
      else {
        subclassExists = PhpClassHierarchyUtils.subclassExists(clazz);
      }

      if (subclassExists) {
        final PsiElement identifier = element.getNameIdentifier();
        if (identifier != null) {
          markers
            .add(new LineMarkerInfo<>(identifier, identifier.getTextRange(), icon, new PhpClassOverridenTooltipGenerator(clazz, element, project), new PhpClassGutterIconNavigationHandler(clazz), GutterIconRenderer.Alignment.LEFT));
        }
      }
    }
    else if (element instanceof Method || element instanceof Field) {
      final PsiElement identifier = element.getNameIdentifier();
      // The result of super.process is ignored and false is always returned to the walker. The
      // collected list is only tested for emptiness here; the full sorted list is rebuilt by
      // findChildrenMembers when a tooltip or popup needs it.
      final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(false) {
        @Override
        public boolean process(PhpClassMember member, PhpClass subClass, PhpClass baseClass) {
          super.process(member, subClass, baseClass);
          return false;
        }
      };
      PhpClassHierarchyUtils.processOverridingMembers((PhpClassMember)element, memberProcessor);

      if (!memberProcessor.myMembers.isEmpty()) {
        // The icon is whatever the last accepted member set. The method reference makes the
        // tooltip and navigation handler recompute targets lazily instead of reusing this list.
        registerLineMarker((PhpClassMember)element, identifier, markers, PhpLineMarkerProvider::findChildrenMembers, memberProcessor.icon);
      }
    }
    else if (element instanceof PhpTraitUseRule) {
      registerOverriddingTraitUseRuleMethod(element, markers);
    }
  }

  /**
   * Runs the full overriding-member walk for m and returns the processor's own list, sorted by
   * FQN. An empty list means nothing overrides m.
   */
  public static Collection<? extends PhpNamedElement> findChildrenMembers(PhpClassMember m) {
    final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(false);
    PhpClassHierarchyUtils.processOverridingMembers(m, memberProcessor);
    memberProcessor.myMembers.sort(PHP_NAMED_ELEMENT_COMPARATOR);
    return memberProcessor.myMembers;
  }

  /**
   * Marks the method named in a trait use rule when a subclass of the class containing the rule
   * overrides it. The marker sits on the name node of the rule's original method reference. A
   * missing method, containing class, reference or name node ends the method without adding a
   * marker.
   */
  private static void registerOverriddingTraitUseRuleMethod(final PhpNamedElement element, final Collection<? super LineMarkerInfo<?>> markers) {
    final Method method = ((PhpTraitUseRule)element).getMethod();

    if (method == null) {
      return;
    }

    final PhpClass containingClass = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
    if (containingClass == null) {
      return;
    }

    final MethodReference originalReference = ((PhpTraitUseRule)element).getOriginalReference();
    final ASTNode nameNode = originalReference != null ? originalReference.getNameNode() : null;
    final PsiElement nameIdentifier = nameNode != null ? nameNode.getPsi() : null;
    if (nameIdentifier == null) {
      return;
    }

    final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(false);

    // The callback returns true only when the processor accepted the member, since an accepted
    // member always makes the list non-empty. A member it rejects returns false.
    PhpClassHierarchyUtils.processOverridingMethods(method, containingClass, (m, subClass, baseClass) ->
      memberProcessor.process(m, subClass, baseClass) && !memberProcessor.myMembers.isEmpty());

    if (!memberProcessor.myMembers.isEmpty()) {
      // The supplier captures containingClass, so a later recomputation walks from the same class
      // as this check.
      registerLineMarker(method, nameIdentifier, markers, m -> getOverridingTraitUseRuleMethods(m, containingClass), memberProcessor.icon);
    }
  }

  /**
   * Casts the member to Method, matching the only caller, which passes the trait use rule's
   * method. The result is sorted like findChildrenMembers.
   */
  private static Collection<? extends PhpNamedElement> getOverridingTraitUseRuleMethods(final PhpClassMember member,
                                                                                       final PhpClass containingClass) {
    final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(false);
    PhpClassHierarchyUtils.processOverridingMethods((Method)member, containingClass, (m, subClass, baseClass) ->
      memberProcessor.process(m, subClass, baseClass));
    memberProcessor.myMembers.sort(PHP_NAMED_ELEMENT_COMPARATOR);
    return memberProcessor.myMembers;
  }

  /**
   * The tooltip generator and navigation handler share one supplier, so the tooltip and the popup
   * list are built from the same computation. A null identifier adds nothing.
   */
  private static void registerLineMarker(PhpClassMember element,
                                         final PsiElement identifier,
                                         final Collection<? super LineMarkerInfo<?>> markers,
                                         Function<PhpClassMember, Collection<? extends PhpNamedElement>> elementsSupplier,
                                         final Icon icon) {
    if (identifier == null) {
      return;
    }

    markers
      .add(new LineMarkerInfo<>(identifier, identifier.getTextRange(), icon, new PhpMemberOverridenTooltipGenerator(element, elementsSupplier), new PhpMemberGutterIconNavigationHandler(element, elementsSupplier), GutterIconRenderer.Alignment.LEFT));
  }

  /**
   * The popup title speaks of implementations only for interfaces. Every other element, including
   * methods and fields, gets the subclass wording, filled in with the element's name.
   */
  @Nls
  private static String getChildTitle(final PhpNamedElement element) {
    return element instanceof PhpClass && ((PhpClass)element).isInterface()
           ? PhpBundle.message("gutter.overriden.select.implementation.title", element.getName())
           : PhpBundle.message("gutter.overriden.select.subclass.title", element.getName());
  }

  @Nls
  private static String getPinTitle(final PhpNamedElement element) {
    return element instanceof PhpClass && ((PhpClass)element).isInterface()
           ? PhpBundle.message("gutter.pin.overriden.select.implementation.title", element.getName())
           : PhpBundle.message("gutter.pin.overriden.select.subclass.title", element.getName());
  }

  /**
   * Adds at most one ancestor marker for a method or field. The walker runs upward (up = true), so
   * the icon is OVERRIDES or IMPLEMENTS. Unlike findChildren, the parent list is captured now and
   * stored as smart pointers in both tooltip and handler.
   */
  private static void findParents(final PhpNamedElement element, final Collection<? super LineMarkerInfo<?>> markers) {
    if (element instanceof Method || element instanceof Field) {
      final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(true);
      PhpClassHierarchyUtils.processSuperMembers((PhpClassMember)element, memberProcessor);

      if (!memberProcessor.myMembers.isEmpty()) {
        final PsiElement identifier = element.getNameIdentifier();

        if (identifier != null) {
          final Project project = identifier.getProject();
          markers
            .add(new LineMarkerInfo<>(identifier, identifier.getTextRange(), memberProcessor.icon, new OverridesTooltipGenerator(memberProcessor.myMembers, project), new PhpParentGutterIconNavigationHandler(memberProcessor.myMembers, PhpBundle.message("gutter.overriding.select.title"), PhpBundle.message("gutter.pin.overriding.select.title", element.getName()), project), GutterIconRenderer.Alignment.LEFT));
        }
      }
    }
  }

  /**
   * Decides separator placement. A separator goes on the first token of a declaration: the doc
   * comment start when a doc comment exists, otherwise the first modifier, otherwise the function,
   * class or namespace keyword. For example, in "public function f()" the function keyword returns
   * null because a modifier exists, and the "public" token gets the separator when method
   * separators are enabled.
   */
  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();

    if (parent instanceof PhpNamedElement && ((PhpNamedElement)parent).getDocComment() != null) {
      // Fixes incorrect position of separator when there is a comment to method or class
      return null;
    }

    // The keyword's parent is the declaring element whose settings and name decide the separator.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION, PhpTokenTypes.kwCLASS, PhpTokenTypes.kwNAMESPACE)) {
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION)) {
        PsiElement modifierList = PhpPsiUtil.getChildOfType(parent, PhpElementTypes.MODIFIER_LIST);

        if (modifierList != null && modifierList.getFirstChild() != null) {
          // to simplify logic, separator will be added before first modifier
          return null;
        }
      }

      if (shouldShowSeparatorFor(parent)) {
        return LineMarkersPass.createMethodSeparatorLineMarker(element, EditorColorsManager.getInstance());
      }
    }
    // The first token of a modifier list stands in for the declaration that owns the list, which
    // is the list's parent.
    if (parent instanceof PhpModifierList && parent.getFirstChild() == element && shouldShowSeparatorFor(parent.getParent())) {
      return LineMarkersPass.createMethodSeparatorLineMarker(element, EditorColorsManager.getInstance());
    }
    // A doc comment start carries the separator for the element the doc comment documents; a null
    // owner yields false below.
    if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_COMMENT_START) && parent instanceof PhpDocComment && shouldShowSeparatorFor(((PhpDocComment)parent).getOwner())) {
      return LineMarkersPass.createMethodSeparatorLineMarker(element, EditorColorsManager.getInstance());
    }

    return null;
  }

  /**
   * Functions and methods need the global method-separator setting, a non-empty name, and must not
   * be a PhpDocMethod. Everything else needs the class-separator option and must be a
   * non-anonymous class or a namespace, so any other owner, null included, gets no separator.
   */
  public boolean shouldShowSeparatorFor(PsiElement owner) {
    if (owner instanceof com.jetbrains.php.lang.psi.elements.Function) {
      return DaemonCodeAnalyzerSettings.getInstance().SHOW_METHOD_SEPARATORS &&
             !StringUtil.isEmpty(((com.jetbrains.php.lang.psi.elements.Function)owner).getName()) &&
             !(owner instanceof PhpDocMethod);
    }

    return PhpEditorOptions.getInstance().SHOW_CLASS_SEPARATORS &&
           (owner instanceof PhpClass && !((PhpClass)owner).isAnonymous() || owner instanceof PhpNamespace);
  }

  /**
   * Each named element can get up to two markers: one from findChildren for descendants and one
   * from findParents for ancestors.
   */
  @Override
  public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
    for (PsiElement element : elements) {
      if (element instanceof PhpNamedElement) {
        findChildren((PhpNamedElement)element, result);
        findParents((PhpNamedElement)element, result);
      }
    }
  }

  /**
   * Hierarchy callback that collects accepted members in myMembers and sets icon on each
   * acceptance, so the last accepted member decides the icon. The up flag picks the icon family
   * for the ancestor or descendant side. It returns true for an accepted member and false for a
   * rejected one.
   */
  private static class MyHierarchyMemberProcessor implements PhpClassHierarchyUtils.HierarchyClassMemberProcessor {
    private Icon icon;
    private final ArrayList<PhpClassMember> myMembers = new ArrayList<>();
    private final boolean up;

    MyHierarchyMemberProcessor(final boolean up) {
      this.up = up;
    }

    @Override
    public boolean process(PhpClassMember member, PhpClass subClass, PhpClass baseClass) {
      // Fields, constants included, are rejected when either side is private or when either class
      // is an interface. Otherwise they always use the plain override icon.
      if (member instanceof Field) {
        final boolean isConstant = ((Field)member).isConstant();

        // Privacy is checked only against a same-named field declared directly in baseClass with
        // the same constant-ness; if none is found, privacy is not checked.
        final Field superField = baseClass.findOwnFieldByName(member.getName(), isConstant);
        if (superField != null &&
            isAnyPrivate(member, superField)) {
          return false;
        }
        if ((subClass.isInterface() || baseClass.isInterface())) {
          return false;
        }

        icon = up ? PhpIcons.OVERRIDES : PhpIcons.OVERRIDEN;

        myMembers.add(member);
        return true;
      }
      if (member instanceof Method) {
        final Method superMethod = baseClass.findOwnMethodByName(member.getName());

        if (superMethod != null &&
            isAnyPrivate(member, superMethod)) {
          return false;
        }

        // b is true when both classes are of the same kind, both interfaces or both not, which
        // counts as overriding. A class method under an interface method gives b false, so the
        // icon is IMPLEMENTS going up and IMPLEMENTED going down.
        final boolean b = baseClass.isInterface() == subClass.isInterface();
        icon = up ? (b ? PhpIcons.OVERRIDES : PhpIcons.IMPLEMENTS) : (b ? PhpIcons.OVERRIDEN : PhpIcons.IMPLEMENTED);

        myMembers.add(member);
        return true;
      }
      return false;
    }

    /**
     * True when either the member or its counterpart in the base class is private.
     */
    private static boolean isAnyPrivate(final PhpClassMember member, final PhpClassMember superMember) {
      final PhpModifier.Access superAccess = superMember.getModifier().getAccess();
      final PhpModifier.Access childAccess = member.getModifier().getAccess();

      return childAccess.isPrivate() || superAccess.isPrivate();
    }
  }

  /**
   * Rebuilds a class's descendants from the index: trait usages for traits, all subclasses by FQN
   * otherwise. If the pointer no longer resolves, it returns an empty list.
   */
  private static @NotNull Collection<? extends PhpNamedElement> getSubClasses(SmartPsiElementPointer<PhpClass> aClass) {
    PhpClass clazz = aClass.getElement();

    if (clazz == null) {
      return Collections.emptyList();
    }

    final PhpIndex phpIndex = PhpIndex.getInstance(clazz.getProject());
    return clazz.isTrait() ? phpIndex.getTraitUsages(clazz) : phpIndex.getAllSubclasses(clazz.getFQN());
  }

  /**
   * Builds tooltip HTML. With fewer than six targets, it lists each one on its own indented line,
   * deduplicated and sorted by FQN. With six or more, it shows a single "Has ..." summary. For
   * example, a non-abstract class A with subclass B yields "Is" followed by a line "extended by
   * 'B'".
   */
  static abstract class OverridenTooltipGenerator implements com.intellij.util.Function<PsiElement, String> {
    private final SmartPsiElementPointer<PsiElement> myElement;

    OverridenTooltipGenerator(final PsiElement element, Project project) {
      final SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myElement = manager.createSmartPsiElementPointer(element);
    }

    @Override
    public String fun(final PsiElement ignored) {
      final StringBuilder buffer = new StringBuilder();
      final PsiElement element = myElement.getElement();
      Collection<? extends PhpNamedElement> myElements = getElements();

      if (myElements.size() < 6) {
        buffer.append("Is").append(SPACE);
        // The TreeSet sorts by FQN and collapses targets that share an FQN into one line.
        final Collection<PhpNamedElement> elements = new TreeSet<>(PHP_NAMED_ELEMENT_COMPARATOR);
        elements.addAll(myElements);

        if (element instanceof PhpClass) {
          final PhpClass superclass = (PhpClass)element;

          for (PhpNamedElement subclass : elements) {
            buffer.append(BREAK).append(SPACE).append(SPACE).append(SPACE).append(SPACE);

            // The wording depends on the base class. An abstract base with a concrete subclass
            // reads "implemented by". Otherwise a non-trait base reads "extended by", and a trait
            // reads "used by".
            if (superclass.isAbstract() && !((PhpClass)subclass).isAbstract()) {
              buffer.append("implemented").append(SPACE).append("by");
            }
            else if (!superclass.isTrait()) {
              buffer.append("extended").append(SPACE).append("by");
            }
            else {
              buffer.append("used").append(SPACE).append("by");
            }

            buffer.append(SPACE).append("'").append(subclass.getName()).append("'");
          }
        }
        else if (element instanceof PhpClassMember) {
          // For members, the verb comes from the class declaring the base member. An abstract
          // class reads "implemented in class". Otherwise the text reads "overridden in", followed
          // by "interface" or "class" according to whether the overriding member's class is
          // abstract.
          final PhpClass superclass = ((PhpClassMember)element).getContainingClass();

          if (superclass != null) {
            for (PhpNamedElement namedElement : elements) {
              final PhpClass subclass = ((PhpClassMember)namedElement).getContainingClass();

              // Targets without a containing class are skipped and add no line.
              if (subclass != null) {
                buffer.append(BREAK).append(SPACE).append(SPACE).append(SPACE).append(SPACE);
                if (superclass.isAbstract()) {
                  buffer.append("implemented").append(SPACE).append("in").append(SPACE).append("class");
                }
                else {
                  buffer.append("overridden").append(SPACE).append("in").append(SPACE).append(subclass.isAbstract() ? "interface" : "class");
                }

                buffer.append(SPACE).append("'").append(subclass.getName()).append("'");
              }
            }
          }
        }
      }
      else if (element instanceof PhpClass) {
        buffer.append("Has").append(SPACE);
        if (((PhpClass)element).isInterface()) {
          buffer.append("implementations");
        }
        else {
          buffer.append("subclasses");
        }
      }
      else if (element instanceof Method || element instanceof Field) {
        buffer.append("Has").append(SPACE);
        if (element instanceof Method && ((Method)element).isAbstract()) {
          buffer.append("implementations");
        }
        else {
          buffer.append("overrides");
        }
      }

      return buffer.toString();
    }

    protected abstract Collection<? extends PhpNamedElement> getElements();
  }

  /**
   * Keeps a pointer to the class for computing descendants, separate from the base element used
   * for wording. findChildren passes the same class for both.
   */
  static class PhpClassOverridenTooltipGenerator extends OverridenTooltipGenerator {
    private final SmartPsiElementPointer<PhpClass> myClass;

    PhpClassOverridenTooltipGenerator(final PhpClass phpClass, final PsiElement element, Project project) {
      super(element, project);
      final SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myClass = manager.createSmartPsiElementPointer(phpClass);
    }

    @Override
    protected Collection<? extends PhpNamedElement> getElements() {
      return getSubClasses(myClass);
    }
  }

  /**
   * Recomputes targets with the supplied function on each tooltip request; if the member is gone,
   * the list is empty.
   */
  static class PhpMemberOverridenTooltipGenerator extends OverridenTooltipGenerator {
    private final SmartPsiElementPointer<PhpClassMember> myMember;
    private final Function<PhpClassMember, Collection<? extends PhpNamedElement>> myElementsSupplier;

    PhpMemberOverridenTooltipGenerator(PhpClassMember member, Function<PhpClassMember, Collection<? extends PhpNamedElement>> elementsSupplier) {
      super(member, member.getProject());
      final SmartPointerManager manager = SmartPointerManager.getInstance(member.getProject());
      myMember = manager.createSmartPsiElementPointer(member);
      myElementsSupplier = elementsSupplier;
    }

    @Override
    protected Collection<? extends PhpNamedElement> getElements() {
      final PhpClassMember element = myMember.getElement();

      return element != null ? myElementsSupplier.apply(element) : Collections.emptyList();
    }
  }

  /**
   * On a gutter click, recomputes the targets and opens a navigation popup titled myTitle, with
   * myPinTitle used for the pinned view. Entries are rendered by the PHP named-element cell
   * renderer.
   */
  public static abstract class PhpGutterIconNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    @Nls
    private final String myTitle;
    @Nls
    private final String myPinTitle;

    PhpGutterIconNavigationHandler(@Nls String title, @Nls String pinTitle) {
      myTitle = title;
      myPinTitle = pinTitle;
    }

    @Override
    public void navigate(final MouseEvent e, final PsiElement ignored) {
      final NavigatablePsiElement[] na = getElements().toArray(NavigatablePsiElement.EMPTY_NAVIGATABLE_ELEMENT_ARRAY);
      final PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer renderer =
        new PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer(false);
      PsiElementListNavigator.openTargets(e, na, myTitle, myPinTitle, renderer);
    }

    protected abstract Collection<? extends PhpNamedElement> getElements();
  }

  /**
   * Pairs a member pointer with the same supplier used by its tooltip, so the popup and tooltip
   * list the same targets.
   */
  public static class PhpMemberGutterIconNavigationHandler extends PhpGutterIconNavigationHandler {
    private final SmartPsiElementPointer<PhpClassMember> myMember;
    private final Function<PhpClassMember, Collection<? extends PhpNamedElement>> myElementsSupplier;

    public PhpMemberGutterIconNavigationHandler(PhpClassMember member, Function<PhpClassMember, Collection<? extends PhpNamedElement>> elementsSupplier) {
      super(getChildTitle(member), getPinTitle(member));
      final SmartPointerManager manager = SmartPointerManager.getInstance(member.getProject());
      myMember = manager.createSmartPsiElementPointer(member);
      myElementsSupplier = elementsSupplier;
    }

    @Override
    protected Collection<? extends PhpNamedElement> getElements() {
      final PhpClassMember element = myMember.getElement();
      return element != null ? myElementsSupplier.apply(element) : Collections.emptyList();
    }
  }

  /**
   * Navigates to the class's subclasses or trait users through getSubClasses, matching the class
   * tooltip.
   */
  public static class PhpClassGutterIconNavigationHandler extends PhpGutterIconNavigationHandler {
    private final SmartPsiElementPointer<PhpClass> myClass;

    public PhpClassGutterIconNavigationHandler(PhpClass phpClass) {
      super(getChildTitle(phpClass), getPinTitle(phpClass));
      final SmartPointerManager manager = SmartPointerManager.getInstance(phpClass.getProject());
      myClass = manager.createSmartPsiElementPointer(phpClass);
    }

    @Override
    protected Collection<? extends PhpNamedElement> getElements() {
      return PhpLineMarkerProvider.getSubClasses(myClass);
    }
  }

  /**
   * Holds the parent members found by findParents as smart pointers and drops any that no longer
   * resolve when the popup opens.
   */
  private static class PhpParentGutterIconNavigationHandler extends PhpGutterIconNavigationHandler {
    private final List<? extends SmartPsiElementPointer<? extends PhpNamedElement>> myList;

    private PhpParentGutterIconNavigationHandler(final Collection<? extends PhpNamedElement> list, @Nls String title, @Nls String pinTitle, Project project) {
      super(title, pinTitle);
      final SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myList = ContainerUtil.map(list, manager::createSmartPsiElementPointer);
    }

    @Override
    protected Collection<? extends PhpNamedElement> getElements() {
      return StreamEx.of(myList).map(SmartPsiElementPointer::getElement).nonNull().collect(Collectors.toList());
    }
  }

  /**
   * Lists each surviving parent on its own line. For example, a field overriding one in
   * non-abstract class Base reads "Overrides field in class 'Base'" followed by a break.
   */
  private static final class OverridesTooltipGenerator implements com.intellij.util.Function<PsiElement, String> {
    private final Collection<? extends SmartPsiElementPointer<? extends PhpNamedElement>> myElements;

    private OverridesTooltipGenerator(Collection<? extends PhpNamedElement> elements, Project project) {
      SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myElements = ContainerUtil.map(elements, manager::createSmartPsiElementPointer);
    }

    @Override
    public String fun(final PsiElement identifier) {
      final StringBuilder buffer = new StringBuilder();

      for (SmartPsiElementPointer<? extends PhpNamedElement> pointer : myElements) {
        final PhpNamedElement element = pointer.getElement();

        if (element != null) {
          // "Implements" is chosen when the parent member itself is abstract; the identifier's
          // parent then decides between method and field wording.
          buffer.append(((PhpElementWithModifier)element).getModifier().isAbstract() ? "Implements" : "Overrides");
          final PsiElement parent = identifier.getParent();
          if (parent instanceof Method) {
            buffer.append(SPACE).append("method").append(SPACE).append("in").append(SPACE);
          }
          else {
            buffer.append(SPACE).append("field").append(SPACE).append("in").append(SPACE);
          }

          // A parent outside any class still gets "class" as its kind, followed by "unknown place"
          // instead of a name.
          PhpClass container = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
          buffer.append(container != null && container.isInterface() ? "interface" : "class").append(SPACE);
          if (container != null) {
            buffer.append("'").append(container.getName()).append("'");
          }
          else {
            buffer.append("unknown place");
          }

          buffer.append(BREAK);
        }
      }

      return buffer.toString();
    }
  }
}
