/*
 * Builds the PHP structure-view tree: each node wraps one PSI element and fixes its label,
 * location hint and icon once in the constructor through createPresentation, then collects its
 * child nodes lazily when the tree asks. collectChildren walks a class through its methods, fields
 * and enum cases, and walks any other element through its PSI children, so top-level declarations
 * are found even when nested in statements. The access-level order and member kind weight let
 * comparators sort nodes. Navigation goes to the wrapped element, except that an include opens the
 * file it resolves to.
 */
package com.jetbrains.php.structureView;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.ui.IconManager;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.icons.RowIcon;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.StartupUiUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStructureViewTreeElement extends PsiTreeElementBase<PsiElement> implements StructureViewTreeElement,
                                                                                           PhpVisibilityComparator.AccessLevelSortOrderProvider {
  private final PsiElement myElement;
  private final ItemPresentation myPresentation;
  /**
   * True for a member that is listed under a class but declared in another class; such nodes are
   * greyed and show an arrow with the declaring class.
   */
  private final boolean myInherited;

  private static final TextAttributes INHERITED_MEMBER_TEXT = SimpleTextAttributes.GRAYED_ATTRIBUTES.toTextAttributes();
  /**
   * Key under which inherited members are coloured, defaulting to the grayed text style.
   */
  public static final TextAttributesKey INHERITED_MEMBER = TextAttributesKey.createTextAttributesKey("PHP_INHERITED_MEMBER", INHERITED_MEMBER_TEXT);

  public PhpStructureViewTreeElement(PsiElement psiElement, boolean isInherited) {
    super(psiElement);
    myElement = psiElement;
    myInherited = isInherited;
    // The presentation is built once and kept in a final field, so the node shows this snapshot
    // rather than re-reading the element.
    myPresentation = createPresentation(myElement, isInherited ? INHERITED_MEMBER : null, isInherited);

    assert myPresentation.getPresentableText() != null : "PsiElement " + psiElement + " doesn't have any presentable text";
  }

  public PhpStructureViewTreeElement(PsiElement psiElement) {
    this(psiElement, false);
  }

  @Override
  public @Nullable PsiElement getValue() {
    // Returns null once the PSI element is invalidated, so callers treat a stale node as empty.
    return myElement.isValid() ? myElement : null;
  }

  @Override
  public @NotNull ItemPresentation getPresentation() {
    return myPresentation;
  }

  /**
   * An element counts as deprecated whenever a deprecated-since version is found for it, whatever
   * that version is.
   */
  private static TextAttributesKey getDeprecatedAttributes(PsiElement myElement) {
    if (myElement instanceof PhpNamedElement && PhpNamedElementImpl.getDeprecatedSinceVersion((PhpNamedElement) myElement) != null) {
      return CodeInsightColors.DEPRECATED_ATTRIBUTES;
    }
    return null;
  }

  public static @NotNull PresentationData createPresentation(PsiElement myElement, TextAttributesKey textAttrsKey) {
    return createPresentation(myElement, textAttrsKey, false);
  }

  /**
   * A deprecated element takes the deprecated key even over INHERITED_MEMBER, so a deprecated
   * inherited member is not greyed. Files and namespaces ignore the passed key, and includes and
   * the fallback use no key at all.
   */
  public static @NotNull PresentationData createPresentation(PsiElement myElement, TextAttributesKey textAttrsKey, boolean isInherited) {
    final TextAttributesKey deprecatedAttributes = getDeprecatedAttributes(myElement);
    if (deprecatedAttributes != null) {
      textAttrsKey = deprecatedAttributes;
    }

    if (myElement instanceof PhpFile) {
      return PhpPresentationUtil.getFilePresentation((PhpFile) myElement);
    }

    if (myElement instanceof PhpNamespace) {
      final PresentationData presentation = PhpPresentationUtil.getNamespacePresentation((PhpNamespace) myElement);
      // The location is cleared so a namespace node shows only its name.
      presentation.setLocationString(null);
      return presentation;
    }

    if (myElement instanceof PhpClass) {
      PhpClass phpClass = (PhpClass) myElement;
      // Anonymous classes have no usable name, so a label is built from their supertypes instead.
      String className = phpClass.isAnonymous() ? getAnonymousClassName(phpClass) : phpClass.getName();
      Icon classIcon = phpClass.getIcon();
      return new PresentationData(className, null, classIcon, textAttrsKey);
    }
    if (myElement instanceof Method) {
      final Method method = (Method) myElement;
      return new PresentationData(PhpPresentationUtil.formatFunction(method), getLocation(method, isInherited), method.getIcon(),
                                  textAttrsKey);
    }
    // Fields and enum cases share the name-plus-type label. Fields add their default value and a
    // location hint, while enum cases add a value only when a descriptor exists and never get a
    // location.
    if (myElement instanceof Field || myElement instanceof PhpEnumCase) {
      final PhpNamedElement field = (PhpNamedElement) myElement;
      final StringBuilder builder = new StringBuilder().append(field.getName());
      PhpPresentationUtil.formatType(builder, field);

      if (field instanceof Field) {
        PhpPresentationUtil.appendDefaultValue(builder, ((Field) field).getDefaultValuePresentation());

        return new PresentationData(builder.toString(), getLocation((Field) myElement, isInherited), field.getIcon(),
                                    textAttrsKey);
      }
      else {
        final PhpEnumCase.PhpDefaultValueDescriptor descriptor = ((PhpEnumCase) myElement).getDefaultValueDescriptor();
        if (descriptor != null) {
          PhpPresentationUtil.appendDefaultValue(builder, descriptor.getValue());
        }
        return new PresentationData(builder.toString(), null, field.getIcon(), textAttrsKey);
      }
    }
    if (myElement instanceof Function) {
      // Two-slot icon: the function's own icon, then a public access marker, because top-level
      // functions carry no modifier of their own.
      final RowIcon rowIcon = IconManager.getInstance().createRowIcon(2);
      rowIcon.setIcon(((Function) myElement).getIcon(), 0);
      rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(PhpModifier.Access.PUBLIC), 1);

      return new PresentationData(PhpPresentationUtil.formatFunction((Function) myElement), null, rowIcon, textAttrsKey);
    }
    if (myElement instanceof Constant) {
      Constant constant = (Constant) myElement;
      StringBuilder b = new StringBuilder().append(constant.getName());
      PhpPresentationUtil.formatType(b, constant);
      PhpPresentationUtil.appendDefaultValue(b, constant.getValuePresentation());

      return new PresentationData(b.toString(), null, constant.getIcon(), textAttrsKey);
    }
    if (myElement instanceof Include) {
      Include include = ((Include) myElement);
      StringBuilder b = new StringBuilder();
      Icon icon = include.getIcon();
      // Any exception while resolving the included file name, as can happen in broken code, turns
      // the label into "?".
      try {
        // While indexes are being built, the file name is not resolved and a waiting text and icon
        // are shown instead.
        if (!DumbService.isDumb(myElement.getProject())) {
          String name = include.getFileName();
          if (name != null) {
            b.append(name);
          } else {
            b.append(include.getArgument().getText());
          }
        } else {
          b.append(PhpBundle.message("php.structure.view.dumb.mode.resolving"));
          icon = PhpIcons.WAITING;
        }
      } catch (Exception otherEx) {
        b.append("?"); //could happen for invalid code
      }

      return new PresentationData(b.toString(), null, icon, null);
    }

    // Any other element shows its raw source text with no icon or colour.
    return new PresentationData(myElement.getText(), null, null, null);
  }

  @Override
  public @NotNull Collection<StructureViewTreeElement> getChildrenBase() {
    // An invalidated element yields no children instead of walking dead PSI.
    if (!myElement.isValid()) {
      return Collections.emptySet();
    }

    List<StructureViewTreeElement> children = new ArrayList<>();
    collectChildren(children, myElement);

    // Children are sorted in natural order here; other sorters use the weights below.
    ContainerUtil.sort(children, PhpNaturalOrderSorter.INSTANCE.getComparator());
    return children;
  }

  public static void collectChildren(@NotNull List<StructureViewTreeElement> result, @NotNull PsiElement myElement) {
    if (myElement instanceof PhpClass) {
      for (Method method : ((PhpClass) myElement).getOwnMethods()) {
        PhpClass containingClass = method.getContainingClass();
        // The containing class is compared by identity, so a member whose containing class is not
        // the walked class is flagged as inherited.
        boolean isOwnMethod = containingClass == myElement;
        // Members whose containing class is null or the root object class are left out.
        if (containingClass != null && !PhpLangUtil.isObject(containingClass))
          result.add(new PhpStructureViewTreeElement(method, !isOwnMethod));
      }
      for (Field field : ((PhpClass) myElement).getOwnFields()) {
        PhpClass containingClass = field.getContainingClass();
        if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
          final PsiElement parent = field.getParent();
          // Fields whose parent is a FieldReference are skipped.
          if (parent != null && !(parent instanceof FieldReference)) {
            boolean isOwnField = containingClass == myElement;
            result.add(new PhpStructureViewTreeElement(field, !isOwnField));
          }
        }
      }
      // Enum cases are always shown as the class's own members.
      for (PhpEnumCase aCase : ((PhpClass) myElement).getEnumCases()) {
        result.add(new PhpStructureViewTreeElement(aCase));
      }
    }
    else {
      PsiElement[] children = myElement.getChildren();
      if (children.length == 0) {
        return;
      }
      List<PhpNamespace> namespaces = null;
      for (PsiElement child : children) {
        if (child instanceof PhpNamespace) {
          if (namespaces == null) {
            namespaces = new ArrayList<>();
          }
          namespaces.add((PhpNamespace) child);
        }
        else if (child instanceof PhpNamedElement) {
          // Only files, plain functions (not methods), constants and classes become nodes. Other
          // named elements are dropped, and their insides are not searched.
          if (child instanceof PhpFile || (child instanceof Function && !(child instanceof Method)) || child instanceof Constant ||
              child instanceof PhpClass) {
            result.add(new PhpStructureViewTreeElement(child));
          }
        }
        else if (child instanceof Include) {
          result.add(new PhpStructureViewTreeElement(child));
        }
        else if (!(child instanceof PhpExpression) || child instanceof AssignmentExpression) {
          collectChildren(result, child);
        }
      }
      // Namespaces are handled after the other children. A lone namespace is flattened, and its
      // contents are appended after its siblings. Several namespaces each become their own node.
      // Example: a file holding only namespace A with class B shows B directly at file level.
      if (namespaces != null) {
        if (namespaces.size() == 1) {
          collectChildren(result, namespaces.get(0));
        }
        else {
          for (PhpNamespace namespace : namespaces) {
            result.add(new PhpStructureViewTreeElement(namespace));
          }
        }
      }
    }
  }

  @Override
  public void navigate(boolean requestFocus) {
    // With focus requested, an include opens the first of its references that resolves to a PHP
    // file. Otherwise it falls through to normal navigation. The wrapped element must implement
    // Navigatable, or the cast throws.
    if (myElement instanceof Include && requestFocus) {
      final PsiReference[] refs = ((Include) myElement).getReferences();
      for (PsiReference ref : refs) {
        final PsiElement item = ref.resolve();
        if (item instanceof PhpFile) {
          NavigationUtil.activateFileWithPsiElement(((PhpFile) item).getOriginalFile());
          return;
        }
      }
    }
    ((Navigatable) myElement).navigate(requestFocus);
  }

  public boolean canNavigate() {
    return ((Navigatable) myElement).canNavigate();
  }

  public boolean canNavigateToSource() {
    return ((Navigatable) myElement).canNavigateToSource();
  }

  public boolean isInherited() {
    return myInherited;
  }

  /**
   * Only fields and methods have an access level; every other element reports -1.
   */
  @Override
  public int getAccessLevelSortOrder() {
    if (myElement instanceof Field) {
      return modifierToAccessLevelSortOrder(((Field) myElement).getModifier());
    }
    if (myElement instanceof Method) {
      return modifierToAccessLevelSortOrder(((Method) myElement).getModifier());
    }
    return -1;
  }

  /**
   * Wider visibility maps to a larger number: public 2, protected 1, private 0. A modifier that is
   * none of these gives -1.
   */
  private static int modifierToAccessLevelSortOrder(@NotNull PhpModifier modifier) {
    if (modifier.isPublic()) {
      return 2;
    }
    if (modifier.isProtected()) {
      return 1;
    }
    if (modifier.isPrivate()) {
      return 0;
    }
    return -1;
  }

  /**
   * Kind weights: includes 5, constants 10, ordinary fields 20, everything else 1000. A class
   * constant is a Field whose isConstant() is true, so it gets 10, the same as a global Constant.
   */
  public int getMemberKindWeight() {
    if (myElement instanceof Include) {
      return 5;
    }
    if (myElement instanceof Constant) {
      return 10;
    }
    if (myElement instanceof Field) {
      if (((Field) myElement).isConstant()) {
        return 10;
      }
      else {
        return 20;
      }
    }
    return 1000;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  @Override
  public @Nullable String getPresentableText() {
    // Named elements use their name; includes and other PSI use the prebuilt presentation text.
    if (myElement instanceof PhpNamedElement) {
      // Named elements report their bare name here, not the formatted label with type and default
      // value stored in the presentation.
      return ((PhpNamedElement) myElement).getName();
    }
    return myPresentation.getPresentableText();
  }

  /**
   * Example: an anonymous class extending Foo is labelled with Foo. One implementing only Bar,
   * with no parent class, is labelled with Bar. One with no parent and two interfaces gets the
   * generic anonymous label.
   */
  public static @NotNull @Nls String getAnonymousClassName(PhpClass phpClass) {
    String name = getAccessibleName(phpClass);
    if (name == null) {
      return PhpBundle.message("anonymous.class");
    }
    return PhpBundle.message("anonymous.0", name);
  }

  @NlsSafe
  private static String getAccessibleName(PhpClass phpClass) {
    String superName = phpClass.getSuperName();
    if (superName != null) {
      return superName;
    }
    String[] interfaceNames = phpClass.getInterfaceNames();
    // An interface name is used only when it is the sole interface, since with several none is
    // more fitting than another.
    return interfaceNames.length == 1 ? interfaceNames[0] : null;
  }

  @Nullable
  public static String getLocation(@NotNull PhpClassMember member, boolean isInherited) {
    PhpClass containingClass = member.getContainingClass();
    if (containingClass != null && isInherited) {
      final char rightArrow = 0x2192;
      return StartupUiUtil.getLabelFont().canDisplay(rightArrow) ? rightArrow + member.getContainingClass().getName() : containingClass.getName();
    }

    final PhpClass superClass = getSuperClass(member);
    if (superClass != null) {
      final char upArrow = 0x2191;
      return StartupUiUtil.getLabelFont().canDisplay(upArrow) ? upArrow + superClass.getName() : superClass.getName();
    }

    return null;
  }

  @Nullable
  public static PhpClass getSuperClass(@NotNull PhpClassMember member) {
    // An interface result wins over a class result. The interface reference is overwritten on
    // every hit, so the last interface visited is kept, while for classes only the first one
    // visited is kept.
    Ref<PhpClass> refClass = new Ref<>();
    Ref<PhpClass> refInterface = new Ref<>();
    // Walking the hierarchy needs indexes, so in dumb mode no super class is reported and no
    // up-arrow location appears.
    if (!DumbService.isDumb(member.getProject())) {
      PhpClassHierarchyUtils.processSuperMembers(member, (superMethod, subClass, baseClass) -> {
        if (baseClass.isInterface()) {
          refInterface.set(superMethod.getContainingClass());
        } else {
          if (refClass.get() == null) {
            refClass.set(superMethod.getContainingClass());
          }
        }
        return true;
      });
      return refInterface.get() == null ? refClass.get() : refInterface.get();
    }

    return null;
  }
}
