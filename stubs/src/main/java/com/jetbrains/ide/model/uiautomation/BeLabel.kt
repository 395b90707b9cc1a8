// Stand-in for the platform's BeLabel: a plain text.
package com.jetbrains.ide.model.uiautomation

class BeLabel(val text: String) : BeControl()
