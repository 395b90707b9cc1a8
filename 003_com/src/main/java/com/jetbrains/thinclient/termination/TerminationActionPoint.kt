/*
 * Holds the extension point name under which TerminationCustomizer implementations are registered.
 */
package com.jetbrains.thinclient.termination

import com.intellij.openapi.extensions.ExtensionPointName

object TerminationActionPoint {
    val extensionPoint: ExtensionPointName<TerminationCustomizer> = ExtensionPointName.create("")
}
