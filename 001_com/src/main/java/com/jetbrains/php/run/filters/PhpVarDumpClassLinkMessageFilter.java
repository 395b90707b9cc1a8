/*
 * Links var_dump object headers such as "object(App\User)#3 (2) {" to the class they name.
 * applyFilter runs the inherited matching with VAR_DUMP_CLASS_PATTERN, then rewraps the result's
 * path as a fully qualified name with the same offsets.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.HyperlinkInfoFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class PhpVarDumpClassLinkMessageFilter extends PhpErrorMessageFilter {
  @VisibleForTesting
  public static final Pattern VAR_DUMP_CLASS_PATTERN = Pattern.compile("object\\((\\S+)\\)#\\d+ \\(\\d+\\) \\{");

  public PhpVarDumpClassLinkMessageFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Override
  protected @NotNull Pattern getErrorMessagePattern() {
    return VAR_DUMP_CLASS_PATTERN;
  }

  @Override
  public PhpFilter.MyResult applyFilter(@NotNull String line) {
    PhpFilter.MyResult result = super.applyFilter(line);
    return result != null
           ? new PhpVarDumpClassResult(PhpLangUtil.toFQN(result.getPath()), result.getHighlightStartOffset(), result.getHighlightEndOffset())
           : null;
  }

  public static class PhpVarDumpClassResult extends MyResult {
    PhpVarDumpClassResult(String fqn, int startOffset, int endOffset) {
      super(fqn, 0, startOffset, endOffset);
    }

    @Override
    public @Nullable HyperlinkInfo createHyperlinkInfo(Project project, PhpPathMapper pathMapper) {
      return HyperlinkInfoFactory.getInstance().createMultiplePsiElementHyperlinkInfo(PhpIndex.getInstance(project).getAnyByFQN(getPath()));
    }
  }
}
