// Stand-in for the JavaScript plug-in's module visitor: for each import declaration and dynamic import() of a module
// (a bare name, not a relative or absolute path, which names a file) it calls processImport with the module literal,
// and for each require('module') it calls processRequire, where isAvailable says the visitor applies.
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

public abstract class JSModuleVisitor extends PsiElementVisitor {
  /** The resolver of the visited file's imports (no caller asks it more here: a literal's references resolve it). */
  public static final class ImportResolver {
  }

  /** The builder of pointers to the visited file's modules (no caller asks it here). */
  public static final class ModulePointerBuilder {
  }

  private final ImportResolver myImportResolver = new ImportResolver();
  private final ModulePointerBuilder myPointerBuilder = new ModulePointerBuilder();

  protected boolean isAvailable(PsiElement element) {
    return true;
  }

  protected void processImport(PsiElement literalElement, String quotedLiteralValue, PsiReference[] references,
                               ImportResolver importResolver, ModulePointerBuilder pointerBuilder) {
  }

  protected void processRequire(JSCallExpression element, JSLiteralExpression argument, ImportResolver importResolver,
                                ModulePointerBuilder pointerBuilder) {
  }

  @Override
  public void visitElement(PsiElement element) {
    boolean call = element instanceof JSCallExpression;
    if (!call && (element.getNode() == null || element.getNode().getElementType() != JavascriptParserDefinition.IMPORT_DECLARATION)) return;
    JSLiteralExpression literal = PsiTreeUtil.getChildOfType(element, JSLiteralExpression.class);
    if (literal == null || literal.getTextLength() < 2 || literal.getText().charAt(1) == '.' || literal.getText().charAt(1) == '/') return;
    if (!isAvailable(element)) return;
    if (call && element.getFirstChild().getText().equals("require")) {
      processRequire((JSCallExpression)element, literal, myImportResolver, myPointerBuilder);
    }
    else {
      processImport(literal, literal.getText(), literal.getReferences(), myImportResolver, myPointerBuilder);
    }
  }
}
