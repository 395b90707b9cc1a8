// Stand-in for the platform's file-transfer simulation API: with no backend to transfer with, a launched transfer
// writes a file of the given name and size into the temp folder, where it arrives.
package com.jetbrains.rd.platform.codeWithMe.demo

import java.io.File
import java.io.RandomAccessFile

class FileTransferSimulationApi private constructor() {
  fun launchTransfer(toBackend: Boolean, fileName: String, fileSize: Long): File {
    val file = File(System.getProperty("java.io.tmpdir"), fileName)
    RandomAccessFile(file, "rw").use { it.setLength(fileSize) }
    return file
  }

  companion object {
    private val instance = FileTransferSimulationApi()

    @JvmStatic
    fun getInstance(): FileTransferSimulationApi = instance
  }
}
