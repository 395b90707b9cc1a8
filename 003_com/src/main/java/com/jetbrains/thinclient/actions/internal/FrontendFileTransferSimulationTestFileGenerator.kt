/*
 * Returns a test file as a suspending function of a CoroutineScope.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulation
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Generates a test file of the requested size.
internal class FrontendFileTransferSimulationTestFileGenerator(
  private val fileSize: Long
) : suspend (CoroutineScope) -> File {
  override suspend fun invoke(scope: CoroutineScope): File {
    // The size fixed at construction goes straight to the simulation helper, which creates the
    // File returned here.
    return FileTransferSimulation.generateTestFile(fileSize)
  }
}
