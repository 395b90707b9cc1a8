/*
 * Adds a toggle to the file structure view that shows anonymous PHP classes under function and
 * file nodes. The checkbox text, shortcut, icon, name and property name describe the toggle, and
 * provideNodes does the search. The static collectElementsFromFunction searches for nodes with a
 * caller-supplied element class and predicate, and PhpLambdasNodeProvider reuses it for closures.
 * Results come back as new PhpStructureViewTreeElement instances, one per matching descendant.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.FileStructureNodeProvider;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.client.ClientSystemInfo;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.PropertyOwner;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAnonymousClassesNodeProvider implements FileStructureNodeProvider<PhpStructureViewTreeElement>, PropertyOwner, DumbAware {
  public static final @NonNls String ID = "SHOW_ANONYMOUS";
  public static final @NonNls String PHP_ANONYMOUS_PROPERTY_NAME = "php.anonymous.provider";

  @Override
  public @NotNull String getCheckBoxText() {
    return PhpBundle.message("checkbox.anonymous.classes");
  }

  @Override
  public Shortcut @NotNull [] getShortcut() {
    return new Shortcut[]{KeyboardShortcut.fromString(ClientSystemInfo.isMac() ? "meta I" : "control I")};
  }

  /**
   * Returns an empty list unless the node wraps a Function or a PhpFile. Otherwise it returns each
   * matching descendant that passes the predicate, in search order, each wrapped in a new tree
   * element.
   */
  public static <T extends PsiElement> Collection<PhpStructureViewTreeElement> collectElementsFromFunction(TreeElement node,
                                                                                                           Class<T> elementClass,
                                                                                                           Predicate<T> predicate) {
    if (!(node instanceof PhpStructureViewTreeElement)) {
      return Collections.emptyList();
    }

    PsiElement value = ((PhpStructureViewTreeElement)node).getValue();
    if (!((value instanceof Function) || (value instanceof PhpFile))) {
      return Collections.emptyList();
    }

    // The predicate runs only on elements that already passed the class filter in getChildren, so
    // it never sees other types.
    return getChildren(value, elementClass).stream().filter(predicate).map(PhpStructureViewTreeElement::new).collect(Collectors.toList());
  }

  /**
   * Walks the PSI breadth-first from the node's children. It stops descending at the first
   * Function or PhpClass on each branch, so it never collects anything nested inside those. For
   * example, in a file holding function f() { return new class {}; }, the file-level search finds
   * only f, and the class filter then drops f. The anonymous class turns up only when f's own node
   * is queried.
   */
  private static <T extends PsiElement> List<T> getChildren(@Nullable PsiElement node, Class<T> clazz) {
    if (node == null) {
      return Collections.emptyList();
    }
    List<PhpNamedElement> result = new ArrayList<>();
    Queue<PsiElement> queue = new ArrayDeque<>(List.of(node.getChildren()));
    while (!queue.isEmpty()) {
      PsiElement child = queue.poll();
      // A matched element is collected but not queued, which is why deeper elements are left for
      // that element's own node.
      if (child instanceof Function || child instanceof PhpClass) {
        result.add((PhpNamedElement)child);
      }
      else {
        queue.addAll(List.of(child.getChildren()));
      }
    }
    // The class filter runs after the walk, so a Function still blocks descent even when the
    // caller asked for PhpClass.
    return ContainerUtil.filterIsInstance(result, clazz);
  }

  @Override
  public @NotNull Collection<PhpStructureViewTreeElement> provideNodes(@NotNull TreeElement node) {
    return collectElementsFromFunction(node, PhpClass.class, PhpClass::isAnonymous);
  }

  @Override
  public @NotNull ActionPresentation getPresentation() {
    return new ActionPresentationData(getCheckBoxText(), null, PlatformIcons.ANONYMOUS_CLASS_ICON);
  }

  @Override
  public @NotNull String getName() {
    return ID;
  }

  @Override
  public @NotNull String getPropertyName() {
    return PHP_ANONYMOUS_PROPERTY_NAME;
  }
}
