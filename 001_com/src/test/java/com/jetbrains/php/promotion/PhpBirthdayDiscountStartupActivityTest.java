/*
 * Opens a project in the folder through IdeStarter, blocking until start returns. Then it checks
 * that the birthday discount stays unavailable and that the stored next time to show its
 * notification stays 0.
 */
package com.jetbrains.php.promotion;

import com.intellij.idea.IdeStarter;
import com.intellij.testFramework.PluginTestUtil;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PhpBirthdayDiscountStartupActivityTest {
  @Test
  void openingAProjectPlansNoDiscountNotificationWithoutAnEvaluationLicence(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    // runBlocking passes its continuation to start, so the test waits for the whole start, whose
    // only argument is the folder.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> new IdeStarter().start(List.of(folder.toString()), continuation));
    assertFalse(PhpBirthdayDiscountShowNotificationEventTrackerKt.isDiscountAvailable());
    assertEquals(0, PhpBirthdayDiscountPersistentState.Companion.getInstance().getState().getNextTimeToShowNotificationEpochMillis());
  }
}
