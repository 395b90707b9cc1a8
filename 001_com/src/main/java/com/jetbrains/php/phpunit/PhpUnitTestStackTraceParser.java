package com.jetbrains.php.phpunit;

import com.intellij.execution.testframework.sm.runner.ui.TestStackTraceParser;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.DocumentUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitTestStackTraceParser extends TestStackTraceParser {

  PhpUnitTestStackTraceParser(int failedLine,
                              String failedMethodName,
                              String errorMessage,
                              String topLocationLine) {
    super(failedLine, failedMethodName, errorMessage, topLocationLine);
  }

  private PhpUnitTestStackTraceParser(String errorMessage) {
    // -1 marks that no failed line is known.
    this(-1, null, errorMessage, null);
  }

  public static PhpUnitTestStackTraceParser parse(@NotNull String url,
                                                  @Nullable String stacktrace,
                                                  @Nullable String errorMessage,
                                                  @NotNull PhpUnitQualifiedNameLocationProvider locator,
                                                  @NotNull Project project)
  {
    if (stacktrace == null) {
      return new PhpUnitTestStackTraceParser(errorMessage);
    }

    final String[] stacktraceLines = StringUtil.splitByLines(stacktrace);
    if (stacktraceLines.length == 0) {
      return new PhpUnitTestStackTraceParser(errorMessage);
    }

    if (StringUtil.isEmpty(errorMessage)) {
      // An empty message falls back to the first line of the trace.
      errorMessage = stacktraceLines[0];
    }

    final String path = StringUtil.substringBefore(StringUtil.trimStart(url, "php_qn://"), "::");
    final String lastLine = stacktraceLines[stacktraceLines.length - 1].trim();

    // the last stack trace line is expected as "<path>:<line>"
    if (path != null && lastLine.startsWith(path)) {
      // The +1 skips the colon, so "/srv/tests/FooTest.php:42" gives 42; text that is not a number
      // gives -1.
      final int failedLine = StringUtil.parseInt(lastLine.substring(path.length() + 1), -1);
      // The line text goes into the slot the base constructor names failedMethodName. Lines of 0
      // or less skip the file lookup.
      final String failedLineText = failedLine > 0 ? getLineText(path, failedLine, project, locator) : null;
      return new PhpUnitTestStackTraceParser(failedLine, failedLineText, errorMessage, null);
    }
    else {
      return new PhpUnitTestStackTraceParser(errorMessage);
    }
  }

  private static @Nullable String getLineText(@NotNull String path, int line, @NotNull Project project,
                                              @NotNull PhpUnitQualifiedNameLocationProvider locator) {
    // The path comes from the test URL, which may be a deployment path, so it is mapped back to a
    // local file first.
    final VirtualFile vFile = locator.getPathMapper().getLocalFile(path);
    if (vFile == null) return null;

    final PsiFile psiFile = PsiManager.getInstance(project).findFile(vFile);
    if (psiFile == null) return null;

    final Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
    if (document == null) return null;

    // Lines past the end of the document give null; the -1 below turns the 1-based line into the
    // document's 0-based index.
    if (line > document.getLineCount()) return null;

    final TextRange range = DocumentUtil.getLineTextRange(document, line - 1);
    return document.getText(range);
  }
}
