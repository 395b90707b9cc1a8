package com.intellij.cwm.plugin.common.users

/** Marks following requests that the local user makes, so that their echo from the host is not taken as a new request. */
object UserRequestFollowingCookie {
  /**
   * Per thread: the mark is seen only on the thread running action.
   */
  private val local = ThreadLocal.withInitial { false }

  val isLocalChange: Boolean get() = local.get()

  fun using(action: () -> Unit) {
    val before = local.get()
    local.set(true)
    try {
      action()
    }
    finally {
      // Restores the earlier value, not false, so a nested call keeps the outer mark.
      local.set(before)
    }
  }
}
