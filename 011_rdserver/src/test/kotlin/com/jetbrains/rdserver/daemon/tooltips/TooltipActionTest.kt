/*
 * Runs the backend tooltip action twice with one recording intention. The first run uses an editor
 * over an unrelated document, and nothing runs. The second uses an editor over the document of a
 * proxied PSI file, and the intention runs on that file.
 */
package com.jetbrains.rdserver.daemon.tooltips

import com.intellij.codeInsight.intention.BaseIntentionAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.actions.TooltipActionId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class TooltipActionTest {
  @Test
  fun theTooltipsIntentionRunsInTheEditorsFileOnly(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val ran = mutableListOf<PsiFile>()
    // The intention is always available and records every file it is invoked on, so ran shows
    // exactly which calls reached it.
    val intention = object : BaseIntentionAction() {
      override fun getFamilyName() = "fix"
      override fun isAvailable(project: Project, editor: Editor?, file: PsiFile) = true
      override fun invoke(project: Project, editor: Editor?, file: PsiFile) { ran.add(file) }
    }
    // a file of the project whose document an editor shows
    lateinit var file: PsiFile
    // lateinit is needed because the proxy's handler answers getOriginalFile with the proxy
    // itself. hashCode and equals go by identity, and every other method returns null.
    file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { proxy, method, args ->
      when (method.name) {
        "getProject" -> project; "getOriginalFile" -> file; "getText" -> "text"
        "hashCode" -> System.identityHashCode(proxy); "equals" -> proxy === args[0]; else -> null
      }
    } as PsiFile
    // The document is taken from PsiDocumentManager for the proxied file, which ties this editor
    // to that file.
    val editor = EditorImpl(PsiDocumentManager.getInstance(project).getDocument(file), project)
    val event = AnActionEvent(project)

    // This editor shows a fresh DocumentImpl that belongs to no file of the project, so this call
    // must not invoke the intention.
    BackendTooltipIntentionAction(EditorImpl(DocumentImpl("other"), project), project, intention, TooltipActionId("Fix")).actionPerformed(event)
    BackendTooltipIntentionAction(editor, project, intention, TooltipActionId("Fix")).actionPerformed(event)
    assertEquals(listOf(file), ran)
  }
}
