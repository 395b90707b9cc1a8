/*
 * Supplies the inherited members of a PHP class node: all fields and methods minus the class's own
 * ones. Nodes that do not wrap a PhpClass get an empty list.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.InheritedMembersNodeProvider;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpInheritedMembersNodeProvider extends InheritedMembersNodeProvider {

  @Override
  public @NotNull Collection<TreeElement> provideNodes(@NotNull TreeElement node) {
    if (node instanceof PhpStructureViewTreeElement) {
      Object value = ((PhpStructureViewTreeElement)node).getValue();
      if (value instanceof PhpClass aClass) {
        // If the class's parent has more than 50 children, no inherited nodes are produced at all.
        if (aClass.getParent().getChildren().length > 50) {
          return Collections.emptySet();
        }
        // The LinkedHashSet keeps fields before methods in their original order and drops
        // duplicates. Removing the class's own fields and methods leaves only the inherited ones.
        Collection<PsiElement> inherited = new LinkedHashSet<>(aClass.getFields());
        ContainerUtil.removeAll(inherited, aClass.getOwnFields());

        inherited.addAll(aClass.getMethods());
        ContainerUtil.removeAll(inherited, aClass.getOwnMethods());

        List<TreeElement> array = new ArrayList<>();
        for (PsiElement each : inherited) {
          // Elements that are no longer valid are skipped, so each node wraps a live element.
          if (!each.isValid()) continue;
          array.add(new PhpStructureViewTreeElement(each, true));
        }
        return array;
      }
    }
    return Collections.emptyList();
  }
}
