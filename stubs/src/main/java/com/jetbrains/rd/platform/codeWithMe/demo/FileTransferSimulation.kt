// Stand-in for the platform's file-transfer simulation helpers: writes a test file of the asked size.
package com.jetbrains.rd.platform.codeWithMe.demo

import java.io.File
import java.io.RandomAccessFile

object FileTransferSimulation {
  fun generateTestFile(size: Long): File {
    val file = File.createTempFile("transfer-simulation", ".bin")
    RandomAccessFile(file, "rw").use { it.setLength(size) }
    return file
  }
}
