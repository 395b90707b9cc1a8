/*
 * Builds a deferred coroutine block that opens the project at the given path with the given task,
 * yielding the opened project or null.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun openProjectJob(path: Path, task: OpenProjectTask): suspend CoroutineScope.() -> Project? = {
    withContext(Dispatchers.Default + FUSProjectHotStartUpMeasurer.getContextElementToPass()) {
        // Runs on the default dispatcher, with the hot start-up measurer's context element carried
        // into this call.
        ProjectManagerEx.getInstanceEx().openProjectAsync(path, task)
    }
}
