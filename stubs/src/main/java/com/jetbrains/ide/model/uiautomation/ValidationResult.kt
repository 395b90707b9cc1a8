// Stand-in for the platform's ValidationResult: a text box's check outcome and its message.
package com.jetbrains.ide.model.uiautomation

data class ValidationResult(val state: ValidationStates, val message: String? = null)
