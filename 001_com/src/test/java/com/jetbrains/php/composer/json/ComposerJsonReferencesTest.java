/*
 * Checks what the string values of a composer.json resolve to. The homepage resolves to a web
 * page, each segment of an autoload file path to a folder or file, an @-prefixed script entry to
 * its script, and a Class::method callback to the PHP method. Every reference of every string
 * literal is resolved, poly-variant ones to all their results. Each target becomes one line "value
 * -> kind name" in document order, and the whole list is compared at once.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.paths.WebReference;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ComposerJsonReferencesTest {
  @Test
  void composerJsonValuesReferToFilesScriptsCallbacksAndPages(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve("src"));
    Files.writeString(folder.resolve("src/helpers.php"), "<?php\nfunction helper() {}\n");
    Files.writeString(folder.resolve("src/Installer.php"), "<?php\nnamespace App;\nclass Installer {\n  public static function run() {}\n}\n");
    // The text block's four backslashes become two in the JSON source and one in the parsed value,
    // which is why the callback appears as App\Installer::run in the expected list.
    Path json = Files.writeString(folder.resolve("composer.json"), """
      {"homepage": "https://example.org/app",
       "autoload": {"files": ["src/helpers.php"]},
       "scripts": {"test": "phpunit", "post-install-cmd": ["@test", "App\\\\Installer::run"]}}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(json.toString()));

    List<String> resolved = new ArrayList<>();
    for (JsonStringLiteral literal : SyntaxTraverser.psiTraverser(file).filter(JsonStringLiteral.class)) {
      for (PsiReference reference : literal.getReferences()) {
        // List.of receives the result array as varargs, giving one entry per result. A plain
        // reference yields a one-element list that may hold null.
        for (PsiElement target : reference instanceof PsiPolyVariantReference poly
                                 ? List.of(poly.multiResolve(false)).stream().map(r -> r.getElement()).toList()
                                 : java.util.Collections.singletonList(reference.resolve())) {
          // Null targets are dropped here, so a reference that does not resolve leaves no line.
          if (target == null) continue;
          // The web check looks at the reference rather than its target and comes first. A target
          // that is neither a method nor a file system item is cast to PsiNamedElement, so any
          // other kind would end the test with a ClassCastException.
          String name = reference instanceof WebReference web ? "page " + web.getUrl()
                        : target instanceof Method method ? "method " + method.getFQN()
                        : target instanceof PsiFileSystemItem item ? "file " + item.getName()
                        : "script " + ((PsiNamedElement)target).getName();
          // getValue gives the unquoted value, unlike getText. src/helpers.php yields two lines,
          // src and then helpers.php, one per path segment.
          resolved.add(literal.getValue() + " -> " + name);
        }
      }
    }
    // each value may be a callback too, and a script's command a path; those that are neither resolve to nothing
    assertEquals(List.of("https://example.org/app -> page https://example.org/app",
                         "src/helpers.php -> file src", "src/helpers.php -> file helpers.php",
                         "@test -> script test",
                         "App\\Installer::run -> method \\App\\Installer.run"), resolved);
  }
}
