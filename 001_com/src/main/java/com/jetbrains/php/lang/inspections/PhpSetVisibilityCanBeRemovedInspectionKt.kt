/*
 * Extension property telling whether a field or promoted parameter has an explicit public,
 * protected or private modifier. For properties, the answer comes from the declaring field list.
 * For parameters, it is true when any visibility token is not a set modifier. Other fields yield
 * false.
 */
package com.jetbrains.php.lang.inspections

import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl

internal val Field.modifierIsDefined: Boolean
  get() {
    val field = this
    if (field is FieldImpl) {
      val parentList = field.parentList
      val modifierList = parentList?.modifierList
      return modifierList?.let { it.hasPublic() || it.hasProtected() || it.hasPrivate() } ?: false
    }
    else if (field is Parameter) {
      return PhpPsiUtil.getChildrenOfType(field, PhpTokenTypes.tsVISIBILITY_MODIFIERS).any { !PhpModifierListImpl.isSetOperationModifier(it) }
    }
    return false
  }
