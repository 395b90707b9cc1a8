// Stand-in for the platform's property storage bindings: a boolean property kept under a key of the application's
// PropertiesComponent: it starts from the stored value, if any, and each change is stored.
package com.intellij.openapi.observable.util

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty

fun GraphProperty<Boolean>.bindBooleanStorage(propertyName: String): GraphProperty<Boolean> {
  val properties = PropertiesComponent.getInstance()
  properties.getValue(propertyName)?.let { set(it.toBoolean()) }
  afterChange { properties.setValue(propertyName, it.toString()) }
  return this
}
