/*
 * Offers getter and setter methods as completion items when typing directly in a class body. An
 * item is offered only for an accessor that a field still lacks. The provider checks the position,
 * walks the class's fields, and asks PhpAccessorsGenerator for accessors not already present as
 * methods or covered by property hooks. Each item keeps the generator's method data. On insertion
 * it regenerates the accessors of the same type, replaces the typed text with their doc comments
 * and code, commits the document and reformats the inserted range.
 */
package com.jetbrains.php.completion.accessors;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;

import org.jetbrains.annotations.NotNull;

public class PhpAccessorsCompletionProvider extends CompletionProvider<CompletionParameters> {
  private static final Logger LOG = Logger.getInstance(PhpAccessorsCompletionProvider.class);

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition().getOriginalElement();
    PsiElement parent = position.getParent();
    if (PhpAccessorsCompletionProvider.isValidPosition(position)) {
      // The cast holds because isValidPosition returns true only when the parent is a PhpClass
      // that is not an interface.
      PhpClass currClass = (PhpClass)parent;
      // isApplicableToField drops constants and private fields declared in other classes.
      for (final Field f : currClass.getFields()) {
        if (isApplicableToField(currClass, f)) {

          PhpAccessorsGenerator generator = new PhpAccessorsGenerator(currClass, f);
          // A getter is offered only when the generator finds no existing getter and the field has
          // no get hook. One check may produce several items.
          if (generator.findGetters().length == 0 && !ContainerUtil.exists(f.getPropertyHooksList(), PhpPropertyHook.IS_GET_HOOK)) {
            for (PhpAccessorMethodData getter : generator.createGetters(true)) {
              result.addElement(new AccessorLookupElement(getter));
            }
          }

          // Setters follow the same rule using the set hook. The two checks are independent, so a
          // field may get setter items but no getter items.
          if (generator.findSetters().length == 0 && !ContainerUtil.exists(f.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK)) {
            for (PhpAccessorMethodData setter : generator.createSetters(false, true)) {
              result.addElement(new AccessorLookupElement(setter));
            }
          }
        }
      }
    }
  }

  /**
   * Accepts only bodies of non-interface classes. The nearest preceding sibling, skipping
   * whitespace and error elements, must exist and be neither a keyword token nor a modifier list,
   * so typing right after an access modifier yields no items.
   */
  public static boolean isValidPosition(@NotNull PsiElement position) {
    PsiElement parent = position.getParent();
    if (parent instanceof PhpClass && !((PhpClass)parent).isInterface()) {
      PsiElement prevPeer = PhpPsiUtil.getPrevSibling(position, e -> e instanceof PsiWhiteSpace || e instanceof PsiErrorElement);
      // A missing preceding sibling also rejects the position.
      return prevPeer != null &&
             !PhpTokenTypes.tsKEYWORDS.contains(prevPeer.getNode().getElementType()) &&
             !(prevPeer instanceof PhpModifierList);
    }
    return false;
  }

  /**
   * A non-constant field qualifies when declared in this class. A field from another class
   * qualifies only if it is protected or public, so a private one from another class never does.
   */
  private static boolean isApplicableToField(@NotNull PhpClass currClass, @NotNull final Field f) {
    if (!f.isConstant()) {
      PhpClass fieldClass = f.getContainingClass();
      if (fieldClass == currClass || f.getModifier().isProtected() || f.getModifier().isPublic()) {
        return true;
      }
    }
    return false;
  }

  public static final class AccessorLookupElement extends LookupElement {
    /**
     * Package-private and mutable; holds the data this item was created from.
     */
    PhpAccessorMethodData myData;

    private AccessorLookupElement(@NotNull PhpAccessorMethodData data) {
      this.myData = data;
    }

    @Override
    public @NotNull String getLookupString() {
      return myData.getCompletionLookupString();
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
      insertMethod(context, getTextToInsert());
    }

    /**
     * The order matters: replace the text, commit so the PSI matches the document, then reformat.
     * Reformatting before the commit would work on stale PSI.
     */
    public static void insertMethod(@NotNull InsertionContext context, @NotNull String methodText) {
      Editor editor = context.getEditor();
      int start = context.getStartOffset();
      final int tailOffset = context.getTailOffset();
      // The end comes from the new text length, not the old tail offset. For example, start 100
      // with 60 characters inserted gives a reformat range of 100 to 160.
      int end = start + methodText.length();

      editor.getDocument().replaceString(start, tailOffset, methodText);
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());

      PsiFile psiFile = PsiDocumentManager.getInstance(context.getProject()).getPsiFile(editor.getDocument());
      if (psiFile != null) {
        final CodeStyleManager csm = CodeStyleManager.getInstance(context.getProject());
        csm.reformatText(psiFile, start, end);
      }
      else {
        // Without a PSI file the text stays inserted but unformatted.
        LOG.warn("Formatting failed, no PsiFile");
      }
    }

    /**
     * Builds the text from a fresh generator, keeping only accessors whose type matches this
     * item's. Each is preceded by its doc comment when one exists.
     */
    private @NotNull String getTextToInsert() {
      StringBuilder sb = new StringBuilder();
      PhpAccessorsGenerator generator = new PhpAccessorsGenerator(myData.getTargetClass(), myData.getClassField());
      for (PhpAccessorMethodData data : generator.createAccessors(false, false)) {
        if (data.getAccessorType() != myData.getAccessorType()) {
          continue;
        }
        PhpDocComment docComment = data.getDocComment();
        if (docComment != null) {
          sb.append(docComment.getText());
        }
        sb.append(data.getMethod().getText());
      }

      return sb.toString();
    }

    @Override
    public void renderElement(@NotNull LookupElementPresentation presentation) {
      super.renderElement(presentation);
      presentation.setIcon(PhpIcons.METHOD);
      // The greyed tail hints that a whole method body will be inserted.
      presentation.setTailText("{...}", true);
    }
  }

}
