// Stand-in for the platform's ModernApplicationStarter: a launcher command whose work is a suspending start.
package com.intellij.openapi.application

abstract class ModernApplicationStarter : ApplicationStarter {
  final override val requiredModality: Int
    get() = ApplicationStarter.NOT_IN_EDT

  abstract suspend fun start(args: List<String>)

  final override fun main(args: List<String>) {
    throw UnsupportedOperationException("Use start(args)")
  }
}
