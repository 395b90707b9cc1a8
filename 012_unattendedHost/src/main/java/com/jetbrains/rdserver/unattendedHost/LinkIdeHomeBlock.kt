/*
 * Creates a symbolic link at linkPath pointing to ideHome when run as a suspending block.
 */
package com.jetbrains.rdserver.unattendedHost

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

internal class LinkIdeHomeBlock internal constructor(val linkPath: Path, val ideHome: Path) : suspend (CoroutineScope) -> Path {
  override suspend fun invoke(scope: CoroutineScope): Path {
    // Throws if linkPath already exists, and returns linkPath rather than ideHome.
    return Files.createSymbolicLink(linkPath, ideHome)
  }
}
