// Stand-in for the platform's activity tracking: runs the activity's code (this host has no one waiting for tracked
// activities, so nothing more is kept).
package com.intellij.platform.backend.observation

import com.intellij.openapi.project.Project

fun <T> Project.trackActivityBlocking(key: ActivityKey, action: () -> T): T = action()

suspend fun <T> Project.trackActivity(key: ActivityKey, action: suspend () -> T): T = action()
