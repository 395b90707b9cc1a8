// Stand-in for the platform's language-split helper: reads which content modules and plug-in dependencies a loaded
// plug-in's descriptor declares (<content><module name=".."/></content>, <depends>..</depends>).
package com.jetbrains.rd.platform.codeWithMe.lang

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import javax.xml.parsers.DocumentBuilderFactory

class RdLanguageSplitHelper(val moduleType: ModuleType) {
  fun collectModulesInfo(descriptor: IdeaPluginDescriptor): ModulesInfo {
    val loaded = PluginManagerCore.getLoadedPlugins().firstOrNull { it.pluginId == descriptor.pluginId.idString }
      ?: return ModulesInfo(emptyList(), emptyList())
    val root = loaded.url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val modules = root.getElementsByTagName("module").let { nodes ->
      (0 until nodes.length).mapNotNull { (nodes.item(it) as org.w3c.dom.Element).getAttribute("name").ifEmpty { null } }
    }
    val dependencies = root.getElementsByTagName("depends").let { nodes -> (0 until nodes.length).map { nodes.item(it).textContent.trim() } }
    return ModulesInfo(modules, dependencies)
  }

  companion object {
    /** The side a module runs on: the frontend (client) or the backend. */
    enum class ModuleType { FE, BE }

    data class ModulesInfo(val modules: List<String>, val dependencies: List<String>)
  }
}
