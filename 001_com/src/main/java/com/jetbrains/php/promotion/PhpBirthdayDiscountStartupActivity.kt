/*
 * Runs when a project opens and, only while the discount applies, moves the stored next-show time
 * forward.
 */
package com.jetbrains.php.promotion

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.minutes

class PhpBirthdayDiscountStartupActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    if (!isDiscountAvailable()) {
      return
    }

    val state = PhpBirthdayDiscountPersistentState.getInstance().state
    val now = Clock.System.now()
    // Once the stored time is reached, or it is still the default 0, it is set ten minutes past
    // now; otherwise it stays, so reopening projects within those ten minutes does not push it
    // further.
    if (now.toEpochMilliseconds() >= state.nextTimeToShowNotificationEpochMillis) {
      state.nextTimeToShowNotificationEpochMillis = (now + 10.minutes).toEpochMilliseconds()
    }
  }
}
