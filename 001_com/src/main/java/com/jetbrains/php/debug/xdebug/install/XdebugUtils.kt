/*
 * Generates bash scripts that unpack and build a downloaded Xdebug source archive, then install
 * xdebug.so and add the extension line to php.ini. Each public function passes a command generator
 * to prepareScript, which derives the extraction directory and puts a header defining cleanup in
 * front.
 */
package com.jetbrains.php.debug.xdebug.install

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path
import kotlin.io.path.absolutePathString

fun XdebugDownloader.getUnzipAndBuildScript(archivePath: Path) =
  prepareScript(archivePath) { dir -> getUnzipAndBuildCommands(archivePath, dir) }

fun XdebugDownloader.getXdebugMovementAndConfigUpdateScript(archivePath: Path) =
  prepareScript(archivePath) { dir -> getXdebugMovementAndConfigUpdateCommands(dir) }

fun XdebugDownloader.getInstallationScript(archivePath: Path): String =
  prepareScript(archivePath) { dir -> getInstallationCommands(archivePath, dir) }

private fun XdebugDownloader.prepareScript(archivePath: Path, scriptGenerator: (String) -> String): String {
  // Only a trailing .tgz is stripped, so /tmp/xdebug.tgz gives /tmp/xdebug; a path without that
  // suffix is used unchanged.
  val dir = archivePath.absolutePathString().removeSuffix(".tgz")
  val script = scriptGenerator(dir)
  return """
${getScriptPrerequisites(archivePath, dir)}
  
$script
""".trimIndent()
}

/**
 * set -e stops the script at the first failing command, and cleanup deletes the archive and the
 * extracted directory on an interrupt or an error.
 */
private fun getScriptPrerequisites(archivePath: Path, dir: String): String {
  return """
  #!/bin/bash
  set -e
  
  cleanup() {
      if [[ -f "$archivePath" ]]; then
          rm -f "$archivePath"
      fi
      if [[ -d "$dir" ]]; then
          rm -R "$dir"
      fi
  }
  
  trap cleanup SIGINT
  trap cleanup ERR
""".trimIndent()
}

private fun XdebugDownloader.getInstallationCommands(archivePath: Path, dir: String): String {
  return """
${getUnzipAndBuildCommands(archivePath, dir)}
  
${getXdebugMovementAndConfigUpdateCommands(dir)}
""".trimIndent()
}

private fun XdebugDownloader.getUnzipAndBuildCommands(archivePath: Path, dir: String): String {
  val unzipRoot = myDownloadedFile?.parent?.toNioPath().toString()
  // Only Linux passes --enable-xdebug to configure; the trailing space keeps it apart from
  // --with-php-config.
  val phpize = if (SystemInfo.isLinux) "--enable-xdebug " else ""
  // A trailing php is swapped for php-config, so /usr/bin/php becomes /usr/bin/php-config; other
  // paths stay as they are.
  val phpConfig = myPhpHomePath.replaceFirst(Regex("php$"), "php-config")
  return """
  ROOT="$unzipRoot"

  tar -xvzf "$archivePath" --directory "${'$'}ROOT"
  cd "$dir"
  
  phpize
  ./configure ${phpize}--with-php-config=$phpConfig
  make
""".trimIndent()
}

/**
 * The header's cleanup is trapped on EXIT, so the archive and sources are removed even on success;
 * the ini line is appended only when it is not already the file's last line.
 */
private fun XdebugDownloader.getXdebugMovementAndConfigUpdateCommands(dir: String): String {
  return """
  trap cleanup EXIT
  
  PATH_TO_XDEBUG_SO="$directory"
  ZEND_EXTENSION='$phpIniLine'
  FILE="$phpiniPath"

  sudo mkdir -p "${'$'}PATH_TO_XDEBUG_SO"
  
  if [[ -f "${'$'}PATH_TO_XDEBUG_SO/xdebug.so" ]]; then
      sudo rm "${'$'}PATH_TO_XDEBUG_SO/xdebug.so"
  fi
  
  sudo cp $dir/modules/xdebug.so "${'$'}PATH_TO_XDEBUG_SO"
  if [[ ! -f "${'$'}{FILE}" ]]; then
    sudo touch "${'$'}{FILE}"
  fi
  LAST_LINE=${'$'}(tail -n 1 "${'$'}{FILE}")
  if [[ "${'$'}LAST_LINE" != "${'$'}{ZEND_EXTENSION}" ]]; then
    echo "${'$'}{ZEND_EXTENSION}" | sudo tee -a "${'$'}{FILE}"
  fi
""".trimIndent()
}
