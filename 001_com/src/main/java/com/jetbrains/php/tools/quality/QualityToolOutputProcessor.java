package com.jetbrains.php.tools.quality;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Handles quality tool process output by passing stdout lines to a
 * {@link QualityToolMessageProcessor} and collecting a limited amount of stderr output.
 */
public class QualityToolOutputProcessor {
  private final static Logger LOG = Logger.getInstance(QualityToolProcessHandler.class);
  static final int MAX_ERR_OUTPUT_LENGTH = 1000;

  private final StringBuffer errOutput = new StringBuffer();
  private boolean errOutputTruncated = false;
  private final QualityToolMessageProcessor myMessageProcessor;
  private int myLineCount = 0;

  public QualityToolOutputProcessor(@NotNull QualityToolMessageProcessor messageProcessor) {
    myMessageProcessor = messageProcessor;
  }

  public void notifyTextAvailable(String text, Key outputType) {
    if (outputType == ProcessOutputTypes.STDOUT) {
      myLineCount++;
      myMessageProcessor.parseLine(text);
    }
    else if (outputType == ProcessOutputTypes.STDERR) {
      processError(text);
    }
  }

  private void processError(String text) {
    if (!errOutputTruncated) {
      // The length is checked before appending, so one chunk may overshoot: 990 characters plus a
      // 50-character chunk give 1040, and the next chunk only sets the flag and is discarded.
      if (errOutput.length() < MAX_ERR_OUTPUT_LENGTH) {
        errOutput.append(text);
      }
      else {
        errOutputTruncated = true;
      }
    }
  }

  public void notifyProcessTerminated(int exitCode) {
    try {
      myMessageProcessor.done();
    } catch (QualityToolExecutionException e) {
      // Exception text passes through the same limit, so it is lost once stderr has been
      // truncated.
      processError(e.getMessage());
    }
    if (exitCode != 0 && !errOutput.isEmpty() && myMessageProcessor.getMessageCount() == 0 && myMessageProcessor.processStdErrMessages() && myMessageProcessor.processStdErrMessages(errOutput)) {
      @NlsSafe String text = errOutput.toString();
      myMessageProcessor.addInternalMessage(1, text);
    }
  }
}
