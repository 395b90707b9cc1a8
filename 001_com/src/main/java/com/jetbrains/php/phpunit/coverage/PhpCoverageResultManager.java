package com.jetbrains.php.phpunit.coverage;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a coverage run's PHP process writes its coverage report, and getting that report back once the process
 * ends. For a local interpreter (a manager per run) the report is written right to the local coverage file (the report
 * of an earlier run is deleted first, so a run that writes none leaves none) and, when the process ends, the file is
 * refreshed so the IDE sees it; a remote interpreter's support gives its own manager (which writes to a
 * path on the remote side and brings the report back).
 */
public abstract class PhpCoverageResultManager {
  /** A local interpreter's manager for one run: the report goes right to the local file, refreshed at the end. */
  private static final class LocalCoverageResultManager extends PhpCoverageResultManager {
    /**
     * This field is volatile because processCoverageFile sets it and the termination listener
     * reads it on the process handler's thread.
     */
    private volatile String myCoverageFile;

    @Override
    public @NotNull String processCoverageFile(@NotNull String localCoverageFile) {
      // The path is recorded so the listener knows which file to refresh. If the process ends
      // before this call, nothing is refreshed.
      myCoverageFile = localCoverageFile;
      FileUtil.delete(new File(localCoverageFile));
      return localCoverageFile;
    }

    @Override
    public void attachToProcess(@NotNull Project project,
                                @NotNull PhpRunConfiguration<?> configuration,
                                @NotNull ProcessHandler handler,
                                @Nullable RunnerSettings runnerSettings) {
      handler.addProcessListener(new ProcessListener() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          String coverageFile = myCoverageFile;
          if (coverageFile != null) {
            // LocalFileSystem expects '/' separators. The result is unused; the call is made so
            // the IDE's file system picks up the new report.
            LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.toSystemIndependentName(coverageFile));
          }
        }
      });
    }
  }

  /** The manager for the interpreter's data: the remote support's one for a remote interpreter, else the local one. */
  public static @NotNull PhpCoverageResultManager getCoverageResultManager(@NotNull PhpSdkAdditionalData data) {
    if (data instanceof RemoteSdkAdditionalData) {
      PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
      // There may be no remote support, or it may give no manager for this data. In both cases the
      // local manager is used.
      PhpCoverageResultManager manager = remoteManager == null ? null : remoteManager.getCoverageResultManager(data);
      if (manager != null) return manager;
    }
    // Each call makes a new instance, because a manager holds one run's path.
    return new LocalCoverageResultManager();
  }

  /** The path the PHP process is to write the coverage report of the local coverage file to. */
  public abstract @NotNull String processCoverageFile(@NotNull String localCoverageFile);

  /** Makes the report the process writes reach the local coverage file when the process ends. */
  public abstract void attachToProcess(@NotNull Project project,
                                       @NotNull PhpRunConfiguration<?> configuration,
                                       @NotNull ProcessHandler handler,
                                       @Nullable RunnerSettings runnerSettings);
}
