/*
 * Exposes localized plugin messages: message looks up a key in the messages.SymfonyBundle resource
 * bundle and formats it with the given parameters.
 */
package com.intellij.symfony

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object SymfonyBundle {

    private const val BUNDLE = "messages.SymfonyBundle"

    private val instance = DynamicBundle(SymfonyBundle::class.java, BUNDLE)
    @Nls
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        instance.getMessage(key, *params)

}
