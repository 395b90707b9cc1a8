// Stand-in for the platform's parameter hints Option: a named switch of a hints provider, on or off (its default until set).
package com.intellij.codeInsight.hints

class Option(val id: String, val name: String, val defaultValue: Boolean) {
  private var value = defaultValue

  fun get(): Boolean = value

  fun set(newValue: Boolean) {
    value = newValue
  }
}
