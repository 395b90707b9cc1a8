package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Holds the UI thread for the set delay once every [TICK], so that the UI answers as it would over a slow link. */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  private var delay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    this.delay = delay
  }

  fun launchUiDelaysProcessor() {
    scope.launch(Dispatchers.EDT) {
      while (isActive) {
        // The delay is read once per round, so a setDelay call takes effect from the next round.
        val hold = delay
        // Thread.sleep holds the EDT itself, which is the point; a zero or negative delay skips
        // the hold.
        if (hold > Duration.ZERO) Thread.sleep(hold.inWholeMilliseconds)
        // The suspending delay frees the EDT between holds: with a 300 ms delay the EDT is held
        // 300 ms, then left free for about 100 ms.
        delay(TICK)
      }
    }
  }

  companion object {
    val TICK: Duration = 100.milliseconds
  }
}
