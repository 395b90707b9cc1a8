/*
 * Tests the PHP UML diagram in four ways: the text rendering of a class's diagram, drawing edges
 * that edit code, collapsing a node into its folder, and tracking changes between two versions of
 * a file. The first test goes through the "diagram" host command. The others start the
 * application, open a project over the temporary folder and look classes up in the PHP index.
 * Those tests build a data model for one class, set a DiagramBuilder over it, add further elements
 * and call refreshDataModel before reading nodes or drawing edges.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.ChangeTracker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.HostCommand;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpUmlDiagramTest {
  @Test
  void diagramOfAClassShowsItsSupertypesMembersAndRelationships(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("b.php");
    Files.writeString(folder.resolve("a.php"), """
      <?php
      interface I {}
      interface J extends I {}
      trait T {}
      abstract class A implements J {}
      """);
    Files.writeString(file, """
      <?php
      class B extends A {
        use T;
        private $x;
        function foo($a, $b) {}
      }
      """);
    assertEquals(List.of("PHP diagram of B", "Class A", "Class B", "  x", "  foo(a, b)", "Class I", "Class J", "Class T",
                         "Class A -> Class J: REALIZATION", "Class B -> Class A: GENERALIZATION", "Class B -> Class T: INCLUDE",
                         "Class J -> Class I: INTERFACE_GENERALIZATION"),
                 HostCommand.lines("diagram", file.toString()));
  }

  @Test
  void edgeDrawnToAnInterfaceWritesTheImplementsAndStubsButNoneToAFinalClass(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), "<?php\ninterface I { function m(); }\nfinal class F {}\nclass C {}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpIndex index = PhpIndex.getInstance(project);
    PhpClass c = index.getClassesByFQN("\\C").iterator().next();
    PhpUmlDataModel model = (PhpUmlDataModel)PhpUmlProvider.getInstance().createDataModel(project, c, null, new DiagramPresentationModel());
    // The builder is constructed over the model and not kept; only the model is used afterwards.
    new DiagramBuilder(project, model);
    model.addElement(index.getInterfacesByFQN("\\I").iterator().next());
    model.addElement(index.getClassesByFQN("\\F").iterator().next());
    // The model is refreshed after the elements are added and before findNode looks up their
    // nodes.
    model.refreshDataModel();

    DiagramEdge<PsiElement> edge = model.createEdge(model.findNode(c), model.findNode(index.getInterfacesByFQN("\\I").iterator().next()));
    assertEquals(PhpUmlRelationships.REALIZATION, edge.getRelationship());
    assertTrue(c.getText().startsWith("class C implements \\I"), c.getText());
    assertTrue(c.getText().contains("function m()"), c.getText());

    String text = c.getText();
    // F is final, so createEdge returns null. Comparing with the text saved just before shows C's
    // source was left unchanged.
    assertNull(model.createEdge(model.findNode(c), model.findNode(index.getClassesByFQN("\\F").iterator().next())));
    assertEquals(text, c.getText());
  }

  @Test
  void collapsingAFolderTakesOffTheClassesOfItsSubfoldersToo(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve("src/sub"));
    Files.writeString(folder.resolve("src/A.php"), "<?php\nclass A {}\n");
    Files.writeString(folder.resolve("src/sub/B.php"), "<?php\nclass B {}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpIndex index = PhpIndex.getInstance(project);
    PhpClass a = index.getClassesByFQN("\\A").iterator().next();
    PhpUmlDataModel model = (PhpUmlDataModel)PhpUmlProvider.getInstance().createDataModel(project, a, null, new DiagramPresentationModel());
    new DiagramBuilder(project, model);
    model.addElement(index.getClassesByFQN("\\B").iterator().next());
    model.refreshDataModel();
    // Collapsing A's node replaces it with its folder src, and B from src/sub goes with it,
    // leaving one directory node.
    model.collapseNode(model.findNode(a));
    model.refreshDataModel();
    assertEquals(List.of("Directory src"), model.getNodes().stream().map(model::getNodeName).toList());
  }

  @Test
  void changeTrackerReportsChangedClassesAndInheritance(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFileFactory factory = PsiFileFactory.getInstance(project);
    // The old text comes first, then the new one: A's parent changes from B to D and A gains a
    // field, C is dropped, and E is added with interface I.
    PhpUmlChangeTracker tracker = new PhpUmlChangeTracker(project,
      factory.createFileFromText("a.php", PhpFileType.INSTANCE, "<?php\nclass A extends B {}\nclass C {}\n"),
      factory.createFileFromText("a.php", PhpFileType.INSTANCE, "<?php\nclass A extends D { public $f; }\nclass E implements I {}\n"));
    Map<String, String> nodes = new TreeMap<>();
    // The TreeMap keys the statuses by fully qualified name, so the map compares independently of
    // the tracker's order.
    tracker.getNodeElements().forEach((phpClass, status) -> nodes.put(phpClass.getFQN(), status.toString()));
    assertEquals(Map.of("\\A", "MODIFIED", "\\C", "DELETED", "\\E", "ADDED"), nodes);
    // The relationships are compared as sorted strings, since the array's order is not part of
    // what is checked.
    assertEquals(List.of("\\A EXTENDS \\B DELETED", "\\A EXTENDS \\D ADDED", "\\E IMPLEMENTS \\I ADDED"),
                 Arrays.stream(tracker.getRelationships()).map(ChangeTracker.RelationshipInfo::toString).sorted().toList());
  }
}
