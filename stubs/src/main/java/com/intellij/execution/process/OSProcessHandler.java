// Stand-in for the platform's OSProcessHandler: runs the command line's process, tells its output line by line and its exit.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import com.intellij.util.io.BaseOutputReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;

public class OSProcessHandler extends ProcessHandler {
  private final GeneralCommandLine myCommandLine;
  private final Process myProcess;
  private final CountDownLatch myReadersDone = new CountDownLatch(2);

  public OSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    myCommandLine = commandLine;
    myProcess = commandLine.createProcess();
  }

  @Override
  public void startNotify() {
    boolean first = !isStartNotified();
    super.startNotify();
    if (!first) return;
    readStream(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
    readStream(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    ProcessIOExecutorService.INSTANCE.execute(() -> {
      try {
        int exitCode = myProcess.waitFor();
        myReadersDone.await();
        notifyProcessTerminated(exitCode);
      }
      catch (InterruptedException e) {
        notifyProcessTerminated(-1);
      }
    });
  }

  private void readStream(@NotNull InputStream stream, @NotNull Key<?> outputType) {
    ProcessIOExecutorService.INSTANCE.execute(() -> {
      try (Reader reader = new InputStreamReader(stream, getCharset())) {
        StringBuilder line = new StringBuilder();
        for (int c; (c = reader.read()) != -1; ) {
          line.append((char)c);
          if (c == '\n') {
            notifyTextAvailable(line.toString(), outputType);
            line.setLength(0);
          }
        }
        if (line.length() > 0) notifyTextAvailable(line.toString(), outputType);
      }
      catch (IOException ignored) {
      }
      finally {
        myReadersDone.countDown();
      }
    });
  }

  @NotNull
  public Charset getCharset() {
    Charset charset = myCommandLine.getCharset();
    return charset != null ? charset : Charset.defaultCharset();
  }

  @NotNull
  protected BaseOutputReader.Options readerOptions() {
    // The options are never consulted: these readers always split output at line feeds, unlike the
    // platform, where the options choose how output is read.
    return BaseOutputReader.Options.NON_BLOCKING;
  }

  public boolean hasPty() {
    // Always false here; the platform answers true when the process runs in a pseudo-terminal.
    return false;
  }

  @NotNull
  public Process getProcess() {
    return myProcess;
  }

  @Override
  protected void destroyProcessImpl() {
    myProcess.destroy();
  }

  @Override
  protected void detachProcessImpl() {
    notifyProcessDetached();
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }
}
