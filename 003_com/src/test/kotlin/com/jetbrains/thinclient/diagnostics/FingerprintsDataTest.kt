/*
 * Stubs the backend's answer to the diagnostics model's fingerprints call, then checks that
 * ThinClientLogProviderFingerprintsFetcher returns exactly those fingerprints for the project.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rdclient.client.getProtocolModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class FingerprintsDataTest {
  @Test
  fun theClientAsksTheBackendForTheProjectsFingerprints(@TempDir folder: Path): Unit = runBlocking {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    // the backend's side of the project's protocol model
    project.getProtocolModel().codeWithMeDiagnosticsModel.getFingerprints.setSuspend { _, _ -> FingerprintsData(listOf("a1", "b2")) }
    // The fetcher runs in the runBlocking scope. The safe call turns a null result into a mismatch
    // against the expected list rather than an exception.
    assertEquals(listOf("a1", "b2"), ThinClientLogProviderFingerprintsFetcher(project).invoke(this)?.fingerprints)
  }
}
