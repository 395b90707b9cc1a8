/*
 * Lets the built-in web server build browser URLs for files whose base language is PHP.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.psi.PsiFile
import com.jetbrains.php.lang.PhpLanguage
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider

internal class PhpWebBrowserUrlProvider : BuiltInWebBrowserUrlProvider() {
  override fun isFileOfMyLanguage(psiFile: PsiFile): Boolean = psiFile.viewProvider.baseLanguage == PhpLanguage.INSTANCE
}
