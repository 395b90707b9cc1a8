// Stand-in for the platform's ValidationStates: the outcome of checking what a user typed.
package com.jetbrains.ide.model.uiautomation

@Suppress("EnumEntryName")
enum class ValidationStates { validationPassed, validationWarning, validationError }
