/*
 * Checks the dependent-methods grouper in depth-first order. In class `A`, `a` calls `b` and `b`
 * calls `c`, and each called method should record its caller as its dependency. The test builds
 * one arrangement entry per own method and registers each with both the info and the grouper. It
 * calls `addGroupingDependencies` once, after the loop.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PhpArrangementGroupersTest {
  @Test
  void calledMethodsFollowTheirCallersDepthFirst(@TempDir Path folder) throws Exception {
    Path path = Files.writeString(folder.resolve("a.php"),
                                  "<?php\nclass A {\n  function c() {}\n  function a() { $this->b(); }\n  function b() { $this->c(); }\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpClass clazz = PsiTreeUtil.findChildOfType(
      PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString())), PhpClass.class);
    // The factory picks the grouper for this rule, which combines dependent-method grouping with
    // depth-first ordering.
    PhpArrangementGrouper grouper = new BackendPhpArrangementGrouperFactory().getPhpArrangementGrouper(
      new ArrangementGroupingRule(StdArrangementTokens.Grouping.DEPENDENT_METHODS, StdArrangementTokens.Order.DEPTH_FIRST));
    PhpArrangementInfo info = new PhpArrangementInfo();
    // Entries are keyed by method name so that the assertions can refer to them.
    Map<String, PhpElementArrangementEntry> entries = new HashMap<>();
    for (Method method : clazz.getOwnMethods()) {
      PhpElementArrangementEntry entry = new PhpElementArrangementEntry(method, StdArrangementTokens.EntryType.METHOD, method.getName());
      entries.put(method.getName(), entry);
      info.addEntry(entry);
      grouper.registerMethod(method, entry);
    }
    // Runs after the loop, so every call target already has a registered entry.
    grouper.addGroupingDependencies(info);
    // Nothing calls `a`, so its dependencies are null rather than an empty list. The chain a→b→c
    // gives `b` the list [a] and `c` the list [b].
    assertNull(entries.get("a").getDependencies());
    assertEquals(List.of(entries.get("a")), entries.get("b").getDependencies());
    assertEquals(List.of(entries.get("b")), entries.get("c").getDependencies());
  }
}
