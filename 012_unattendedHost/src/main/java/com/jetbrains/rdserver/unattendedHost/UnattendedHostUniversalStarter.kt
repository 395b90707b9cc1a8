/*
 * Runs an unattended remote host by wrapping another application starter. Both premain and start
 * first run UnattendedStarterUtil setup. They then drop the first argument, strip remote-dev
 * arguments and choose a delegate starter from the name that is now first, falling back to
 * IdeStarter. The delegate receives the cleaned list. External command lines are cleaned the same
 * way and handed to CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.ServerPort
import com.jetbrains.rdserver.ports.ServerPorts
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
    private fun getCleanedArguments(args: List<String>): List<String> {
        // The first element is dropped before stripping, so the delegate's name becomes element 0
        // of the result.
        return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
    }

    private fun getDelegateStarter(args: List<String>): ApplicationStarter {
        // An empty list or a name that findStarter cannot resolve yields a new IdeStarter.
        val starter = args
            .getOrNull(0)
            ?.let { findStarter(it) }
            ?: IdeStarter()

        return starter
    }

    open val defaultPort: ServerPort = ServerPorts.DEFAULT

    override val isHeadless: Boolean = false

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        val cleaned = getCleanedArguments(args)
        getDelegateStarter(cleaned).premain(cleaned)
    }

    // Hook for subclasses, runs before control is handed to the delegate starter.
    open suspend fun beforeDelegatingInStart(args: List<String>) {
    }

    override suspend fun start(args: List<String>) {
        // Gets the arguments after the first one, before remote-dev arguments are stripped.
        UnattendedStarterUtil.start(defaultPort, args.drop(1))
        val cleaned = getCleanedArguments(args)
        beforeDelegatingInStart(cleaned)
        val delegateStarter = getDelegateStarter(cleaned)
        // A modern starter is awaited directly, while a legacy one runs main inside a context
        // chosen from its requiredModality.
        if (delegateStarter is ModernApplicationStarter) {
            delegateStarter.start(cleaned)
        } else {
            // Any value other than 2 or 3 runs on EDT with no modality element.
            val context = when (delegateStarter.requiredModality) {
                // EDT with any modality
                2 -> Dispatchers.EDT + ModalityState.any().asContextElement()
                // not bound to EDT
                3 -> EmptyCoroutineContext
                else -> Dispatchers.EDT
            }
            withContext(context) {
                delegateStarter.main(cleaned)
            }
        }
    }

    override fun canProcessExternalCommandLine(): Boolean {
        return true
    }

    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val cleaned = getCleanedArguments(args)
        val future = CommandLineProcessor.processExternalCommandLine(cleaned, currentDirectory)
        // Suspends until processing completes and returns its result.
        return future.future.await()
    }
}
