/*
 * Reads Laravel Pint output by reusing the PHP CS Fixer message processing. It supplies Pint's own
 * tool type, message prefix and quick fix, and it filters standard error on a readiness line.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.codeInsight.intention.IntentionAction;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolReformatFileAction;
import com.jetbrains.php.tools.quality.QualityToolXmlMessageProcessor;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerMessageProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintXmlMessageProcessor extends PhpCSFixerMessageProcessor {
  /**
   * Static, so one reformat action is shared by every processor and every message it reports.
   */
  private static final QualityToolReformatFileAction<LaravelPintValidationInspection> INTENTION_ACTION =
    new LaravelPintReformatFileAction();

  protected LaravelPintXmlMessageProcessor(QualityToolAnnotatorInfo<?> annotatorInfo) {
    super(annotatorInfo);
  }

  @Override
  protected LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Override
  public boolean processStdErrMessages(StringBuffer outputBuf) {
    // Returns true for any standard-error text that lacks the exact readiness line, including an
    // empty buffer. Output that contains that line anywhere returns false.
    return !outputBuf.toString().contains("[OK] Your system is ready to run the application.");
  }

  @Override
  protected IntentionAction @NotNull [] getQuickFix(@SuppressWarnings("unused") QualityToolXmlMessageProcessor.XMLMessageHandler reader) {
    // Every message gets the same single reformat action, whatever the reader holds.
    return new IntentionAction[]{INTENTION_ACTION};
  }

  @Nullable
  @Override
  protected String getMessagePrefix() {
    return "Laravel Pint";
  }
}
