/*
 * Turns stored test-failure records into editor text ranges that mark the failing line of a PHP
 * test. Results are cached per file and per test location URL as smart range pointers, so a
 * repeated lookup for the same record reuses a range that has followed later edits. The
 * constructor subscribes the instance to file editor events, and closing a file releases every
 * pointer cached for it. Subclasses supply the location URL and the records for a test element.
 */
package com.jetbrains.php.testFramework

import com.intellij.execution.TestStateStorage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiFileRange
import com.intellij.util.DocumentUtil
import com.intellij.util.containers.FactoryMap
import java.util.Date

abstract class PhpTestFrameworkFailedLineManager(project: Project) : FileEditorManagerListener {

  protected abstract fun getTestLocationUrl(testElement: PsiElement): String?

  protected abstract fun getRecordsForTest(testElement: PsiElement): List<TestStateStorage.Record>

  fun getFailedLines(psiElement: PsiElement): List<FailedLine> {
    return getTestLocationUrl(psiElement)?.let { url ->
      if (TestStateStorage.getInstance(psiElement.project).getState(url) == null) return@getFailedLines emptyList()

      val records = getRecordsForTest(psiElement)

      return@getFailedLines records.mapNotNull { record ->
        val project = psiElement.project
        val virtualFile = psiElement.containingFile.virtualFile
        // The cache creates an empty map the first time a file is looked up.
        val cachedMap = cache[virtualFile] ?: return@mapNotNull null
        // A fresh entry starts without a pointer and is put into the map only further down, once
        // the record's line is in range.
        val cachedValue =
          cachedMap[url] ?: CachedFailedTextRange(record.date, null, record.failedLine)
        val smartPointerManager = SmartPointerManager.getInstance(project)
        val document: Document = PsiDocumentManager.getInstance(project).getDocument(psiElement.containingFile) ?: return@mapNotNull null

        // An out-of-range line releases any pointer held for this URL, so the stale range is not
        // returned or kept alive.
        if (record.failedLine < 0 || record.failedLine >= document.lineCount) {
          cachedValue.rangePointer?.let { pointer ->
            smartPointerManager.removePointer(pointer)
            cachedValue.rangePointer = null
          }
          return@mapNotNull null
        }

        // Same date, same line and a live pointer reuse the pointer's range, which already
        // reflects edits. If the pointer's range is gone, nothing is returned.
        if (cachedValue.date == record.date && cachedValue.failedLine == record.failedLine && cachedValue.rangePointer != null) {
          val textRange = cachedValue.rangePointer?.range?.let { TextRange.create(it) } ?: return@mapNotNull null

          return@mapNotNull FailedLine(record.errorMessage, textRange)
        }
        if (!cachedMap.contains(url)) {
          cachedMap[url] = cachedValue
        }

        // The record's line number is treated as 1-based, while the document's lines are 0-based.
        val textLineRange = DocumentUtil.getLineTextRange(document, record.failedLine - 1)
        val text = document.getText(textLineRange)
        // A range is produced only when the whole line text equals the record's failed method
        // text.
        if (text == record.failedMethod) {
          val trimmedText = StringUtil.trimLeading(text)
          // Example: for the line "    foo();  " of length 12, the leading trim leaves 8
          // characters, so startOffset is 4. The trailing trim leaves 6, so endOffset is 12 - 4 -
          // 6 = 2, and the range excludes both margins.
          val startOffset = textLineRange.length - trimmedText.length
          val endTrimmedText = StringUtil.trimTrailing(trimmedText)
          val endOffset = textLineRange.length - startOffset - endTrimmedText.length
          val resultTextRange = TextRange(
            textLineRange.startOffset + startOffset,
            textLineRange.endOffset - endOffset,
          )
          // The previous pointer is released before it is replaced, so the pointer manager does
          // not keep tracking an orphaned range.
          cachedValue.rangePointer?.let {
            smartPointerManager.removePointer(it)
          }
          cachedValue.rangePointer = smartPointerManager.createSmartPsiFileRangePointer(psiElement.containingFile, resultTextRange)
          cachedValue.date = record.date
          return@mapNotNull FailedLine(record.errorMessage, resultTextRange)
        }
        null
      }
    } ?: emptyList()
  }

  /**
   * Maps each file, then each test location URL, to the range cached for it.
   */
  private val cache = FactoryMap.create<VirtualFile, MutableMap<String, CachedFailedTextRange>> { mutableMapOf() }

  init {
    val connection = project.messageBus.connect()
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
  }

  /**
   * Releases every smart pointer cached for the closed file, then forgets the file.
   */
  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    cache[file]?.let { cachedTextRanges ->
      val smartPointerManager = SmartPointerManager.getInstance(source.project)
      cachedTextRanges.values.forEach { cachedTextRange ->
        cachedTextRange.rangePointer?.let { pointer ->
          smartPointerManager.removePointer(pointer)
        }
      }
      cache.remove(file)
    }
  }

  data class FailedLine(@NlsSafe val error: String, val textRange: TextRange)

  /**
   * The date and line identify which record the pointer was built for. Only the date is refreshed
   * when a new pointer is created.
   */
  data class CachedFailedTextRange(var date: Date,
                                   var rangePointer: SmartPsiFileRange?,
                                   var failedLine: Int)

}
