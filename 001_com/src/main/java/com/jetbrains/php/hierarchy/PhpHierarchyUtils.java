package com.jetbrains.php.hierarchy;

import com.intellij.ide.hierarchy.HierarchyBrowserManager;
import com.intellij.ide.util.treeView.AlphaComparator;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHierarchyUtils {

  /**
   * Keeps the tree's own order when alphabetical sorting is off.
   */
  private static final Comparator<NodeDescriptor<?>> NODE_DESCRIPTOR_COMPARATOR = Comparator.comparingInt(NodeDescriptor::getIndex);

  public static Comparator<NodeDescriptor<?>> getComparator(Project project) {
    if (HierarchyBrowserManager.getInstance(project).getState().SORT_ALPHABETICALLY) {
      return AlphaComparator.getInstance();
    }
    else {
      return NODE_DESCRIPTOR_COMPARATOR;
    }
  }

  /**
   * Find base method implemented in a child class or in one of its super classes by {@param baseMethod} declared.
   *
   * @param baseMethod       base method where to look on
   * @param aClass           class where to look for the method
   * @param checkBases       true if you need to search in super classes
   * @return                 method if {@param baseMethod} was found in a {@param aClass} or in its super classes.
   */
  @Nullable
  public static Method findBaseMethodInClass(Method baseMethod, PhpClass aClass, boolean checkBases) {
    if (baseMethod == null)
      return null;

    // Static, private and class-less methods take no part in overriding, so no base method is
    // looked for.
    if (!canBeOverriddenOrOverriding(baseMethod))
      return null;

    Method result = aClass.findOwnMethodByName(baseMethod.getNameCS());
    if (result != null) {
      PhpClass resultClass = result.getContainingClass();
      // A match from another class (for example one reached through a trait) is dropped, so only a
      // method declared in aClass itself counts.
      if (resultClass != aClass)
        result = null;
    }

    if ((result == null) && checkBases) {
      result = findMethodInSuperClasses(aClass, baseMethod);
    }
    return result;
  }

  /**
   * Checks whether {@param baseMethod} belongs to a class and is neither static nor private.
   *
   * @param baseMethod    method to check
   * @return              true if the method can take part in overriding
   */
  public static boolean canBeOverriddenOrOverriding(Method baseMethod) {
    PhpClass baseClass = baseMethod.getContainingClass();
    if (baseClass == null)
      return false;

    if (baseMethod.isStatic())
      return false;
    if (baseMethod.getAccess() == PhpModifier.Access.PRIVATE)
      return false;
    return true;
  }

  /**
   * Looks for a {@param lookInSupers} in the {@param aClass} super classes.
   *
   * @param aClass         class in which superclasses {@param lookInSupers} is searched.
   * @param lookInSupers   method that is searched in superclasses.
   * @return               method in one from superclasses of {@param aClass}
   * if find otherwise null.
   */
  @Nullable
  public static Method findMethodInSuperClasses(PhpClass aClass, Method lookInSupers) {
    final PhpClass[] supers = aClass.getSupers();
    if (supers.length == 0)
      return null;

    // Direct supers are checked first, so the nearest declaration wins over a deeper one reached
    // through another branch.
    for (PhpClass superClass : supers) {
      if (superClass != null) {
        // findMethodByName may already search inherited members; the recursion below then covers
        // any supers it did not reach.
        Method method = superClass.findMethodByName(lookInSupers.getNameCS());
        if (method != null) {
          return method;
        }
      }
    }

    // The search moves one level deeper per call; if the super graph had a cycle, this recursion
    // would not end.
    for (PhpClass superClass : supers) {
      if (superClass != null) {
        Method found = findMethodInSuperClasses(superClass, lookInSupers);
        if (found != null) {
          return found;
        }
      }
    }

    return null;
  }

  @Nullable
  private static Function getPhpFunction(final PsiElement element) {
    // The nearest enclosing function or call counts, including the element itself; a call is
    // resolved to the function it targets.
    final PhpPsiElement phpElement =
      element == null ? null : PsiTreeUtil.getNonStrictParentOfType(element, FunctionReference.class, Function.class);

    Function method = null;
    if (phpElement instanceof Function) {
      method = (Function)phpElement;
    }
    else if (phpElement instanceof FunctionReference) {
      final PsiElement resolve = ((FunctionReference)phpElement).resolve();
      if (resolve instanceof Function) {
        method = (Function)resolve;
      }
    }
    return method;
  }

  @Nullable
  public static Function getFunction(final DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;

    final PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    // An explicitly selected element takes priority over the caret position.
    final Function fromPsiElement = getPhpFunction(psiElement);
    if (fromPsiElement != null) {
      return fromPsiElement;
    }

    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return null;

    final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    PsiElement element = psiElement;
    // The caret is used only in PHP files; otherwise the PSI_ELEMENT value is tried again and
    // gives null as before.
    if (psiFile instanceof PhpFile) {
      final int offset = editor.getCaretModel().getOffset();
      element = psiFile.findElementAt(offset);
    }
    return getPhpFunction(element);
  }

  public static List<PhpClass> findSuperClassesForMethod(@Nullable PhpClass clazz, @Nullable Method method) {
    if (clazz == null || method == null || !clazz.isValid()) return Collections.emptyList();
    List<PhpClass> result = new SmartList<>();

    // Walks up one level at a time, always taking the first super that declares the method; the
    // result goes from nearest to farthest class.
    do {
      final PhpClass[] classes = clazz.getSupers();
      clazz = null;
      for (PhpClass zuper : classes) {
        // checkBases is false, so each level matches only a method declared in that exact super.
        final Method superMethod = findBaseMethodInClass(method, zuper, false);
        if (superMethod != null) {
          clazz = zuper;
          break;
        }
      }

      if (clazz != null) {
        result.add(clazz);
      }
    }
    while (clazz != null);

    return result;
  }

  /**
   * Returns the path of the file containing {@param element} relative to its
   * content root. If the file is not under a content root, its presentable URL
   * is returned; if the element has no file, an empty string is returned.
   *
   * @param element    element whose file path is searched
   * @return           relative file path to the content root
   *                   containing {@param element} if is found
   *                   otherwise the presentable URL of the file
   */
  @NotNull
  @NlsSafe
  public static String getFileNameContainingElement(@NotNull PsiElement element) {
    ProjectFileIndex fileIndex = ProjectRootManager.getInstance(element.getProject()).getFileIndex();

    PsiFile containingFile = element.getContainingFile();
    if (containingFile == null)
      return "";

    VirtualFile elementFile = containingFile.getVirtualFile();
    if (elementFile == null)
      return "";

    VirtualFile contentRoot = fileIndex.getContentRootForFile(elementFile);

    if (contentRoot != null) {
      // The path separator is the one for the local OS, for example "src/Foo.php" on Unix and
      // "src\Foo.php" on Windows.
      String relPath = VfsUtilCore.getRelativePath(elementFile, contentRoot, File.separatorChar);
      return StringUtil.notNullize(relPath);
    }

    return elementFile.getPresentableUrl();
  }
}
