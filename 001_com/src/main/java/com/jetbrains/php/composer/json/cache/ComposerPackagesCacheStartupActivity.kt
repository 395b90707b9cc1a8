/*
 * Reloads the Composer packages cache when a project opens, as a startup activity that opts out in
 * unit-test and headless runs.
 */
package com.jetbrains.php.composer.json.cache

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private class ComposerPackagesCacheStartupActivity : ProjectActivity {
    init {
        if (ApplicationManager.getApplication().isUnitTestMode || ApplicationManager.getApplication().isHeadlessEnvironment) {
            // Throwing here makes the platform skip this extension, so execute never runs in those
            // modes.
            throw ExtensionNotApplicableException.create()
        }
    }

    override suspend fun execute(project: Project) {
        ComposerPackagesCache.reload(project)
    }

}
