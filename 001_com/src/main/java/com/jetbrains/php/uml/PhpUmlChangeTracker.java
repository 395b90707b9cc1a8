/*
 * Works out which PHP classes, their fields and methods, and their extends/implements links were
 * added, removed or changed between a before and an after version of a file, for a diagram of
 * changes. Separate filters for classes, members and class references decide which PSI elements
 * take part and when two of them count as the same element, mostly by equal fully qualified names.
 * getNodeElements and getRelationships hand these filters to PsiChangeTracker.getElementsChanged,
 * passing the after file first. Node results are cached in a field after the first call, while
 * relationships are recomputed on every call.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.ChangeTracker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.PsiChangeTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiFilter;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PhpUmlChangeTracker extends ChangeTracker<PhpClass, PsiNamedElement, ClassReference> {

  private static final PsiFilter<Method> METHOD_FILTER = new PsiFilter<Method>(Method.class) {
    @Override
    public boolean accept(Method element) {
      return super.accept(element);
    }

    @Override
    public boolean areEquivalent(Method e1, Method e2) {
      return namedAreEquivalent(e1, e2);
    }
  };

  private static final PsiFilter<Field> FIELD_FILTER = new PsiFilter<Field>(Field.class) {
    @Override
    public boolean accept(Field element) {
      return super.accept(element);
    }

    @Override
    public boolean areEquivalent(Field e1, Field e2) {
      return namedAreEquivalent(e1, e2);
    }
  };

  private static final PsiFilter<PhpClass> CLASS_FILTER = new PsiFilter<PhpClass>(PhpClass.class) {
    @Override
    public boolean accept(PhpClass element) {
      return super.accept(element);
    }

    @Override
    public boolean areEquivalent(PhpClass e1, PhpClass e2) {
      return namedAreEquivalent(e1, e2);
    }
  };

  /**
   * Shared equivalence rule for classes, fields and methods: equal FQNs. Any NullPointerException
   * or ClassCastException raised while comparing yields false, so such a pair is treated as two
   * different elements.
   */
  private static boolean namedAreEquivalent(PhpNamedElement e1, PhpNamedElement e2) {
    try {
      return e1.getFQN().equals(e2.getFQN());
    } catch (NullPointerException | ClassCastException e) {
      return false;
    }
  }

  private static final PsiFilter<PhpClass>[] NODE_FILTERS = new PsiFilter[]{CLASS_FILTER};
  /**
   * Fields and methods are the members compared inside each changed class.
   */
  private static final PsiFilter[] CONTENT_FILTERS = new PsiFilter[]{FIELD_FILTER, METHOD_FILTER};

  private static final PhpRefFilter EXTENDS_FILTER = new PhpRefFilter(PhpElementTypes.EXTENDS_LIST);
  private static final PhpRefFilter IMPLEMENTS_FILTER = new PhpRefFilter(PhpElementTypes.IMPLEMENTS_LIST);

  /**
   * getRelationships maps EXTENDS_FILTER to EXTENDS edges by identity, and every other entry here
   * to IMPLEMENTS.
   */
  private static final PhpRefFilter[] REL_FILTERS = new PhpRefFilter[]{EXTENDS_FILTER, IMPLEMENTS_FILTER};

  public PhpUmlChangeTracker(Project project, PsiFile before, PsiFile after) {
    super(project, before, after);
  }

  @Override
  public PsiFilter<PhpClass>[] getNodeFilters() {
    return NODE_FILTERS;
  }

  @Override
  public PsiFilter<PsiNamedElement>[] getNodeContentFilters() {
    return CONTENT_FILTERS;
  }

  @Override
  public PsiFilter<ClassReference>[] getRelationshipFilters() {
    return REL_FILTERS;
  }

  @Override
  public String getPresentableName(PsiNamedElement e) {
    return super.getPresentableName(e);
  }

  @Override
  public String getQualifiedName(PhpClass psiClass, VirtualFile containingFile) {
    return psiClass.getFQN();
  }

  @Override
  public String getType(PsiNamedElement member) {
    // Only methods and fields have a PhpType here; other members, or a null type, fall back to the
    // base implementation. A found type is made global for the project and printed in resolved
    // form.
    PhpType type = null;
    if (member instanceof Method) {
      type = ((Method) member).getType();
    }
    else if (member instanceof Field) {
      type = ((Field) member).getType();
    }
    return type == null ? super.getType(member) : type.global(member.getProject()).toStringResolved();
  }

  /**
   * Filled on the first getNodeElements call and returned unchanged afterwards.
   */
  private Map<PhpClass, FileStatus> map = null;

  @Override
  public Map<PhpClass, FileStatus> getNodeElements() {
    if (map == null) {
      map = new HashMap<>();
      for (PsiFilter<PhpClass> filter : getNodeFilters()) {
        map.putAll(PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter));
      }
    }
    return map;
  }

  @Override
  public RelationshipInfo[] getRelationships() {
    List<RelationshipInfo> result = new ArrayList<>();
    for (PsiFilter<ClassReference> filter : getRelationshipFilters()) {
      Map<ClassReference, FileStatus> map = PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter);
      EdgeType type = filter == EXTENDS_FILTER ? EdgeType.EXTENDS : EdgeType.IMPLEMENTS;

      for (ClassReference key : map.keySet()) {
        // A reference counts only if its grandparent is a class. For class B extends A, reference
        // A sits in the extends list, whose parent is B, giving an EXTENDS edge from B's FQN to
        // A's FQN.
        PhpClass cls = getContainingClass(key);
        if (cls != null) {
          result.add(new RelationshipInfo(cls.getFQN(), key.getFQN(), type, map.get(key)));
        }
      }
    }
    return result.toArray(RelationshipInfo.EMPTY);
  }

  /**
   * Selects class references by the element type of their direct parent, so one class serves both
   * the extends list and the implements list.
   */
  private static class PhpRefFilter extends PsiFilter<ClassReference> {
    private final IElementType myRole;

    PhpRefFilter(IElementType role) {
      super(ClassReference.class);
      this.myRole = role;
    }

    @Override
    public boolean accept(ClassReference element) {
      PsiElement parent = element.getParent();
      return PhpPsiUtil.isOfType(parent, myRole);
    }

    @Override
    public boolean areEquivalent(ClassReference e1, ClassReference e2) {
      try {
        // Two references match only if they name the same FQN and sit in classes with the same
        // FQN; a missing containing class throws NullPointerException and so yields false.
        return e1.getFQN().equals(e2.getFQN()) && getContainingClass(e1).getFQN().equals(getContainingClass(e2).getFQN());
      } catch (NullPointerException | ClassCastException e) {
        return false;
      }
    }
  }

  @Nullable
  private static PhpClass getContainingClass(PhpPsiElement ref) {
    PsiElement p = ref.getParent();
    if (p != null) {
      PsiElement cls = p.getParent();
      if (cls instanceof PhpClass) return (PhpClass) cls;
    }
    return null;
  }


  @Override
  public PsiNamedElement findElementByFQN(Project project, String fqn) {
    // When the index holds several classes with this FQN, the first one the collection yields is
    // returned; none gives null.
    Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(fqn);
    return !classes.isEmpty() ? classes.iterator().next() : null;
  }

}
