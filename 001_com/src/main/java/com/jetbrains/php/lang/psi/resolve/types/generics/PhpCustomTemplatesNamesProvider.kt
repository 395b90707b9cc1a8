package com.jetbrains.php.lang.psi.resolve.types.generics

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

import org.jetbrains.annotations.ApiStatus

/**
 * This EP can be used to provide custom names for generic templates.
 */
@ApiStatus.Experimental
interface PhpCustomTemplatesNamesProvider {

  /**
   * @return a list of template names in the order in which they should be used
   */
  fun getCustomTemplatesNames(owner: PsiElement): List<String>

  /**
   * The id string must match the extension point name registered for this interface, or providers
   * are not found.
   */
  companion object {
    val EP_NAME: ExtensionPointName<PhpCustomTemplatesNamesProvider> =
      ExtensionPointName.create("com.jetbrains.php.customTemplatesNamesProvider")
  }
}
