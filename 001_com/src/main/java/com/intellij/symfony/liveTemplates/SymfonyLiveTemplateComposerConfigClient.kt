package com.intellij.symfony.liveTemplates

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.configData.ComposerConfigClient
import com.jetbrains.php.config.PhpLanguageLevel

class SymfonyLiveTemplateComposerConfigClient : ComposerConfigClient<Boolean> {
    override fun getPath() = listOf("require", "require-dev")

    /**
     * True when any require or require-dev package whose name starts with "symfony" has a string
     * version above 5.1.11.
     */
    override fun parse(project: Project, elements: Map<String, JsonElement>, config: VirtualFile): Boolean =
        elements.values.any {
            it is JsonObject && it.entrySet().any { (name, value) ->
                name.startsWith("symfony")
                        && value.isJsonPrimitive
                        && isVersionGreaterThan(value.asString, "5.1.11")
            }
        }

    override fun consume(isSymfonyInstalled: Boolean, project: Project) {
        // The templates are shown only when the project also targets PHP 8.0 or later, because PHP
        // attribute syntax needs that level.
        changeSymfonyLiveTemplatesVisibility(isSymfonyInstalled && PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800))
    }
}
