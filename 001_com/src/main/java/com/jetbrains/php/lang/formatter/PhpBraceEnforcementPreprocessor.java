/*
 * Adds missing braces around the bodies of PHP if, elseif, else, for, foreach, while and do-while
 * statements as a pre-format step, acting only on valid elements of PHP files. process hands the
 * node and range to a visitor that walks the PSI tree and inserts braces straight into the
 * document while the tree stays uncommitted. A running delta of inserted characters maps the
 * tree's original offsets onto the edited text. After the walk the document is committed once, and
 * the returned range is widened so the formatter also covers the new braces.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.While;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Similar to {@link PhpArrayStylePreprocessor}, this class uses document
 * modification and formatter delegation to get the sought results:
 * <ul>
 * <li>Enforces braces where required by code style settings.
 * <li>Leaves blocks in alternative syntax untouched.
 * </ul>
 * <p>
 * CAUTION: This requires that the PSI tree be correct (i.e. matching braces,
 * balanced quotes, reasonable nesting etc). If this is not the case, no brace
 * annotation can be done.
 */
public final class PhpBraceEnforcementPreprocessor implements PreFormatProcessor
{
	@NotNull
	public TextRange process(@NotNull ASTNode element, @NotNull TextRange range)
	{
		final PsiElement psiElement = element.getPsi();
		// Invalid elements and non-PHP files get their range back unchanged, so nothing is edited.
		if((psiElement.isValid()) && (psiElement.getContainingFile().getFileType() == PhpFileType.INSTANCE))
		{
			return new BraceEnforcementVisitor(element.getPsi(), range).processTree();
		}
		return range;
	}

	/**
	 * Holds per-call state (delta, document), so process builds a fresh visitor each time.
	 */
	private static class BraceEnforcementVisitor extends PsiRecursiveElementVisitor
	{
		@NotNull
		private final TextRange myRange;
		@NotNull
		private final PsiElement myElement;
		/**
		 * Stays null when the element is invalid or has no document; processTree then edits
		 * nothing and returns the range as given.
		 */
		@Nullable
		private Document myDocument;
		private CommonCodeStyleSettings mySettings;

		/**
		 * The delta caused by added braces, used for adjusting the offsets passed into the
		 * code formatter.
		 */
		private int myDelta;
		private Project myProject;

		BraceEnforcementVisitor(@NotNull PsiElement element, @NotNull TextRange range)
		{
			myRange = range;
			myElement = element;
			if(myElement.isValid())
			{
				myProject = myElement.getProject();
				final PsiFile file = myElement.getContainingFile();

				mySettings = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE);

				final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
				myDocument = documentManager.getDocument(file);
			}
		}

		public TextRange processTree()
		{
			// The read-only check is delegated to PhpArrayStylePreprocessor; when it fails,
			// myDelta stays 0 and the range is returned unchanged.
			if(myDocument != null && !PhpArrayStylePreprocessor.isReadOnly(myRange, myDocument, myProject))
			{
				myElement.accept(this);
				if(myDelta > 0)
				{
					final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
					// Committing makes the PSI tree match the edited text; it is skipped when no
					// brace was inserted.
					documentManager.commitDocument(myDocument);
				}
			}
			// grown extends only the end offset: a range of 0 to 50 with two enclosed bodies
			// (delta 4) becomes 0 to 54.
			return myRange.grown(myDelta);
		}

		@Override
		public void visitElement(@NotNull PsiElement element)
		{
			// Element ranges are still the original PSI offsets here, because the document is not
			// committed during the walk.
			if(myRange.contains(element.getTextRange()))
			{
				// Since && binds tighter than ||, each statement type is paired only with its own
				// brace setting.
				if(((element instanceof If) || (element instanceof ElseIf) || (isElseWithoutIf(element))) && (shouldEnforceBraces(
						element, mySettings.IF_BRACE_FORCE)) || (((element instanceof For) || (element instanceof ForeachStatement)) && (shouldEnforceBraces(element, mySettings.FOR_BRACE_FORCE))) || ((element instanceof While) && (shouldEnforceBraces(
						element, mySettings.WHILE_BRACE_FORCE))) || ((element instanceof DoWhile) && (shouldEnforceBraces(element, mySettings.DOWHILE_BRACE_FORCE))))
				{
					final Statement blockCandidate = getBlockCandidate((Statement) element);
					if((blockCandidate != null) && (canBeEnclosedInBraces(blockCandidate)))
					{
						encloseInBraces(blockCandidate);
						// The body was already visited inside encloseInBraces, so only its
						// siblings are visited here, and returning skips super so no child is
						// visited twice.
						processChildrenWithout(element, blockCandidate);
						return;
					}
				}
			}
			super.visitElement(element);
		}

		private void processChildrenWithout(@NotNull PsiElement element, @NotNull PsiElement except)
		{
			for(PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if(child != except)
				{
					child.accept(this);
				}
			}
		}

		private void encloseInBraces(@NotNull Statement blockToEnclose)
		{
			assert myDocument != null;

			final TextRange range = getTextRangeToEnclose(blockToEnclose);

			// Example: a body at 10 to 20 with delta 0 gets "{" at 10, and "}" at 21.
			final int startOffset = range.getStartOffset() + myDelta;
			myDocument.insertString(startOffset, "{");

			final int endOffset = range.getEndOffset() + myDelta;
			// The extra 1 accounts for the opening brace just inserted before this end offset.
			myDocument.insertString(endOffset + 1, "}");
			myDelta++;

			/*
			 * Nested blocks lie after the inserted opening brace but before the closing one,
			 * so only the opening brace counts while visiting them; the closing one is added
			 * to the delta afterwards.
			 */
			blockToEnclose.accept(this);

			myDelta++;
		}

		private static TextRange getTextRangeToEnclose(@NotNull Statement blockToEnclose)
		{
			/*
			 * In the case of global blocks like
			 *
			 * global $a,
			 *        $b;
			 *
			 * move the leading "global" into the braces, so that the conversion results in
			 *
			 * {global $a,
			 *        $b;}
			 */
			if(blockToEnclose instanceof Global)
			{
				// At most one whitespace element is skipped before looking for the global keyword.
				PsiElement prev = blockToEnclose.getPrevSibling();
				if(prev instanceof PsiWhiteSpace)
				{
					prev = prev.getPrevSibling();
				}

				if((prev != null) && (prev.getNode().getElementType() == PhpTokenTypes.kwGLOBAL))
				{
					return new TextRange(prev.getTextRange().getStartOffset(), blockToEnclose.getTextRange().getEndOffset());
				}
			}

			return blockToEnclose.getTextRange();
		}

		private static boolean canBeEnclosedInBraces(@NotNull Statement statement)
		{
			// A statement can be wrapped only if it ends in a semicolon or a group statement,
			// directly or through its last nested statement. An unterminated statement yields
			// false.
			final PsiElement last = statement.getLastChild();

			if(last != null)
			{
				if((PhpPsiUtil.isOfType(last, PhpTokenTypes.opSEMICOLON)) || (last instanceof GroupStatement))
				{
					return true;
				}
				if(last instanceof Statement)
				{
					return canBeEnclosedInBraces((Statement) last);
				}
			}
			return false;
		}

		private static boolean shouldEnforceBraces(@NotNull PsiElement element, int option)
		{
			// For the multiline option the whole element is checked, condition included, not only
			// the body.
			return (option == CommonCodeStyleSettings.FORCE_BRACES_ALWAYS) || ((option == CommonCodeStyleSettings.FORCE_BRACES_IF_MULTILINE) && (element.textContains('\n')));
		}

		private boolean isElseWithoutIf(@NotNull PsiElement element)
		{
			if(element instanceof Else)
			{
				final PsiElement lastChild = element.getLastChild();
				// With special else-if treatment, an else holding an if is left alone and the
				// inner if is handled on its own. Without it, the inner if is wrapped as the else
				// body.
				return (!(lastChild instanceof If)) || (!mySettings.SPECIAL_ELSE_IF_TREATMENT);
			}
			return false;
		}

		@Nullable
		private static Statement getBlockCandidate(@NotNull Statement parent)
		{
			// Searches for the body from the end, skipping Else and ElseIf branches.
			PsiElement body = parent.getLastChild();
			// Non-statement children such as tokens and whitespace are skipped too, so the first
			// statement found from the end is the body.
			while((body != null) && ((!(body instanceof Statement)) || (body instanceof Else) || (body instanceof ElseIf)))
			{
				body = body.getPrevSibling();
			}

			// Bodies already in braces or in alternative syntax are left untouched, as is a
			// statement with no body found.
			if((body == null) || ((isBraced((Statement) body)) || (isAltSyntax((Statement) body))))
			{
				return null;
			}
			return (Statement) body;
		}

		private static boolean isBraced(@NotNull Statement body)
		{
			final PsiElement firstChild = body.getFirstChild();
			if(firstChild != null)
			{
				return PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.chLBRACE);
			}
			// A body with no children counts as braced, so it is never wrapped.
			return true;
		}

		private static boolean isAltSyntax(@NotNull Statement body)
		{
			if(body instanceof GroupStatement)
			{
				// A colon among the previous siblings marks alternative syntax such as "if ($a):
				// ... endif;".
				final PsiElement colon = PhpPsiUtil.findPrevSiblingOfAnyType(body, PhpTokenTypes.opCOLON);
				if(colon != null)
				{
					return true;
				}
			}
			return false;
		}
	}
}
