package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.documentation.phpdoc.PhpCustomDocTagValuesStubProvider
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiCreator
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStubImpl
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag

open class PhpDocTagStubFactory(private val elementType: IElementType): StubElementFactory<PhpDocTagStub, PhpDocTag> {
  override fun createStub(psi: PhpDocTag, parentStub: StubElement<out PsiElement?>?): PhpDocTagStub {
    // getCustomValueToSaveIntoStubs already falls back to an empty string when no provider
    // answers, so the nullable conversion never receives null from it.
    return PhpDocTagStubImpl(
      parentStub,
      elementType,
      StringRef.fromString(psi.name),
      StringRef.fromNullableString(getCustomValueToSaveIntoStubs(psi))
    )
  }

  override fun createPsi(stub: PhpDocTagStub): PhpDocTag {
    // The cast assumes PhpDocPsiCreator returns a PhpDocTag for every stub this factory made; any
    // other result throws ClassCastException.
    return PhpDocPsiCreator.createElement(stub) as PhpDocTag
  }

  override fun shouldCreateStub(node: ASTNode): Boolean {
    val tag = node.psi as PhpDocTag
    if ("@noinspection" == tag.name) {
      val parent = tag.parent as PhpDocComment
      if (PhpDocUtil.hasOnlyNoInspectionTag(parent)) {
        return false
      }
    }

    return true
  }

  companion object {
    // Every provider is asked; the first non-null value wins, empty string if none
    fun getCustomValueToSaveIntoStubs(tagElement: PhpDocTag): String =
      PhpCustomDocTagValuesStubProvider.EP_NAME.extensionList
        .map { it.getCustomValueToSaveIntoStubs(tagElement) }
        .firstOrNull { it != null }
      ?: ""
  }
}
