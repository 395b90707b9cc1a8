/*
 * Creates the directory at userProvidedDist, along with any missing parents, when run as a
 * suspending block; the scope goes unused.
 */
package com.jetbrains.rdserver.unattendedHost

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

internal class CreateBackendsFolderBlock internal constructor(val userProvidedDist: Path) : suspend (CoroutineScope) -> Path {
  override suspend fun invoke(scope: CoroutineScope): Path {
    // No error if the directory already exists; the same path is returned.
    return Files.createDirectories(userProvidedDist)
  }
}
