// Stand-in for the platform's Run action on a composer.json script: `composer <folder> <script> [arguments]` runs the script
// of the folder's composer.json as `run` runs a PHP script, through a run configuration of the registered Composer script
// type (stored form: the composer.json, the script's name and its arguments).
package com.intellij.idea

import org.jdom.Element
import java.io.File

class ComposerStarter : RunStarter() {
  override val typeId: String = "ComposerRunConfigurationType"

  override fun scriptFile(projectFolder: File, script: String): File = File(projectFolder, "composer.json").absoluteFile.normalize()

  override fun storedForm(file: File, script: String, arguments: List<String>): Element =
    Element("configuration").setAttribute("path", file.path).setAttribute("script", script)
      .setAttribute("parameters", arguments.joinToString(" "))
}
