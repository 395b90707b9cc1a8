/*
 * Reads a project's composer require sections to decide whether the Symfony live templates should
 * be active, and switches the whole template group to match. parse reports whether any
 * symfony-prefixed package requires a version above 5.1.11. consume adds the PHP 8.0 check, and
 * changeSymfonyLiveTemplatesVisibility applies the result.
 */
package com.intellij.symfony.liveTemplates

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.codeInsight.template.impl.TemplateSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService
import com.jetbrains.php.composer.configData.ComposerConfigClient
import com.jetbrains.php.composer.statistics.ComposerPackageVersionParser
import com.jetbrains.php.config.PhpLanguageLevel

class SymfonyLiveTemplateComposerConfigClient : ComposerConfigClient<Boolean> {
    override fun getPath() = listOf("require", "require-dev")

    /**
     * Only primitive values are compared, and the test is strict, so a requirement of exactly
     * 5.1.11 yields false.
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
        changeSymfonyLiveTemplatesVisibility(isSymfonyInstalled && PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800))
    }
}

private const val SYMFONY_LIVE_TEMPLATE_GROUP = "Symfony"

private const val SYMFONY_PACKAGE_NAME = "symfony"

const val SYMFONY_MINIMUM_VERSION = "5.1.11"

fun changeSymfonyLiveTemplatesVisibility(canBeEnabled: Boolean) {
    val symfonyTemplatesGroup = TemplateSettings.getInstance()
                                    .templateGroups
                                    .firstOrNull { it.displayName == SYMFONY_LIVE_TEMPLATE_GROUP }
                                ?: return

    // If templates may be enabled and at least one is already active, the user's per-template
    // choices are left alone.
    if (canBeEnabled && symfonyTemplatesGroup.elements.any { !it.isDeactivated }) {
        //  Allow to future enabling if
        //  - Current is enabled and something is enabled as well
        return
    }

    // Otherwise all templates are set together: all are disabled when not allowed, and all are
    // re-enabled when allowed but none was active.
    symfonyTemplatesGroup.elements.forEach { it.isDeactivated = !canBeEnabled }
}

fun isSymfonyInstalled(project: Project, minimalVersion: String): Boolean {
    return ComposerInstalledPackagesService.getAllInstalledPackages(project).any {
        it.name().startsWith(SYMFONY_PACKAGE_NAME) && isVersionGreaterThan(it.version(), minimalVersion)
    }
}

/**
 * An unparsable candidate version gives false, while the minimum must parse or the !! throws.
 */
private fun isVersionGreaterThan(stringVersion: String, minimumVersion: String): Boolean {
    val version = ComposerPackageVersionParser.parseVersion(stringVersion) ?: return false
    val version2 = ComposerPackageVersionParser.parseVersion(minimumVersion)!!
    return version.isGreaterThan(version2)
}
