// Stand-in for the platform's PsiTreeUtil: walks of the PSI tree (parents, children, descendants, siblings).
package com.intellij.psi.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  public static boolean isAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
    if (ancestor == null || element == null) return false;
    // elements compare by equals (a folder is made anew for each look-up), and the walk goes on from a file into its
    // folders when the ancestor is a file or a folder (PhpUmlDataModel asks whether a folder holds a class's file)
    boolean stopAtFileLevel = !(ancestor instanceof PsiFile || ancestor instanceof PsiDirectory);
    for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
      if (e.equals(ancestor)) return true;
      if (stopAtFileLevel && e instanceof PsiFile) break;
    }
    return false;
  }

  @SafeVarargs
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<? extends T>... classes) {
    return getParentOfType(element, true, classes);
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
    return getParentOfType(element, strict, aClass);
  }

  @SuppressWarnings("unchecked")
  @SafeVarargs
  public static <T extends PsiElement> T getParentOfType(PsiElement element, boolean strict, Class<? extends T>... classes) {
    if (element == null) return null;
    // A strict call on a file goes on to its folder here; the platform returns null.
    for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
      for (Class<? extends T> c : classes) if (c.isInstance(e)) return (T)e;
      if (e instanceof PsiFile) break;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict, Class<? extends PsiElement>... stopAt) {
    if (element == null) return null;
    // Here too a strict call on a file reaches its folder, where the platform returns null.
    for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return (T)e;
      for (Class<? extends PsiElement> c : stopAt) if (c.isInstance(e)) return null;
      if (e instanceof PsiFile) break;
    }
    return null;
  }

  /** The element itself or its nearest ancestor of one of the classes. */
  @SafeVarargs
  public static <T extends PsiElement> T getNonStrictParentOfType(PsiElement element, Class<? extends T>... classes) {
    return getParentOfType(element, false, classes);
  }

  public static <T extends PsiElement> T getTopmostParentOfType(PsiElement element, Class<T> aClass) {
    T result = null;
    for (T p = getParentOfType(element, aClass, true); p != null; p = getParentOfType(p, aClass, true)) result = p;
    return result;
  }

  public static <T extends PsiElement> T getChildOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(PsiElement element, Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T[] getChildrenOfType(PsiElement element, Class<T> aClass) {
    List<T> list = getChildrenOfTypeAsList(element, aClass);
    if (list.isEmpty()) return null;
    return list.toArray((T[])java.lang.reflect.Array.newInstance(aClass, list.size()));
  }

  public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass) {
    return findChildOfType(element, aClass, true);
  }

  public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass, boolean strict) {
    if (element == null) return null;
    if (!strict && aClass.isInstance(element)) return aClass.cast(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      T found = findChildOfType(child, aClass, false);
      if (found != null) return found;
    }
    return null;
  }

  public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<? extends T> aClass) {
    return findChildrenOfAnyType(element, aClass);
  }

  /** The first descendant (in document order) of one of the classes, or null. */
  @SafeVarargs
  public static <T extends PsiElement> T findChildOfAnyType(PsiElement element, Class<? extends T>... classes) {
    Collection<T> found = findChildrenOfAnyType(element, classes);
    return found.isEmpty() ? null : found.iterator().next();
  }

  @SafeVarargs
  public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(PsiElement element, Class<? extends T>... classes) {
    List<T> result = new ArrayList<>();
    if (element != null) {
      for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(child, classes, result);
    }
    return result;
  }

  /** The descendants of any of the classes; unless strict, the element itself too when it is one. */
  @SafeVarargs
  public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(PsiElement element, boolean strict, Class<? extends T>... classes) {
    if (strict || element == null) return findChildrenOfAnyType(element, classes);
    List<T> result = new ArrayList<>();
    collect(element, classes, result);
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <T extends PsiElement> void collect(PsiElement element, Class<? extends T>[] classes, List<T> result) {
    for (Class<? extends T> c : classes) {
      if (c.isInstance(element)) {
        result.add((T)element);
        break;
      }
    }
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(child, classes, result);
  }

  public static boolean processElements(PsiElement element, Processor<? super PsiElement> processor) {
    if (element == null) return true;
    if (!processor.process(element)) return false;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  public static PsiElement firstChild(PsiElement element) {
    PsiElement e = element;
    while (e.getFirstChild() != null) e = e.getFirstChild();
    return e;
  }

  public static <T extends PsiElement> T findSiblingBackward(PsiElement element, com.intellij.psi.tree.IElementType type, com.intellij.util.Consumer<? super PsiElement> consumer) {
    for (PsiElement e = element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (e.getNode() != null && e.getNode().getElementType() == type) {
        @SuppressWarnings("unchecked") T t = (T)e;
        return t;
      }
      if (consumer != null) consumer.consume(e);
    }
    return null;
  }

  /** The element of the same range and class in a copy of the file. */
  public static <T extends PsiElement> T findSameElementInCopy(T element, PsiFile copy) {
    if (element == null || copy == null) return element;
    TextRange range = element.getTextRange();
    @SuppressWarnings("unchecked") Class<T> aClass = (Class<T>)element.getClass();
    return findElementOfClassAtRange(copy, range.getStartOffset(), range.getEndOffset(), aClass);
  }

  public static <T extends PsiElement> T findElementOfClassAtRange(PsiFile file, int start, int end, Class<T> aClass) {
    // Only this file's tree is searched; the platform searches the tree of each language of the
    // file's view provider.
    PsiElement leaf = file.findElementAt(start);
    for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      TextRange r = e.getTextRange();
      if (r.getStartOffset() != start) break;
      if (aClass.isInstance(e) && r.getEndOffset() == end) return aClass.cast(e);
    }
    return null;
  }

  public static <T extends PsiElement> T findElementOfClassAtOffset(PsiFile file, int offset, Class<T> aClass, boolean strictStart) {
    // Again only this tree; the platform tries each language's tree of the view provider.
    PsiElement leaf = file.findElementAt(offset);
    T result = getParentOfType(leaf, aClass, false);
    if (result != null && strictStart && result.getTextRange().getStartOffset() != offset) return null;
    return result;
  }

  public static PsiElement getStubOrPsiParent(PsiElement element) {
    return element == null ? null : element.getParent();
  }

  public static <T extends PsiElement> T getStubOrPsiParentOfType(PsiElement element, Class<T> aClass) {
    return getParentOfType(element, aClass, true);
  }

  /** The children of a stub whose PSI is of the class. */
  public static <T extends PsiElement> List<T> getStubChildrenOfTypeAsList(PsiElement element, Class<T> aClass) {
    return getChildrenOfTypeAsList(element, aClass);
  }

  public static <T extends PsiElement> T getStubChildOfType(PsiElement element, Class<T> aClass) {
    return getChildOfType(element, aClass);
  }

  public static <T extends PsiElement> List<T> getStubChildrenOfTypeAsList(StubElement<?> stub, Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (StubElement<?> child : stub.getChildrenStubs()) {
      if (aClass.isInstance(child.getPsi())) result.add(aClass.cast(child.getPsi()));
    }
    return result;
  }

  public static boolean hasErrorElements(PsiElement element) {
    return element instanceof com.intellij.psi.PsiErrorElement || findChildOfType(element, com.intellij.psi.PsiErrorElement.class) != null;
  }

  /** The element and its next siblings up to the other (both included). */
  public static List<PsiElement> getElementsOfRange(PsiElement start, PsiElement end) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement e = start; e != null; e = e.getNextSibling()) {
      result.add(e);
      if (e == end) break;
    }
    return result;
  }

  /** The nearest element that is an ancestor of (or is) each of the elements; null when they are in different trees. */
  public static PsiElement findCommonParent(PsiElement... elements) {
    if (elements.length == 0) return null;
    PsiElement common = elements[0];
    for (int i = 1; i < elements.length && common != null; i++) {
      PsiElement other = elements[i];
      while (common != null && !isAncestor(common, other, false)) common = common.getParent();
    }
    return common;
  }

  /** The elements of the element's subtree (itself included) that the filter accepts, in pre-order. */
  public static PsiElement[] collectElements(PsiElement element, PsiElementFilter filter) {
    List<PsiElement> result = new ArrayList<>();
    collect(element, filter, result);
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  private static void collect(PsiElement element, PsiElementFilter filter, List<PsiElement> result) {
    if (element == null) return;
    if (filter.isAccepted(element)) result.add(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(child, filter, result);
  }

  /** The element and its descendants that are of one of the classes. */
  @SafeVarargs
  public static <T extends PsiElement> Collection<T> collectElementsOfType(PsiElement element, Class<? extends T>... classes) {
    return findChildrenOfAnyType(element, false, classes);
  }

  /** The first of the element (unless strict) and its ancestors that meets the condition. */
  public static PsiElement findFirstParent(PsiElement element, boolean strict, com.intellij.openapi.util.Condition<? super PsiElement> condition) {
    for (PsiElement e = strict && element != null ? element.getParent() : element; e != null; e = e.getParent()) {
      if (condition.value(e)) return e;
      if (e instanceof PsiFile) return null;
    }
    return null;
  }

  public static PsiElement findFirstParent(PsiElement element, com.intellij.openapi.util.Condition<? super PsiElement> condition) {
    return findFirstParent(element, false, condition);
  }

  /** The element's last descendant on the way down through last children (the element itself when it has none). */
  public static PsiElement getDeepestLast(PsiElement element) {
    PsiElement e = element;
    while (e.getLastChild() != null) e = e.getLastChild();
    return e;
  }

  /** The element's first descendant on the way down through first children (the element itself when it has none). */
  public static PsiElement getDeepestFirst(PsiElement element) {
    PsiElement e = element;
    while (e.getFirstChild() != null) e = e.getFirstChild();
    return e;
  }

  /** The leaf right before the element in its file, if any. */
  public static PsiElement prevLeaf(PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      PsiElement prev = e.getPrevSibling();
      if (prev != null) return getDeepestLast(prev);
    }
    return null;
  }

  /** The leaf right after the element in its file, if any. */
  public static PsiElement nextLeaf(PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      PsiElement next = e.getNextSibling();
      if (next != null) return getDeepestFirst(next);
    }
    return null;
  }

  /** The element's last descendant on the way down through last children (the element itself when it has none). */
  public static PsiElement lastChild(PsiElement element) {
    return getDeepestLast(element);
  }

  /** The first leaf after the element that is neither white space nor empty, if any. */
  public static PsiElement nextVisibleLeaf(PsiElement element) {
    PsiElement next = nextLeaf(element);
    while (next != null && (next instanceof com.intellij.psi.PsiWhiteSpace || next.getTextLength() == 0)) next = nextLeaf(next);
    return next;
  }

  /** The first sibling after the element that is of none of the classes, or null. */
  @SafeVarargs
  public static PsiElement skipSiblingsForward(PsiElement element, Class<? extends PsiElement>... classes) {
    PsiElement sibling = element == null ? null : element.getNextSibling();
    while (sibling != null && instanceOfAny(sibling, classes)) sibling = sibling.getNextSibling();
    return sibling;
  }

  /** The first sibling before the element that is of none of the classes, or null. */
  @SafeVarargs
  public static PsiElement skipSiblingsBackward(PsiElement element, Class<? extends PsiElement>... classes) {
    PsiElement sibling = element == null ? null : element.getPrevSibling();
    while (sibling != null && instanceOfAny(sibling, classes)) sibling = sibling.getPrevSibling();
    return sibling;
  }

  /** The first sibling after the element that is not white space, or null. */
  public static PsiElement skipWhitespacesForward(PsiElement element) {
    return skipSiblingsForward(element, com.intellij.psi.PsiWhiteSpace.class);
  }

  /** The first sibling before the element that is not white space, or null. */
  public static PsiElement skipWhitespacesBackward(PsiElement element) {
    return skipSiblingsBackward(element, com.intellij.psi.PsiWhiteSpace.class);
  }

  /** The nearest ancestor of the element that is of none of the classes. */
  @SafeVarargs
  public static PsiElement skipParentsOfType(PsiElement element, Class<? extends PsiElement>... classes) {
    if (element == null) return null;
    PsiElement e = element.getParent();
    while (e != null && instanceOfAny(e, classes)) e = e.getParent();
    return e;
  }

  private static boolean instanceOfAny(PsiElement element, Class<?>[] classes) {
    for (Class<?> aClass : classes) {
      if (aClass.isInstance(element)) return true;
    }
    return false;
  }

  /** The nearest sibling before the element of the class. */
  public static <T extends PsiElement> T getPrevSiblingOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement e = element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  /** The nearest sibling after the element of the class. */
  public static <T extends PsiElement> T getNextSiblingOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement e = element.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  /** The element's children of any of the classes, in order. */
  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> List<T> getChildrenOfAnyType(PsiElement element, Class<? extends T>... classes) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (instanceOfAny(child, classes)) result.add((T)child);
    }
    return result;
  }
}
