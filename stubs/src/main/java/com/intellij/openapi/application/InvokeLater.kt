// Stand-in for the platform's invokeLater helper: runs the code later on the UI thread (see Application.invokeLater).
package com.intellij.openapi.application

fun invokeLater(runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater { runnable() }
}
