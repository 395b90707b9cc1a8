// Stand-in for the platform's workspace-model Default annotation: the property's getter gives its default value.
package com.intellij.platform.workspace.storage.annotations

@Target(AnnotationTarget.PROPERTY)
annotation class Default
