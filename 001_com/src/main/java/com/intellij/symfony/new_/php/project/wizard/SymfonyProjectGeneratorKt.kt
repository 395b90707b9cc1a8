/*
 * Shared constants: the "latest" version sentinel, the Composer package names, the webapp addition
 * and the Composer command-line options.
 */
@file:JvmName("SymfonyProjectGeneratorKt")

package com.intellij.symfony.new_.php.project.wizard

internal const val LATEST = "latest"

internal const val SYMFONY_WEBAPP = "webapp"

internal const val SYMFONY_SKELETON = "symfony/skeleton"

internal const val SYMFONY_DEMO = "symfony/symfony-demo"

internal const val DEFAULT_OPTIONS = "--no-progress --no-interaction --ansi --remove-vcs"
