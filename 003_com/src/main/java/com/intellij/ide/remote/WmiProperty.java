package com.intellij.ide.remote;

/** The WMI properties {@link MachineIdProvider} queries; their names are hidden with its strings. */
enum WmiProperty {
}
