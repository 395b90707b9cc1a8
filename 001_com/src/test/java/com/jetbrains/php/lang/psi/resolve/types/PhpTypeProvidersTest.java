/*
 * Checks PHP type providers in two ways: static helpers applied directly to PhpType values, and
 * PSI-based cases that open a temporary project and ask elements for their types. The open helper
 * writes the PHP text to a.php, starts the application, opens the folder as a project and returns
 * the parsed file. The tests then find elements with PsiTreeUtil. Types that cannot be decided yet
 * are returned as signatures made with a provider's KEY.sign, which that provider completes later.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpTypeProvidersTest {
  @Test
  void nullOrFalseBecomesArray() {
    // \null is replaced by \array, and \string is kept as it is.
    PhpType type = PhpReplaceNullFalseWithArrayTypeProvider.replaceNullFalseWithArray(PhpType.from("\\string", "\\null"));
    assertEquals(Set.of("\\string", "\\array"), type.getTypes());
    PhpType withFalse = PhpReplaceNullFalseWithArrayTypeProvider.replaceNullFalseWithArray(PhpType.from("\\int", "\\false"));
    assertEquals(Set.of("\\int", "\\array"), withFalse.getTypes());
  }

  @Test
  void unresolvedTypeIsSignedAgainForLaterReplacement() {
    // The unresolved "#C\\Foo" is not examined now; it is wrapped in this provider's signature, so
    // the replacement is applied once it resolves, while \string passes through.
    PhpType type = PhpReplaceNullFalseWithArrayTypeProvider.replaceNullFalseWithArray(PhpType.from("#C\\Foo", "\\string"));
    assertEquals(Set.of(PhpReplaceNullFalseWithArrayTypeProvider.KEY.sign("#C\\Foo"), "\\string"), type.getTypes());
  }

  @Test
  void intRangeIsGeneralisedToInt() {
    String signature = PhpGeneraliseIntRangeTypeProvider.KEY.sign("\\int<0,5>");
    // Completing the signed range, with null as the second argument, yields plain \int with no
    // range.
    PhpType completed = new PhpGeneraliseIntRangeTypeProvider().complete(signature, null);
    assertEquals(Set.of("\\int"), completed.getTypesWithParametrisedParts());
    // signUnresolved returns a range type that is already resolved unchanged.
    assertEquals("\\int<0,5>", PhpGeneraliseIntRangeTypeProvider.signUnresolved("\\int<0,5>"));
  }

  @Test
  void classNameFetchedFromAnObjectIsNoClassReference(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, """
      <?php
      class Foo {}
      class FooTest {
        function testFoo(Foo $foo) { $this->getMockBuilder($foo::class); make($foo::class); }
      }
      """);
    // Each call, including those whose argument is a class name fetched from the object $foo, must
    // still get a non-empty type.
    for (FunctionReference call : PsiTreeUtil.findChildrenOfType(file, FunctionReference.class)) assertFalse(call.getType().isEmpty());
  }

  @Test
  void minusOfACallTypedLaterNegatesItsRange(@TempDir Path folder) throws Exception {
    // The return type is declared in a separate file, f.php, so it is only known once f() is
    // resolved across files; getGlobalType is asked for that resolved type.
    Files.writeString(folder.resolve("f.php"), "<?php\n/** @return int<1,5> */\nfunction f() { return rand(1, 5); }\n");
    UnaryExpression minus = PsiTreeUtil.findChildOfType(open(folder, "<?php\n$x = -f();\n"), UnaryExpression.class);
    // Negation flips and swaps the bounds: 1..5 becomes -5..-1.
    assertEquals(Set.of("\\int<-5,-1>"), minus.getGlobalType().getTypesWithParametrisedParts());
  }

  @Test
  void anyIndexOfAListOfShapesIsAnArray(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "<?php\n/** @param list<array{name: string}> $rows */\nfunction f(array $rows) { return $rows[0]; }\n");
    PhpType type = PsiTreeUtil.findChildOfType(file, ArrayAccessExpression.class).getType();
    // The type is passed as the failure message, so a failing run shows what was inferred.
    assertTrue(type.getTypes().contains("\\array"), type.toString());
  }

  @Test
  void foreachValueIsAnyEntryOfTheIteratedArraysShape(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "<?php\nfunction g() { return ['name' => 'x']; }\nforeach (g() as $v) { echo $v; }\n");
    // The last Variable in the file is the $v read by echo.
    Variable read = ContainerUtil.getLastItem(List.copyOf(PsiTreeUtil.findChildrenOfType(file, Variable.class)));
    PhpType type = new PhpArrayShapeTP().getType(read);
    // the shape of g()'s result, to be read at any index once g() is resolved
    assertEquals(Set.of(PhpArrayShapeIndexTP.KEY.sign("(#F\\g)(.( ))")), type.getTypes());
  }

  /**
   * Each call writes a.php and opens the folder as a project, so files written to the folder
   * beforehand, such as f.php, are part of that project.
   */
  private static PsiFile open(Path folder, String text) throws Exception {
    Files.writeString(folder.resolve("a.php"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
  }
}
