/*
 * Adds a toggle to the file structure view that shows closures under function and file nodes. It
 * reuses the anonymous-class search with Function as the element class and isClosure as the
 * predicate. The result is that only closures found on the search path become nodes, and named
 * functions met along the way stop the search but are not shown.
 */
package com.jetbrains.php.structureView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.FileStructureNodeProvider;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.client.ClientSystemInfo;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.PropertyOwner;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpLambdasNodeProvider implements FileStructureNodeProvider<PhpStructureViewTreeElement>, PropertyOwner, DumbAware {
  /**
   * ID is returned as the provider name, and the property name labels the toggle's stored state.
   */
  public static final @NonNls String ID = "SHOW_LAMBDA";
  public static final @NonNls String PHP_LAMBDA_PROPERTY_NAME = "php.lambda.provider";

  @Override
  public @NotNull String getCheckBoxText() {
    return PhpBundle.message("checkbox.lambdas");
  }

  @Override
  public Shortcut @NotNull [] getShortcut() {
    // Mac clients get Meta+L and all others get Control+L, which matches the pattern of the
    // anonymous-class toggle.
    return new Shortcut[]{KeyboardShortcut.fromString(ClientSystemInfo.isMac() ? "meta L" : "control L")};
  }

  @Override
  public @NotNull Collection<PhpStructureViewTreeElement> provideNodes(@NotNull TreeElement node) {
    // The search does not enter a closure it finds, so closures nested inside a closure appear
    // only under that closure's node.
    return PhpAnonymousClassesNodeProvider.collectElementsFromFunction(node, Function.class, Function::isClosure);
  }

  @Override
  public @NotNull ActionPresentation getPresentation() {
    return new ActionPresentationData(getCheckBoxText(), null, AllIcons.Nodes.Lambda);
  }

  @Override
  public @NotNull String getName() {
    return ID;
  }

  @Override
  public @NotNull String getPropertyName() {
    return PHP_LAMBDA_PROPERTY_NAME;
  }
}
