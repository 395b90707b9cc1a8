// Stand-in for the platform's service accessors: the registered service of a container, by its class.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/**
 * This calls getService at once without suspending, unlike the platform's serviceAsync.
 */
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)

/** The error for a service that the container does not hold. */
fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Nothing =
  throw IllegalStateException("Cannot find service ${serviceClass.name} in $componentManager")
