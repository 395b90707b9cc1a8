/*
 * Holds the wizard's choices as observable properties, defaulting to the latest version, a web
 * project and no git repository.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.openapi.observable.properties.AtomicProperty

data class SymfonyProjectGeneratorSettings(
  val version: AtomicProperty<String> = AtomicProperty(LATEST),
  val projectType: AtomicProperty<SymfonyProjectType> = AtomicProperty(SymfonyProjectType.WEB),
  val createGit: AtomicProperty<Boolean> = AtomicProperty(false),
)
