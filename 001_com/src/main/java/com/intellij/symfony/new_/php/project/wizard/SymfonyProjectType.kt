/*
 * Lists the project kinds; `toString` returns the display name shown to users.
 */
package com.intellij.symfony.new_.php.project.wizard

enum class SymfonyProjectType(val presentableName: String) {
  WEB("Web"),
  CONSOLE("Console"),
  DEMO("Demo"),
  ;

  override fun toString() = presentableName
}
