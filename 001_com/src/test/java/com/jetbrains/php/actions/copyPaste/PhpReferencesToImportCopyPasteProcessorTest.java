/*
 * Checks that pasting PHP code which uses names imported in its source file adds matching use
 * statements to the target file. Each test writes a models file declaring the class and the
 * function, the source file and a target. It then runs the "paste" command through `HostCommand`
 * and reads the target back. One test accepts the import dialog through a UI interceptor. The
 * other points the config path at a folder whose php.xml sets import-on-paste to ALL.
 */
package com.jetbrains.php.actions.copyPaste;

import com.jetbrains.php.HostCommand;
import com.jetbrains.php.actions.copyPaste.importReferences.PhpImportReferencesDialog;
import com.intellij.ui.UiInterceptors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpReferencesToImportCopyPasteProcessorTest {
  /**
   * The source imports one class and one function, and its last line uses both.
   */
  private static final String FROM = """
    <?php
    namespace App\\Http;
    use App\\Models\\User;
    use function App\\Models\\helper;
    $u = new User(); helper();
    """;

  /**
   * Runs after every test so that a config path or dialog interceptor set by one test cannot reach
   * the next.
   */
  @AfterEach
  void forget() {
    System.clearProperty("idea.config.path");
    UiInterceptors.clear();
  }

  /** Copies the statement line of FROM and pastes it at the end of a file of the text given; the pasted file's text. */
  private static String paste(Path folder, String target) throws Exception {
    Files.writeString(folder.resolve("models.php"), "<?php\nnamespace App\\Models;\nclass User {}\nfunction helper() {}\n");
    Files.writeString(folder.resolve("from.php"), FROM);
    Files.writeString(folder.resolve("to.php"), target);
    // The copied range runs from "$u" to the newline that follows it, so exactly "$u = new User();
    // helper();" is copied, without a line break. The paste offset is `target.length()`, which is
    // the very end of the target.
    int start = FROM.indexOf("$u");
    HostCommand.output("paste", folder.resolve("to.php").toString(), String.valueOf(target.length()), folder.resolve("from.php").toString(),
                       String.valueOf(start), String.valueOf(FROM.indexOf('\n', start)));
    return Files.readString(folder.resolve("to.php"));
  }

  private static List<String> imports(String text) {
    // Returns every "use …;" match in order of appearance, so the equality checks also check
    // ordering and count.
    return Pattern.compile("use [^;]+;").matcher(text).results().map(MatchResult::group).toList();
  }

  @Test
  void pastedCodeGetsTheImportsChosenInTheDialog(@TempDir Path folder) throws Exception {
    UiInterceptors.register(new UiInterceptors.UiInterceptor<>(PhpImportReferencesDialog.class) {
      @Override
      protected void doIntercept(PhpImportReferencesDialog dialog) {
        // Accepts the dialog with whatever it has selected by default.
        dialog.clickDefaultButton();
      }
    });
    String pasted = paste(folder, "<?php\nnamespace Other;\n");
    assertEquals(List.of("use App\\Models\\User;", "use function App\\Models\\helper;"), imports(pasted));
    // The pasted line still closes the file, so the imports were inserted above it rather than
    // after it.
    assertTrue(pasted.endsWith("$u = new User(); helper();"), pasted);
  }

  @Test
  void withImportOnPasteSetToAllOnlyWhatTheTargetLacksIsImported(@TempDir Path folder, @TempDir Path config) throws Exception {
    Files.createDirectories(config.resolve("options"));
    Files.writeString(config.resolve("options/php.xml"), """
      <application><component name="PhpAutoImportConfiguration"><option name="importOnPaste" value="ALL"/></component></application>
      """);
    System.setProperty("idea.config.path", config.toString());
    // The target already imports `User`, yet the list still has exactly one `User` import. Only
    // the function import was added, and nothing was duplicated.
    assertEquals(List.of("use App\\Models\\User;", "use function App\\Models\\helper;"),
                 imports(paste(folder, "<?php\nnamespace Other;\nuse App\\Models\\User;\n")));
  }
}
