/*
 * Quick fix that renames an assert method call and keeps only its leading arguments. applyFix
 * finds the method name token and the argument list that follows it. It then reorders named
 * arguments, strips their names, renames the method, and rebuilds the argument text from the array
 * returned by createNewParameters. Subclasses can change how the name token is found and which
 * arguments survive. The rebuilt text copies the original separators between arguments, so spacing
 * and line breaks are preserved.
 */
package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.classes.PhpNamedArgumentsWithChangedOrderInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitReplaceAssertMethodReferenceQuickFix extends PsiUpdateModCommandQuickFix {
  private final String myNewMethodName;
  /**
   * Number of leading arguments to keep; createNewParameters returns null when the call has fewer
   * than this.
   */
  private final int myParametersNumberToReplace;

  public PhpUnitReplaceAssertMethodReferenceQuickFix(final @NotNull String newMethodName, final int parametersNumberToReplace) {
    myNewMethodName = newMethodName;
    myParametersNumberToReplace = parametersNumberToReplace;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", myNewMethodName);
  }

  @Override
  protected void applyFix(final @NotNull Project project, final @NotNull PsiElement element, final @NotNull ModPsiUpdater updater) {
    final PsiElement methodIdentifier = getMethodIdentifierFromProblemDescriptor(element);
    if (methodIdentifier == null) {
      return;
    }

    final ParameterList parameterList = (ParameterList)PhpPsiUtil.getNextSiblingByCondition(methodIdentifier,
                                                                                            ParameterList.INSTANCEOF);
    if (parameterList == null) {
      return;
    }
    // Sorting named arguments into positional order and then deleting their name and colon tokens
    // turns them into plain positional arguments, so truncating by index keeps the intended
    // values.
    PhpNamedArgumentsWithChangedOrderInspection.sortNamedArguments(project, parameterList);
    dropNameIdentifiers(parameterList);
    methodIdentifier.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, myNewMethodName));

    final String newParametersListText = getNewParameterListText(parameterList);
    if (newParametersListText != null) {
      parameterList.replace(PhpPsiElementFactory.createArgumentList(project, newParametersListText));
    }
  }

  /**
   * Collects every identifier and colon token directly under the list first and deletes them
   * afterwards, so the sibling walk is not cut short; for example, message: $m becomes $m.
   */
  public static void dropNameIdentifiers(ParameterList parameterList) {
    PsiElement child = parameterList.getFirstChild();
    Collection<PsiElement> elementsToDelete = new ArrayList<>();
    while (child != null) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER, PhpTokenTypes.opCOLON)) {
        elementsToDelete.add(child);
      }
      child = child.getNextSibling();
    }
    elementsToDelete.forEach(PsiElement::delete);
  }

  /**
   * Base rule: the fix must start on the name token itself; for any other element this returns
   * null and applyFix does nothing.
   */
  protected @Nullable PsiElement getMethodIdentifierFromProblemDescriptor(final @NotNull PsiElement startElement) {
    if (!PhpPsiUtil.isOfType(startElement, PhpTokenTypes.IDENTIFIER)) {
      return null;
    }
    return startElement;
  }

  private @Nullable String getNewParameterListText(final @NotNull ParameterList parameterList) {
    final PsiElement[] parameterArray = parameterList.getParameters();
    final PsiElement[] newParameterArray = createNewParameters(parameterArray);
    if (newParameterArray == null) {
      return null;
    }
    // An empty array yields an empty argument list, while null tells applyFix to leave the
    // arguments unchanged.
    if (newParameterArray.length == 0) {
      return "";
    }

    final String fileContent = parameterList.getContainingFile().getText();
    final StringBuilder formattedParameterListString = new StringBuilder();
    formattedParameterListString.append(newParameterArray[0].getText());
    for (int i = 1; i < newParameterArray.length; ++i) {
      final PsiElement currentParameter = newParameterArray[i];
      // Index i refers to the original arguments, so the separator placed before the i-th kept
      // element is the text found between original arguments i-1 and i.
      final String textBeforeCurrentParameter = fileContent.substring(parameterArray[i - 1].getTextRange().getEndOffset(),
                                                                      parameterArray[i].getTextRange().getStartOffset());

      formattedParameterListString.append(textBeforeCurrentParameter);
      formattedParameterListString.append(currentParameter.getText());
    }
    return formattedParameterListString.toString();
  }

  protected PsiElement @Nullable [] createNewParameters(final PsiElement @NotNull [] parameters) {
    // Example: keeping 2 of ($a, $b, $c) gives ($a, $b); asking for 3 when the call has only two
    // arguments returns null.
    if (myParametersNumberToReplace <= parameters.length) {
      return Arrays.copyOf(parameters, myParametersNumberToReplace);
    }
    return null;
  }
}
