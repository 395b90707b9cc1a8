/*
 * Offers the single-letter mode strings of PHP's php_uname as completion values, each paired with
 * a localized description, and ties them to that function's argument. One override gives the
 * values and the other names the function and parameter position they apply to.
 */
package com.jetbrains.php.completion;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Completes the mode argument of {@code php_uname} with its documented values.
 */
public class PhpUNameModeCompletionProvider extends PhpFunctionStringArgumentWithDescriptionCompletionProviderBase {
  @Override
  protected @NotNull List<Pair<String, @Nls String>> getLookupElementsWithDescriptions() {
    // List.of keeps this order and cannot be changed. The first entry, "a", is described as
    // combining the other five letters in sequence.
    return List.of(
      Pair.create("a", PhpBundle.message("this.is.the.default.contains.all.modes.in.the.sequence.s.n.r.v.m")),
      Pair.create("s", PhpBundle.message("operating.system.name.eg.freebsd")),
      Pair.create("n", PhpBundle.message("host.name.eg.localhost.example.com")),
      Pair.create("r", PhpBundle.message("release.name.eg.5.1.2.release")),
      Pair.create("v", PhpBundle.message("version.information.varies.a.lot.between.operating.systems")),
      Pair.create("m", PhpBundle.message("machine.type.eg.i386"))
    );
  }

  @Override
  protected @NotNull Map<String, Integer> getFunctionFqnsWithParameterIndices() {
    // The key is the fully qualified name with its leading backslash. The value 0 targets the
    // first argument, the only one php_uname takes.
    return Map.of("\\php_uname", 0);
  }
}
