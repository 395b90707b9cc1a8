package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a quality tool's command line and hands its output to the tool's message processor (through a
 * QualityToolOutputProcessor: stdout lines are parsed, a limited part of stderr is kept), which is told when the
 * process ends.
 */
public class QualityToolProcessHandler extends OSProcessHandler {
  private final QualityToolOutputProcessor myOutputProcessor;

  public QualityToolProcessHandler(@NotNull GeneralCommandLine commandLine, @NotNull QualityToolMessageProcessor messageProcessor)
    throws ExecutionException {
    super(commandLine);
    // One output processor per run, bound to the message processor it feeds.
    myOutputProcessor = new QualityToolOutputProcessor(messageProcessor);
  }

  @Override
  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    // The output processor sees each chunk before the base class passes it on to the handler's
    // listeners.
    myOutputProcessor.notifyTextAvailable(text, outputType);
    super.notifyTextAvailable(text, outputType);
  }

  @Override
  protected void notifyProcessTerminated(int exitCode) {
    // The processor is told first, so its messages are final before the handler's listeners learn
    // that the process ended.
    myOutputProcessor.notifyProcessTerminated(exitCode);
    super.notifyProcessTerminated(exitCode);
  }
}
