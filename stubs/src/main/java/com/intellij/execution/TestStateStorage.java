// Stand-in for the platform's TestStateStorage: the last result of each test, by its location URL, as the test consoles
// record it when a run ends (kept for the application's session, not written to disk here).
package com.intellij.execution;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class TestStateStorage {
  private final Map<String, Record> myRecords = new ConcurrentHashMap<>();

  public TestStateStorage(@NotNull Project project) {
  }

  public static TestStateStorage getInstance(@NotNull Project project) {
    return project.getService(TestStateStorage.class);
  }

  public @Nullable Record getState(@NotNull String testUrl) {
    return myRecords.get(testUrl);
  }

  public @NotNull Collection<String> getKeys() {
    return List.copyOf(myRecords.keySet());
  }

  public void writeState(@NotNull String testUrl, @NotNull Record record) {
    myRecords.put(testUrl, record);
  }

  /** A test's result: its magnitude (how it ended), when, and where it failed (line -1: it did not fail at a line). */
  public static class Record {
    public final int magnitude;
    public final Date date;
    public final long configurationHash;
    public final int failedLine;
    public final String failedMethod;
    public final String errorMessage;
    public final String topStacktraceLine;

    public Record(int magnitude, Date date, long configurationHash, int failedLine, String failedMethod, String errorMessage,
                  String topStacktraceLine) {
      this.magnitude = magnitude;
      this.date = date;
      this.configurationHash = configurationHash;
      this.failedLine = failedLine;
      this.failedMethod = failedMethod;
      this.errorMessage = errorMessage;
      this.topStacktraceLine = topStacktraceLine;
    }
  }
}
