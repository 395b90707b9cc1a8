package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.idea.HighlightStarter;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Errors from the registered annotators, from the editor highlighter and from the full PHP
 * annotator visitor, each written as "line: message".
 */
class PhpAnnotatorTest {
  private Project myProject;

  /**
   * The file is written before the project opens, so the project sees it. The project is kept for
   * the highlighter test.
   */
  private PsiFile open(Path folder, String name, String text) throws Exception {
    Files.writeString(folder.resolve(name), text);
    PluginTestUtil.startApplication();
    myProject = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve(name).toString());
    return PsiManager.getInstance(myProject).findFile(file);
  }

  private static List<String> errors(List<Annotation> annotations, PsiFile file) {
    return annotations.stream().filter(a -> a.getSeverity() == HighlightSeverity.ERROR)
      .map(a -> (file.getText().substring(0, a.getStartOffset()).split("\n", -1).length) + ": " + a.getMessage()).toList();
  }

  @Test
  void registeredAnnotatorsMarkTheWrongLine(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "a.php", "<?php\nclass A {\n  public function ok() {}\n  abstract public function broken() {}\n}\n");
    assertEquals(List.of("4: !method.should.either.have.body.or.be.abstract!"), errors(HighlightStarter.Companion.annotate(file), file));
  }

  @Test
  void editorHighlighterColoursKeywordsAndVariables(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "a.php", "<?php\nreturn $a . 'b';\n");
    EditorHighlighterProvider provider = (EditorHighlighterProvider)ExtensionsAreaImpl.getExtensions("com.intellij.editorHighlighterProvider").get(0);
    EditorHighlighter highlighter = provider.getEditorHighlighter(myProject, file.getFileType(), file.getVirtualFile(), null);
    highlighter.setText(file.getText());
    StringBuilder keys = new StringBuilder();
    for (HighlighterIterator it = highlighter.createIterator(0); !it.atEnd(); it.advance()) {
      // Only the first attribute key of each token is recorded, and tokens with no key are
      // skipped.
      if (it.getTextAttributesKeys().length > 0) keys.append(it.getTextAttributesKeys()[0].getExternalName()).append(' ');
    }
    // The literal 'b' with its two quotes comes out as three PHP_STRING tokens.
    assertEquals("PHP_SCRIPTING PHP_KEYWORD PHP_VAR PHP_CONCATENATION PHP_STRING PHP_STRING PHP_STRING ", keys.toString());
  }

  // The full annotator is refused at its licence check (see PhpDescriptorTest); its checks are run behind it.
  private static List<String> fullAnnotatorErrors(PsiFile file) {
    AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(file));
    // The visitor runs on every element, children before their parents, with the holder's context
    // set for each element.
    for (var element : SyntaxTraverser.psiTraverser(file).postOrderDfsTraversal()) {
      holder.runAnnotatorWithContext(element, (e, h) -> e.accept(new PhpAnnotatorVisitor(h)));
    }
    return errors(holder, file);
  }

  @Test
  void fullAnnotatorChecksClassesThroughTheIndex(@TempDir Path folder) throws Exception {
    // Shape and Square are declared in another file, so the abstract check on "new Shape()" has to
    // find the class through the index.
    Files.writeString(folder.resolve("shape.php"), "<?php\nabstract class Shape {}\nclass Square extends Shape {}\n");
    PsiFile file = open(folder, "b.php", "<?php\nnew Square();\nnew Shape();\nclass Loop extends Loop {}\nfunction f($this) {}\n");
    // The errors are sorted so the comparison does not depend on the order in which the traversal
    // reports them.
    assertEquals(List.of("3: !annotation.new.expression.abstract!", "4: !0.should.not.extend.itself!", "5: !cannot.use.this.as.parameter!"),
                 fullAnnotatorErrors(file).stream().sorted().toList());
  }

  @Test
  void fullAnnotatorReportsAnInterfaceListedTwice(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "c.php", "<?php\ninterface A {}\nclass C implements A, A {}\ninterface I extends A, A {}\n");
    // Each repeated interface is reported once, on its own line, with a different message for
    // implements and for extends.
    assertEquals(List.of("3: !class.cannot.implement.previously.implemented.interface!", "4: !interface.cannot.extend.previously.extended.interface!"),
                 fullAnnotatorErrors(file).stream().sorted().toList());
  }

  @Test
  void fullAnnotatorReportsAMemberDeclaredTwiceInAClassButNotOneItOverrides(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "c.php", "<?php\nclass B { function f() {} }\nclass C extends B {\n  public $x;\n  public $x;\n  function f() {}\n  function g() {}\n  function G() {}\n}\n");
    assertEquals(List.of("5: !0.with.same.name.already.defined.in.this.class!", "8: !method.with.same.name.already.defined.in.this.class!"),
                 fullAnnotatorErrors(file).stream().sorted().toList());
  }
}
