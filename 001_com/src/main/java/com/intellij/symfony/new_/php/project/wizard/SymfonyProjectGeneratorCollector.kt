/*
 * Hands the shared Symfony generator event group to the usage statistics counter collector.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

class SymfonyProjectGeneratorCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP
}
