/*
 * Builds a settings page bound to the shared PHP editor options, with checkboxes for class
 * namespace separators and for always-on PHP and Blade highlighting.
 */
package com.jetbrains.php

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.project.ProjectManager

class PhpEditorAppearanceConfigurable : BeanConfigurable<PhpEditorOptions>(PhpEditorOptions.getInstance()) {
  init {
    checkBox(PhpBundle.message("checkbox.show.class.namespace.separators"),
             { instance.SHOW_CLASS_SEPARATORS }) {
      instance.SHOW_CLASS_SEPARATORS = it
      // The separator box restarts code analysis in every open project so highlighting is
      // recomputed; the other two boxes only write their fields.
      ProjectManager.getInstance().openProjects.forEach { p ->
        DaemonCodeAnalyzer.getInstance(p).restart()
      }
    }
    checkBox(PhpBundle.message("checkbox.always.enable.php.code.background.highlighting"),
             instance::ALWAYS_ENABLE_PHP_BACKGROUND_HIGHLIGHTING)
    checkBox(PhpBundle.message("checkbox.always.enable.blade.template.highlighting"),
             instance::ALWAYS_ENABLE_BLADE_TEMPLATE_HIGHLIGHTING)
  }
}
