/*
 * Supplies its base class with the file mode strings to complete, each paired with a localized
 * description, and with the functions whose string argument takes them.
 */
package com.jetbrains.php.completion;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpOpenModeCharactersCompletionProvider
  extends PhpFunctionStringArgumentWithDescriptionCompletionProviderBase {
  /**
   * Keys are fully qualified names, with methods written as Class.method, and values are the
   * zero-based index of the mode parameter. So fopen's mode, its second argument, maps to 1, and
   * SplFileInfo::openFile's mode, its first argument, maps to 0. Map.of makes the table immutable
   * and throws during class initialization on a repeated key.
   */
  private static final Map<String, Integer> FILE_OPEN_FUNCTIONS_MODE_INDICES = Map.of("\\fopen", 1,
                                                                                    "\\popen", 1,
                                                                                    "\\SplFileInfo.openFile", 0,
                                                                                    "\\GuzzleHttp\\Psr7\\Utils.tryFopen", 1
  );

  @Override
  protected @NotNull List<Pair<String, @Nls String>> getLookupElementsWithDescriptions() {
    // Eleven entries: the five base letters r, w, a, x and c, each with a "+" variant, plus e. The
    // shown text is looked up in PhpBundle by message key on every call.
    return List.of(
      Pair.create("r", PhpBundle.message("reading.only.start.at.the.beginning.of.the.file")),
      Pair.create("r+", PhpBundle.message("reading.and.writing.start.at.the.beginning.of.the.file")),
      Pair.create("w", PhpBundle.message("writing.only.start.at.the.beginning.of.the.file.and.truncate.the.file.to.zero.length.creates.files.if.not.exists")),
      Pair.create("w+", PhpBundle.message("reading.and.writing.start.at.the.beginning.of.the.file.and.truncate.the.file.to.zero.length.creates.files.if.not.exists")),
      Pair.create("a", PhpBundle.message("writing.only.start.at.the.the.end.of.the.file.creates.files.if.not.exists")),
      Pair.create("a+", PhpBundle.message("reading.and.writing.start.at.the.the.end.of.the.file.creates.files.if.not.exists")),
      Pair.create("x", PhpBundle.message("writing.only.creates.files.if.not.exists.fails.otherwise")),
      Pair.create("x+", PhpBundle.message("reading.and.writing.creates.files.if.not.exists.fails.otherwise")),
      Pair.create("c", PhpBundle.message("writing.only.starts.at.the.beginning.of.the.file.creates.files.if.not.exists")),
      Pair.create("c+", PhpBundle.message("reading.and.writing.starts.at.the.beginning.of.the.file.creates.files.if.not.exists")),
      Pair.create("e", PhpBundle.message(
        "set.close.on.exec.flag.on.the.opened.file.descriptor.only.available.in.php.compiled.on.posix.1.2008.conform.systems"))
    );
  }

  @Override
  protected @NotNull Map<String, Integer> getFunctionFqnsWithParameterIndices() {
    return FILE_OPEN_FUNCTIONS_MODE_INDICES;
  }
}
