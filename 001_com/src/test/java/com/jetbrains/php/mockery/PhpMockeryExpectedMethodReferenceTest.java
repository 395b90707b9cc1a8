/*
 * Writes a Mockery-style interface and two classes, opens the folder as a project, and resolves
 * the references that registered reference providers put on the string literal in each of two
 * functions. In mocked, the parameter's intersection type joins MockInterface with Mailer, so
 * 'send' should resolve to Mailer::send. In plain, Other only has a method of the same name, and
 * the literal gets no references.
 */
package com.jetbrains.php.mockery;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpMockeryExpectedMethodReferenceTest {
  @Test
  void methodNamesGivenToAMockRefertoTheMockedClass(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("test.php"), """
      <?php
      namespace Mockery {
        interface MockInterface { public function shouldReceive(...$methodNames); }
      }
      namespace App {
        class Mailer { public function send() {} }
        class Other { public function shouldReceive(...$methodNames) {} }
        function mocked(\\Mockery\\MockInterface&Mailer $mock) { $mock->shouldReceive('send'); }
        function plain(Other $other) { $other->shouldReceive('send'); }
      }
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpIndex index = PhpIndex.getInstance(project);
    // The expected target is looked up through the index, so it is the same PSI the resolved
    // reference should give.
    Method send = index.getClassesByFQN("\\App\\Mailer").iterator().next().findOwnMethodByName("send");

    // the mock's expectation names Mailer::send
    List<PsiElement> targets = targets(index.getFunctionsByFQN("\\App\\mocked").iterator().next());
    assertEquals(List.of(send), targets);
    // a method of the same name on a class outside Mockery gives no reference
    assertTrue(targets(index.getFunctionsByFQN("\\App\\plain").iterator().next()).isEmpty());
  }

  private static List<PsiElement> targets(Function function) {
    // The first string literal in the function body, which in both functions is 'send'.
    StringLiteralExpression literal = PsiTreeUtil.findChildOfType(function, StringLiteralExpression.class);
    // Asks the providers directly rather than the literal's own getReferences, then resolves each
    // reference found.
    return Arrays.stream(ReferenceProvidersRegistry.getReferencesFromProviders(literal)).map(PsiReference::resolve).toList();
  }
}
