/*
 * Highlights a class's methods that override or implement those of the types listed after its
 * extends, implements or trait-use keyword. The caller supplies the keyword, the class and the
 * listed references. All of the references are targets, with no choice offered. computeUsages
 * marks the keyword, then each of the class's own methods whose name is found in a listed class.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * On the extends, implements or trait-use keyword of a class: marks the keyword and the class's own methods that
 * override or implement a method of the listed classes, interfaces or traits (or of their supers).
 */
public final class PhpHighlightOverridingMethodsHandler extends PhpHighlightUsagesHandlerBase<ClassReference> {
  private final PsiElement myTarget;
  private final PhpClass myClass;
  private final List<ClassReference> myReferences;

  public PhpHighlightOverridingMethodsHandler(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement target,
                                              @NotNull PhpClass phpClass, @NotNull List<ClassReference> references) {
    super(editor, file);
    myTarget = target;
    myClass = phpClass;
    myReferences = references;
  }

  @Override
  public @NotNull List<ClassReference> getTargets() {
    return myReferences;
  }

  @Override
  protected void selectTargets(@NotNull List<? extends ClassReference> targets,
                               @NotNull Consumer<? super List<? extends ClassReference>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(@NotNull List<? extends ClassReference> targets) {
    addOccurrence(myTarget);
    for (ClassReference reference : targets) {
      // References that do not resolve to a class are skipped. Only the method name is compared,
      // not the signature.
      if (!(reference.resolve() instanceof PhpClass superClass)) continue;
      for (Method method : myClass.getOwnMethods()) {
        // A method found through several listed classes is added once for each of them.
        if (superClass.findMethodByName(method.getName()) != null) addOccurrence(method);
      }
    }
  }
}
