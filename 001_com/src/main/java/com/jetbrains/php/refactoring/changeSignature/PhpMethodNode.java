/*
 * Represents one function in the change-signature caller tree, where expanding a node lists the
 * functions that call it so a signature change can be propagated upward. computeCallers searches
 * every usage of the wrapped function, maps each one to its enclosing function and skips those
 * already seen, and createNode wraps each caller in a child node that reuses this node's project
 * and cancel callback. Rendering draws the generated declaration, followed by a grey italic
 * location that names the class and the file.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodNode extends MemberNodeBase<Function> {
  protected PhpMethodNode(Function method, final Set<Function> called, final Project project, final Runnable cancelCallback) {
    super(method, called, project, cancelCallback);
  }

  @Override
  protected MemberNodeBase<Function> createNode(final Function caller, HashSet<Function> called) {
    // The called set is forwarded unchanged, so each child works with the functions already
    // recorded for its branch.
    return new PhpMethodNode(caller, called, myProject, myCancelCallback);
  }


  @Override
  protected List<Function> computeCallers() {
    final List<Function> result = new ArrayList<>();

    // Constructors keep parent:: calls as real callers and are searched with the constructor flag
    // passed to the usage searcher.
    final boolean isConstructor = myMethod instanceof Method && ((Method)myMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    // Collects every enclosing function of a usage; calls to the parent's same-named method are skipped unless this is a constructor
    final CommonProcessors.FindProcessor<PsiReference> findProcessor = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        PsiElement element = reference.getElement();
        Function function = PhpPsiUtil.getParentOfClass(element, true, Function.class);
        if (function != null && !isAlreadyAdded(function)) {
          if (isConstructor || !isReferenceFromChild(element, function)) {
            result.add(function);
          }
        }
        // FindProcessor stops only when accept returns true, so returning false lets the search
        // visit every usage.
        return false;
      }
    };
    PhpChangeSignatureUsageSearcher.processAllUsages(myMethod, isConstructor, findProcessor);
    return result;
  }

  /**
   * Returns true when element is a parent::name() call whose method name matches the enclosing
   * method, such as parent::save() inside save(); that call comes from an override rather than an
   * independent caller. Any other pairing, including null arguments, gives false.
   */
  public static boolean isReferenceFromChild(@Nullable PsiElement element, @Nullable Function function) {
    if (function instanceof Method && element instanceof MethodReference) {
      MethodReference methodReference = (MethodReference)element;
      PhpExpression classReference = methodReference.getClassReference();
      if (classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        return PhpLangUtil.equalsMethodNames(methodReference.getName(), function.getName());
      }
    }
    return false;
  }

  private boolean isAlreadyAdded(final Function caller) {
    // Skipping the node's own function and any function in the called set keeps recursive and
    // mutually recursive calls from producing endless tree branches.
    return myMethod.equals(caller) || myCalled.contains(caller);
  }


  @Override
  protected void customizeRendererText(ColoredTreeCellRenderer renderer) {
    doRenderMethod(renderer, myMethod, isEnabled(), PhpFunctionCodeGenerator.DECLARATION);
    String pathToMethod = getPathToMethod();
    // The location follows the declaration in grey italics so it reads as secondary text.
    renderer.append(pathToMethod, new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, Color.GRAY));
  }

  public static void doRenderMethod(ColoredTreeCellRenderer renderer,
                                    Function method, boolean isEnabled,
                                    PhpFunctionCodeGenerator codeGenerator) {
    doAppend(renderer, isEnabled, codeGenerator.generate(method));
  }

  public static void doAppend(ColoredTreeCellRenderer renderer, boolean isEnabled, @NlsSafe String text) {
    // Disabled nodes use the platform's excluded style, so they look greyed out next to enabled
    // ones.
    final SimpleTextAttributes mainTextAttrs =
      isEnabled
      ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, UIUtil.getTreeForeground())
      : SimpleTextAttributes.EXCLUDED_ATTRIBUTES;

    renderer.append(text, mainTextAttrs);
  }

  protected @NotNull @Nls String getPathToMethod() {
    return "  (" + getPathToMethod(myMethod) + ")";
  }

  /**
   * Builds text of the form FQN, a bundle message, then the file name: the class FQN has any
   * trailing backslash trimmed, a method with no class gives an empty name followed by a space,
   * and a plain function shows only the message and file name.
   */
  private static @Nls String getPathToMethod(final Function method) {
    HtmlBuilder builder = new HtmlBuilder();
    if (method instanceof Method) {
      PhpClass clazz = ((Method)method).getContainingClass();
      String fqn = clazz == null ? "" : clazz.getFQN();
      builder.append(StringUtil.trimEnd(fqn, "\\"));
      builder.append(" ");
    }
    builder.append(PhpBundle.message("in"))
      .append(" ");
    builder.append(method.getContainingFile().getName());
    return builder.toString();
  }
}
