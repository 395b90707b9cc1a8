// Stand-in for the platform's copy and paste in an editor, as a host command: `paste <file> <offset> <text>` pastes the
// text at the offset; `paste <file> <offset> <from-file> <start> <end>` first copies that range of the other file, as
// the platform does: the registered copy-paste processors (`copyPastePreProcessor`) are asked in turn for the text to
// put on the clipboard (the first that changes it wins, the raw text is kept beside it). On paste each processor in turn
// may change the text; it is then inserted at the offset. The registered copy-paste post-processors
// (`copyPastePostProcessor`) collect their data from the copied range, which goes on the clipboard beside the text under
// each one's flavor; after the paste each finds its data there again and processes it over the pasted range (e.g.
// imports what the copied code referred to). The paste is one command, as in the editor. It writes the file and prints
// where the caret ends.
package com.intellij.idea

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.RawText
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

class PasteStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull()
    if (offset == null || args.size != 2 && args.size != 4) throw IllegalArgumentException("Usage: paste <file> <offset> <text> | <from-file> <start> <end>")
    var text = args[1]
    var rawText: RawText? = null
    var content: Transferable? = null
    if (args.size == 4) {
      val path = File(args[1]).absoluteFile.normalize().path
      val from = LocalFileSystem.getInstance().findFileByPath(path)?.let { PsiManager.getInstance(project).findFile(it) }
        ?: throw IllegalArgumentException("No such source file: $path")
      val start = args[2].toInt()
      val end = args[3].toInt()
      val copied = from.text.substring(start, end)
      val escaped = PROCESSORS.extensionList.firstNotNullOfOrNull { it.preprocessOnCopy(from, intArrayOf(start), intArrayOf(end), copied) }
      text = escaped ?: copied
      if (escaped != null) rawText = RawText(copied)
      val fromEditor = editor(project, from, start)
      content = Clipboard(POST_PROCESSORS.extensionList.flatMap { it.collectTransferableData(from, fromEditor, intArrayOf(start), intArrayOf(end)) })
    }
    val editor = editor(project, file, offset)
    CommandProcessor.getInstance().executeCommand(project, {
      for (processor in PROCESSORS.extensionList) text = processor.preprocessOnPaste(project, file, editor, text, rawText)
      // The text goes in as the processors left it; the platform's paste may also reformat or
      // indent it per the code insight settings.
      editor.document.insertString(offset, text)
      editor.caretModel.moveToOffset(offset + text.length)
      PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      if (content != null) {
        val bounds = editor.document.createRangeMarker(offset, offset + text.length)
        for (processor in POST_PROCESSORS.extensionList) {
          val values = processor.extractTransferableData(content)
          if (values.isNotEmpty()) processor.processTransferableData(project, editor, bounds, offset, Ref(false), values)
        }
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      }
    }, "Paste", null)
    save(project, file)
    val caret = editor.caretModel.offset
    val line = editor.document.getLineNumber(caret)
    println("caret at ${line + 1}:${caret - editor.document.getLineStartOffset(line) + 1}")
  }

  /** The clipboard's content beside the text: the post-processors' data, each under its flavor. */
  private class Clipboard(private val data: List<TextBlockTransferableData>) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = data.map { it.flavor }.toTypedArray()

    override fun isDataFlavorSupported(flavor: DataFlavor) = data.any { it.flavor == flavor }

    override fun getTransferData(flavor: DataFlavor): Any = data.firstOrNull { it.flavor == flavor } ?: throw UnsupportedFlavorException(flavor)
  }

  companion object {
    private val POST_PROCESSORS = ExtensionPointName.create<CopyPastePostProcessor<TextBlockTransferableData>>("com.intellij.copyPastePostProcessor")
    private val PROCESSORS = ExtensionPointName.create<CopyPastePreProcessor>("com.intellij.copyPastePreProcessor")
  }
}
