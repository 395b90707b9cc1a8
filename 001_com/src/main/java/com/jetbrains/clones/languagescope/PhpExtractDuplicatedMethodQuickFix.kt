/*
 * Builds a PHP quick fix that extracts a cloned block into a new method and replaces each of its
 * duplicates with a call to that method. createFix turns the main fragment and every duplicate
 * text range into PHP block fragments, matches each duplicate against the main one, and gives up
 * (null) unless every duplicate survives. applyFix later runs a handler subclass with those
 * precomputed matches. The handler forces duplicate processing on and replaces exactly those
 * matches inside one write command.
 */
package com.jetbrains.clones.languagescope

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiEditorUtil
import com.intellij.refactoring.extractMethod.SimpleMatch
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.clones.structures.TextFragment
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodCodeFragment
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodDialogOptionsLogger
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodSettings

/**
 * Holds the already validated main block and the matches computed when the fix was created; they
 * are not recomputed when the fix is applied.
 */
class PhpExtractDuplicatedMethodQuickFix private constructor(
  private val mainFragment: PhpExtractMethodBlockCodeFragment,
  private val duplicateMatches: List<SimpleMatch>
) : LocalQuickFix {

  companion object {
    val NAME: String = PhpBundle.message("refactoring.extract.method.from.duplicate.code")

    /**
     * All-or-nothing: a single duplicate that fails conversion or matching makes the whole fix
     * unavailable. For example, with three duplicates and one unmatched, the sizes 3 and 2 differ
     * and null is returned.
     */
    fun createFix(project: Project, textClone: TextClone): PhpExtractDuplicatedMethodQuickFix? {
      if (!FileTypeRegistry.getInstance().isFileOfType(textClone.main.file, PhpFileType.INSTANCE)) return null

      val mainFragment = textClone.main.toPhpExtractMethodCodeFragment(project) ?: return null
      val duplicateFragments = textClone.duplicates.mapNotNull { it.toPhpExtractMethodCodeFragment(project) }
      if (duplicateFragments.size != textClone.duplicates.size) return null
      // Since getDuplicateMatches drops rejected pairs, comparing sizes here detects any
      // rejection.
      val duplicateMatches = mainFragment.getDuplicateMatches(duplicateFragments)
      if (duplicateMatches.size != duplicateFragments.size) return null
      return PhpExtractDuplicatedMethodQuickFix(mainFragment, duplicateMatches)
    }

    private fun PhpExtractMethodBlockCodeFragment.getDuplicateMatches(
      duplicateFragments: List<PhpExtractMethodBlockCodeFragment>
    ): List<SimpleMatch> {
      val duplicatesFinder = PhpExtractMethodHandler.createDuplicatesFinder(this)
      // Pairs each match with its fragment so later filters can compare the match with the
      // fragment it came from.
      return duplicateFragments
        .map { duplicatesFinder.match(it) to it } // Map to pair of match & fragment for later validation
        // keep only duplicates that the finder matches up to the fragment's end
        .filter { (match, fragment) -> match != null && match.endElement == fragment.endElement }
        // filter out those duplicates that are not in the same class
        .filter { (duplicateMatch, _) -> duplicateMatch!!.isFromSameClass(this) }
        // filter out those duplicates that modify more than 1 variables
        .filter { (_, duplicateFragment) -> PhpExtractMethodHandler.getOutputVariables(duplicateFragment).size <= 1 }
        .mapNotNull { (match, _) -> match }
    }

    /**
     * When neither element is inside a class, both lookups give null and compare equal, so
     * top-level code can match top-level code.
     */
    private fun SimpleMatch.isFromSameClass(mainFragment: PhpExtractMethodBlockCodeFragment): Boolean {
      val duplicateClass = PhpPsiUtil.getParentOfClass(startElement, PhpClass::class.java)
      val mainFragmentClass = PhpPsiUtil.getParentOfClass(mainFragment.startElement, PhpClass::class.java)
      return duplicateClass == mainFragmentClass
    }

    /**
     * Maps the text range to PSI leaves at its first character and at endOffset - 1, treating
     * endOffset as exclusive. A block is kept only if validateBlockFragment reports no problem
     * (returns null).
     */
    private fun TextFragment.toPhpExtractMethodCodeFragment(project: Project): PhpExtractMethodBlockCodeFragment? {
      val file = PsiManager.getInstance(project).findFile(file) ?: return null
      val startElement = file.findElementAt(range.startOffset)
      val endElement = file.findElementAt(range.endOffset - 1)

      return PhpExtractMethodHandler.tryToDetectBlockRangeElements(file, startElement, endElement)
        ?.takeIf { PhpExtractMethodHandler.validateBlockFragment(it) == null }
    }
  }

  override fun getFamilyName(): String = NAME
  /**
   * The extraction may show a settings dialog, so it cannot start inside a write action;
   * processDuplicates opens its own write command.
   */
  override fun startInWriteAction() = false

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // Extraction proceeds only when checkReadOnlyStatus returns true for the element's file.
    if (CommonRefactoringUtil.checkReadOnlyStatus(descriptor.psiElement)) {
      val handler = PhpExtractMethodWithDuplicatesHandler(project, duplicateMatches)
      val editor = PsiEditorUtil.findEditor(descriptor.psiElement)!!
      handler.extractFromBlock(project, editor, mainFragment, false, false)
    }
  }

  /**
   * Extended version of [PhpExtractMethodHandler] that does not ask user for confirmation of replacing duplicate fragments
   */
  class PhpExtractMethodWithDuplicatesHandler(val project: Project, val duplicateMatches: List<SimpleMatch>) :
    PhpExtractMethodHandler(PhpExtractMethodDialogOptionsLogger.Context.DUPLICATE_FUNCTION_INSPECTION) {

    /**
     * Returns null when the base settings are null, which leaves nothing to extract. Otherwise the
     * base settings are wrapped by delegation so that only processDuplicates is overridden.
     */
    override fun getSettings(
      fragment: PhpExtractMethodCodeFragment,
      inputVariables: Set<PhpPsiElement>,
      outputVariables: Set<PhpPsiElement>
    ): PhpExtractMethodSettings? =
      if (ApplicationManager.getApplication().isUnitTestMode) {
        // In unit tests use batch-mode settings instead of the dialog
        getSettingsForBatchMode(project, setOf("dummy"), false, fragment, inputVariables, outputVariables)
      }
      else {
        // Obtain genuine settings for dialog mode
        super.getSettings(fragment, inputVariables, outputVariables)
          ?.let { object : PhpExtractMethodSettings by it {
            // always process duplicates, whatever was chosen for the "Extract duplicates" option
            override fun processDuplicates(): Boolean = true
          }
        }
      }

    /**
     * Ignores the duplicates the base handler would search for and uses only the matches filtered
     * in createFix.
     */
    override fun processDuplicates(
      functionDefinition: PsiElement,
      callElement: PsiElement,
      fragment: PhpExtractMethodCodeFragment,
      settings: PhpExtractMethodSettings,
      editor: Editor
    ) = WriteCommandAction.runWriteCommandAction(
      project,
      null,
      null,
      Runnable {
        // replace every pre-filtered duplicate match with a copy of the call
        duplicateMatches.forEach {
          // Each replacement gets its own copy, because one PSI element cannot be inserted at
          // several places in the tree.
          replaceElements(it, callElement.copy())
        }
      })
  }

}
