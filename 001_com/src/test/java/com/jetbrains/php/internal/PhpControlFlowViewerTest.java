/*
 * Opens a small PHP file in an editor, registers the PHP Control Flow tool window from its
 * declared extension and checks the tree the window shows. The file is the tree's root, with its
 * instructions and scopes beneath it, and the selection follows the caret. findTree searches the
 * window's content component for the first Swing tree, because the tree can sit inside nested
 * containers.
 */
package com.jetbrains.php.internal;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.RegisterToolWindowTask;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowEP;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ui.treeStructure.Tree;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.tree.DefaultMutableTreeNode;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpControlFlowViewerTest {
  /**
   * Depth-first in child order; returns null when there is no Tree anywhere below, and the later
   * getModel call then fails the test.
   */
  private static Tree findTree(Component component) {
    if (component instanceof Tree tree) return tree;
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        Tree found = findTree(child);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  void toolWindowShowsTheInstructionsOfEachScopeAndFollowsTheCaret(@TempDir Path folder) throws Exception {
    // The function's body holds an if with an echo inside it and a return, which give the
    // instructions counted under the function's node.
    String text = "<?php\nfunction f($a) {\n  if ($a) { echo 1; }\n  return 2;\n}\n";
    Path path = Files.writeString(folder.resolve("a.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(path);
    Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file, 0), true);
    // Looked up by its declared id; orElseThrow fails the test if no extension declares a tool
    // window with that id.
    ToolWindowEP registered = ToolWindowEP.EP_NAME.getExtensionList().stream().filter(ep -> ep.id.equals("PHP Control Flow")).findFirst().orElseThrow();
    // Registered by hand from the extension's id and factory, with true as the task's third
    // argument, and then shown so its content exists.
    ToolWindow window = ToolWindowManager.getInstance(project).registerToolWindow(new RegisterToolWindowTask(registered.id, registered.getToolWindowFactory(), true));
    window.show();
    Tree tree = findTree(window.getContentManager().getContents().get(0).getComponent());
    // the file's instructions under the file, the function's (entry to exit point) under its declaration
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
    assertEquals(file.getName(), ((PsiFile)root.getUserObject()).getName());
    assertEquals(4, root.getChildCount());
    // The root's child at index 2 is taken to be the function's declaration, with its 12
    // instructions from entry to exit.
    assertEquals(12, root.getChildAt(2).getChildCount());

    // the caret on the echo selects its statement's instruction
    editor.getCaretModel().moveToOffset(text.indexOf("echo"));
    // The selection is read right after the caret moves, with no waiting, so the tree must follow
    // the caret at once; a null selection path would fail the test here.
    DefaultMutableTreeNode selected = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
    assertEquals("echo 1;", ((PhpInstruction)selected.getUserObject()).getAnchor().getText());
  }
}
