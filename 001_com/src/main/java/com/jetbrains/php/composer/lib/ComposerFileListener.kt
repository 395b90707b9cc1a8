/*
 * Routes local file system events to the Composer library service owning each file's config. Edits
 * to a service's config file trigger its content handling, and created files may reset libraries.
 * Deleting a non-main config drops it from the config manager and the service factory, while other
 * deletions reset libraries. start and stop toggle registration with the local file system, and
 * disposing the parent disposable stops the listener.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.atomic.AtomicBoolean

class ComposerFileListener(private val project: Project, disposable: Disposable) : VirtualFileListener, Disposable {
    /**
     * True while registered; compareAndSet turns repeated start or stop calls into no-ops, so the
     * listener is added or removed once per transition.
     */
    private val isActive = AtomicBoolean(false)

    companion object {
        private val logger = Logger.getInstance(ComposerFileListener::class.java)
    }

    init {
        // Binds this listener to the given disposable, so disposing that parent calls dispose and
        // unregisters it.
        Disposer.register(disposable, this)
    }

    override fun contentsChanged(event: VirtualFileEvent) {
        val composerLibraryManager = ComposerLibraryServiceFactory.getInstance(project, event.file)

        if (composerLibraryManager.config == event.file) {
            composerLibraryManager.configContentChanged()
        }
    }

    override fun fileCreated(event: VirtualFileEvent) {
        ComposerLibraryServiceFactory.getInstance(project, event.file).resetLibsIfNeeded(event.file, false)
    }

    override fun fileDeleted(event: VirtualFileEvent) {
        val configManager = ComposerConfigManager.getInstance(project)
        val composerLibraryManager = ComposerLibraryServiceFactory.getInstance(project, event.file)

        // Only a config other than the main one whose path resolves to itself is removed; the main
        // config and ordinary files fall through to a library reset.
        if (event.file != configManager.getMainConfig() && event.file.path == configManager.getConfigPath(event.file.path)) {
            configManager.removeConfig(event.file.path)
            ComposerLibraryServiceFactory.remove(project, event.file.path)
        } else {
            composerLibraryManager.resetLibsIfNeeded(event.file, true)
        }
    }

    fun start() {
        if (isActive.compareAndSet(false, true)) {
            if (logger.isTraceEnabled) {
                logger.trace("start composer file listener for project ${project.name}")
            }

            LocalFileSystem.getInstance().addVirtualFileListener(this)
        }
    }

    fun stop() {
        if (isActive.compareAndSet(true, false)) {
            if (logger.isTraceEnabled) {
                logger.trace("stop composer file listener for project ${project.name}")
            }

            LocalFileSystem.getInstance().removeVirtualFileListener(this)
        }
    }

    override fun dispose() {
        if (logger.isTraceEnabled) {
            logger.trace("dispose composer file listener for project ${project.name}")
        }

        stop()
    }
}
