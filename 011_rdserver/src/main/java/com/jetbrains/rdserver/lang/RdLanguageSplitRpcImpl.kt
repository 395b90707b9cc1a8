/*
 * Answers language-split RPC queries from the plugins that PluginManagerCore reports: one call
 * lists their IDs, and the other finds one plugin by exact ID and collects its backend (BE) module
 * info.
 */
package com.jetbrains.rdserver.lang

import com.intellij.ide.plugins.PluginManagerCore
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModuleType
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModulesInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitRpc

class RdLanguageSplitRpcImpl : RdLanguageSplitRpc {
  override suspend fun getPluginIdList(): List<String> =
    PluginManagerCore.getPlugins().map { d -> d.pluginId.idString }

  override suspend fun getModulesInfo(backendPluginId: String): ModulesInfo {
    // An unmatched ID returns two empty lists instead of throwing.
    val descriptor = PluginManagerCore.getPlugins().find { d -> d.pluginId.idString == backendPluginId }
                     ?: return ModulesInfo(emptyList(), emptyList())
    return RdLanguageSplitHelper(ModuleType.BE).collectModulesInfo(descriptor)
  }
}
