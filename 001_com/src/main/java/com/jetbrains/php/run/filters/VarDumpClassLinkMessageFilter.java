/*
 * Links namespaced class names in dump output, such as class: "App\Models\User", to their
 * definitions. applyFilter matches DUMP_CLASS_PATTERN itself instead of using the inherited
 * matching, under a 1000 ms time limit, and returns a PhpVarDumpClassResult for the first match
 * only.
 */
package com.jetbrains.php.run.filters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

public class VarDumpClassLinkMessageFilter extends PhpErrorMessageFilter {
  /**
   * Group 2 needs letters-only segments joined by at least one backslash, so a bare "User" or a
   * name containing digits is not linked. The prefixes and the trailing file, whitespace or quote
   * are matched case-insensitively.
   */
  @VisibleForTesting
  public static final Pattern DUMP_CLASS_PATTERN = Pattern.compile("(\"object\" => |\"nestedObject\" => |this: |class: \")([A-Za-z]+(\\\\[A-Za-z]+)+)(file|\\s|\")", Pattern.CASE_INSENSITIVE);

  public VarDumpClassLinkMessageFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Override
  protected @NotNull Pattern getErrorMessagePattern() {
    return DUMP_CLASS_PATTERN;
  }

  @Override
  public PhpFilter.MyResult applyFilter(@NotNull String line) {
    Matcher matcher = DUMP_CLASS_PATTERN.matcher(StringUtil.newBombedCharSequence(line, 1000));
    if (matcher.find()) {
      String fileName = matcher.group(2);
      return new PhpVarDumpClassLinkMessageFilter.PhpVarDumpClassResult(PhpLangUtil.toFQN(fileName), matcher.start(2), matcher.end(2));
    }
    return null;
  }
}
