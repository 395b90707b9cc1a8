/*
 * Exercises moving PHP classes and functions in four ways: the move command of Main, the PSR path
 * inspection's quick fix, the inspect command and PhpMoveClassProcessor called directly. Most
 * tests write small PHP files into a temporary folder, run one command with a caret offset and a
 * target, and compare the files on disk. A target may be a folder, a namespace, a class or `$doc`.
 * The PSR tests add a composer.json that maps App to src/, and the folder's expected namespace
 * follows from that mapping.
 */
package com.jetbrains.php.refactoring.move;

import com.jetbrains.php.HostCommand;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.inspections.psr0.PhpIllegalPsrClassPathInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassProcessor;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassSettings;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpMoveTest {
  /**
   * Greeter's braces and method sit on single lines, so the expected text of the moved file shows
   * it laid out again.
   */
  private static final String GREETER = "<?php\n\nclass Greeter\n{\n    public function hello(): string { return \"hi\"; }\n}\n";
  /**
   * use.php names Greeter without an import, so after a move it needs a use statement.
   */
  private static final String USE = "<?php\n\nfunction useIt() {\n    return (new Greeter())->hello();\n}\n";

  /**
   * Builds the shared project: src/Models with a class in App\Models, use.php using Greeter, and
   * Greeter.php with the given text. Returns the path of Greeter.php.
   */
  private static Path project(Path folder, String greeter) throws Exception {
    Files.createDirectories(folder.resolve("src/Models"));
    Files.writeString(folder.resolve("src/Models/Existing.php"), "<?php\nnamespace App\\Models;\n\nclass Existing {}\n");
    Files.writeString(folder.resolve("use.php"), USE);
    return Files.writeString(folder.resolve("Greeter.php"), greeter);
  }

  @Test
  void classFileMovedToAFolderTakesTheFoldersNamespaceAndItsUsagesImportIt(@TempDir Path folder) throws Exception {
    Path greeter = project(folder, GREETER);
    // The offset is that of the class name, and the target is a folder relative to the project.
    assertEquals(0, Main.INSTANCE.run(List.of("move", greeter.toString(), String.valueOf(GREETER.indexOf("Greeter")), "src/Models")));
    // The class moves as a file: the old file is gone, and the new one takes App\Models.
    assertFalse(Files.exists(greeter));
    assertEquals("<?php\n\nnamespace App\\Models;\n\nclass Greeter {\n    public function hello(): string {\n        return \"hi\";\n    }\n}\n",
                 Files.readString(folder.resolve("src/Models/Greeter.php")));
    // The import comes right after the opening tag.
    assertTrue(Files.readString(folder.resolve("use.php")).startsWith("<?php\n\nuse App\\Models\\Greeter;"));
  }

  @Test
  void classSharingItsFileIsNotMovedAsAFile(@TempDir Path folder) throws Exception {
    String twoClasses = GREETER + "\nclass Other {}\n";
    Path greeter = project(folder, twoClasses);
    // With another class in the file, the command returns 1 and neither file changes.
    assertEquals(1, Main.INSTANCE.run(List.of("move", greeter.toString(), String.valueOf(twoClasses.indexOf("Greeter")), "src/Models")));
    assertEquals(twoClasses, Files.readString(greeter));
    assertEquals(USE, Files.readString(folder.resolve("use.php")));
  }

  @Test
  void classMovedToANamespaceTypedIntoItsDialogAndItsUsagesFollow(@TempDir Path folder) throws Exception {
    String greeter = "<?php\nnamespace App;\n\nclass Greeter {}\n";
    Path file = Files.writeString(folder.resolve("Greeter.php"), greeter);
    Path use = Files.writeString(folder.resolve("use.php"), "<?php\nuse App\\Greeter;\n\nnew Greeter();\n");
    // With a namespace as the target, the file at its old path gets the new namespace line.
    assertEquals(0, Main.INSTANCE.run(List.of("move", file.toString(), String.valueOf(greeter.indexOf("Greeter")), "App\\Models")));
    assertEquals(greeter.replace("namespace App;", "namespace App\\Models;"), Files.readString(file));
    assertEquals("<?php\nuse App\\Models\\Greeter;\n\nnew Greeter();\n", Files.readString(use));
  }

  @Test
  void classMovedToANamespaceImportsTheClassesItsFieldDefaultAndACallArgumentName(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("Helper.php"), "<?php\nnamespace App;\n\nclass Helper {\n    const ONE = 1;\n}\n\nclass Tool {\n    const TWO = 2;\n}\n");
    String code = "<?php\nnamespace App;\n\nclass A {\n    public $x = Helper::ONE;\n\n    public function size() {\n        return \\strlen(Tool::TWO);\n    }\n}\n";
    Path file = Files.writeString(folder.resolve("A.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of("move", file.toString(), String.valueOf(code.indexOf("A {")), "Other")));
    // Helper and Tool resolved within App without imports, so moving A to Other adds a use for
    // each; \strlen is fully qualified and stays as it is.
    assertEquals(code.replace("namespace App;\n", "namespace Other;\n\nuse App\\Helper;\nuse App\\Tool;\n"), Files.readString(file));
  }

  @Test
  void functionMovedIntoAClassTypedIntoItsDialogIsCalledThroughIt(@TempDir Path folder) throws Exception {
    String code = "<?php\nnamespace App;\n\nclass Util {}\n\nfunction greet($name) { return $name; }\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    Path use = Files.writeString(folder.resolve("use.php"), "<?php\nnamespace App;\n\necho greet(\"x\");\n");
    // The target App\Util names an existing class, so greet becomes its static method.
    assertEquals(0, Main.INSTANCE.run(List.of("move", file.toString(), String.valueOf(code.indexOf("greet")), "App\\Util")));
    assertTrue(Files.readString(file).contains("class Util {\n    public static function greet($name) {\n        return $name;\n    }\n}"), Files.readString(file));
    // use.php shares the App namespace, so no import is added, only the class qualifier.
    assertEquals("<?php\nnamespace App;\n\necho Util::greet(\"x\");\n", Files.readString(use));
  }

  @Test
  void instanceMethodMovedToItsParametersClassTakesItsObjectAfterTheOtherArguments(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Printer {}\nclass Doc {\n    public $title = \"t\";\n    public function show(Printer $p, $x) { return $this->title . $x; }\n}\n"
                  + "function useIt(Doc $d, Printer $p) { return $d->show($p, 2); }\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // With `$doc` as the target, the call on $d with $p becomes a call on $p, with 2 first and $d
    // after it.
    assertEquals(0, Main.INSTANCE.run(List.of("move", file.toString(), String.valueOf(code.indexOf("show")), "$doc")));
    assertTrue(Files.readString(file).contains("return $p->show(2, $d);"), Files.readString(file));
  }

  @Test
  void psrFixMovesTheNamespaceToTheFoldersOneAndItsUsagesFollow(@TempDir Path folder) throws Exception {
    // Maps App\ to src/, so src/Models/Thing.php belongs in App\Models, not App\Wrong.
    Files.writeString(folder.resolve("composer.json"), "{\"autoload\":{\"psr-4\":{\"App\\\\\":\"src/\"}}}");
    Files.createDirectories(folder.resolve("src/Models"));
    Path thing = Files.writeString(folder.resolve("src/Models/Thing.php"), "<?php\nnamespace App\\Wrong;\n\nclass Thing {}\n");
    Path use = Files.writeString(folder.resolve("use.php"), "<?php\nuse App\\Wrong\\Thing;\n\nnew Thing();\n");
    // Given only the folder, the command opens it; the last open project is the one used below.
    assertEquals(0, Main.INSTANCE.run(List.of(folder.toString())));
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    Project project = projects[projects.length - 1];
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(thing.toString()));
    // Problems collect in holder, and the inspection's visitor is applied to every element through
    // the recursive visitor below.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
    PsiElementVisitor inspection = new PhpIllegalPsrClassPathInspection().buildVisitor(holder, true);
    // the source roots come from composer.json, which the project's opening reads in the background
    for (int attempt = 0; attempt < 50 && holder.getResults().isEmpty(); attempt++) {
      Thread.sleep(100);
      file.accept(new PsiRecursiveElementVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          element.accept(inspection);
          super.visitElement(element);
        }
      });
    }
    // If no problem was found, get(0) throws and the test fails there.
    ProblemDescriptor problem = holder.getResults().get(0);
    ((LocalQuickFix)problem.getFixes()[0]).applyFix(project, problem);
    // The text of both documents is written to disk, so the assertions below, which read files,
    // see the change.
    for (PsiFile changed : List.of(file, PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(use.toString())))) {
      Files.writeString(Path.of(changed.getVirtualFile().getPath()), PsiDocumentManager.getInstance(project).getDocument(changed).getText());
    }
    assertEquals("<?php\nnamespace App\\Models;\n\nclass Thing {}\n", Files.readString(thing));
    assertEquals("<?php\nuse App\\Models\\Thing;\n\nnew Thing();\n", Files.readString(use));
  }

  @Test
  void classLeavingAFileOfSeveralClassesGetsANamespaceBlockOfItsOwnThere(@TempDir Path folder) throws Exception {
    String code = "<?php\nnamespace App;\n\nclass A {}\n\nclass B extends A {}\n";
    Path file = Files.writeString(folder.resolve("ab.php"), code);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile psi = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    PhpClass b = PhpPsiUtil.findClass((PhpFile)psi, aClass -> "B".equals(aClass.getName()));
    // B moves to App\Other while A stays in the file.
    new PhpMoveClassProcessor(project, new PhpMoveClassSettings(b, "App\\Other", true, false), false, false).run();
    String text = PsiDocumentManager.getInstance(project).getDocument(psi).getText();
    // The regex allows any whitespace between parts: A keeps namespace App, and B follows in its
    // own App\Other block that imports App\A, which it extends.
    assertTrue(text.matches("(?s)<\\?php\\s*namespace App;\\s*class A \\{\\s*}\\s*namespace App\\\\Other;\\s*use App\\\\A;\\s*class B extends A \\{\\s*}\\s*"), text);
  }

  @Test
  void namespaceNotMatchingItsPsrFolderIsReported(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), "{\"autoload\":{\"psr-4\":{\"App\\\\\":\"src/\"}}}");
    Files.createDirectories(folder.resolve("src/Models"));
    Files.writeString(folder.resolve("src/Models/Thing.php"), "<?php\nnamespace App\\Wrong;\n\nclass Thing {}\n");
    // With no options the whole report is returned; the namespace declaration is on Thing.php's
    // second line.
    String out = HostCommand.output("inspect", folder.toString());
    assertTrue(out.contains("Thing.php:2: [PhpIllegalPsrClassPathInspection]"), out);
  }
}
