/*
 * Values reported by PhpContextFeatureProvider as the categorical "scope" feature.
 */
package com.jetbrains.php.completion.ml

enum class PhpElementScope {
  FILE, NAMESPACE, CLASS, STATIC_METHOD, METHOD,
  FUNCTION, CODE_FRAGMENT, OTHER
}
