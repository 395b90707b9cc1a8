/*
 * Tells the diagram framework how PHP UML diagrams are built and drawn: which elements may be
 * nodes (PHP classes and directories), how a starting element is picked from the current
 * selection, which fields and methods a class node lists, and how titles, tooltips and item labels
 * look. Labels are colored text built with PHP highlighting keys, then restyled with a common
 * style that turns italic when the element is not physical.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlElementManager extends AbstractDiagramElementManager<PsiElement> {

  private static SimpleColoredText getClassPresentableName(final PhpClass phpClass) {
    SimpleColoredText text = new SimpleColoredText();
    // Interfaces and classes get different highlight colors for their names.
    TextAttributesKey attributes = phpClass.isInterface() ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS;
    PhpUmlUtil.appendColored(text, attributes, phpClass.getName());
    return text.derive(getCommonStyleAttributes(phpClass), false);
  }

  private static SimpleColoredText getMethodPresentableName(final Method method) {
    return getMethodSignature(method).derive(getCommonStyleAttributes(method), false);
  }

  private static SimpleColoredText getFieldPresentableName(@NotNull final Field field) {
    SimpleColoredText text = new SimpleColoredText();
    // The first matching modifier wins, so a field that is both static and private gets the static
    // color, not the private one.
    TextAttributesKey attributes;
    if (field.getModifier().isStatic()) {
      attributes = PhpHighlightingData.STATIC_FIELD;
    }
    else if (field.getModifier().isPrivate()) {
      attributes = PhpHighlightingData.PRIVATE_INSTANCE_FIELD;
    }
    else if (field.getModifier().isProtected()) {
      attributes = PhpHighlightingData.PROTECTED_INSTANCE_FIELD;
    }
    else {
      attributes = PhpHighlightingData.INSTANCE_FIELD;
    }
    PhpUmlUtil.appendColored(text, attributes, field.getName());
    return text.derive(getCommonStyleAttributes(field), false);
  }

  private static SimpleColoredText getDirectoryPresentableName(@NotNull final PsiDirectory directory) {
    return new SimpleColoredText(directory.getName(), getCommonStyleAttributes(directory));
  }

  @NotNull
  private static SimpleColoredText getMethodSignature(@NotNull final Method method) {
    SimpleColoredText signature = new SimpleColoredText();
    PhpUmlUtil.appendColored(signature, PhpHighlightingData.FUNCTION, method.getName());
    PhpUmlUtil.appendColored(signature, PhpHighlightingData.PARENTHESES, "(", SimpleTextAttributes.STYLE_BOLD);

    Parameter[] parameters = method.getParameters();
    for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
      Parameter param = parameters[i];
      PhpUmlUtil.appendColored(signature, PhpHighlightingData.PARAMETER, param.getName());
      if (i != parameters.length - 1) {
        PhpUmlUtil.appendColored(signature, PhpHighlightingData.COMMA , ", ", SimpleTextAttributes.STYLE_BOLD);
      }
    }

    PhpUmlUtil.appendColored(signature, PhpHighlightingData.PARENTHESES, ")", SimpleTextAttributes.STYLE_BOLD);
    return signature;
  }

  @NotNull
  private static SimpleTextAttributes getCommonStyleAttributes(@NotNull final PsiElement psiElement) {
    return new SimpleTextAttributes(getCommonStyleFor(psiElement), null);
  }

  @SimpleTextAttributes.StyleAttributeConstant
  private static int getCommonStyleFor(@NotNull final PsiElement psiElement) {
    // Starts from the plain style (0) and adds only the italic bit, for elements that are not
    // physical.
    int style = 0;
    if (!psiElement.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    return style;
  }

  @Override
  public boolean isAcceptableAsNode(@Nullable final Object element) {
    return element instanceof PhpClass || element instanceof PsiDirectory;
  }

  @Nullable
  @Override
  public PsiElement findInDataContext(@NotNull final DataContext context) {
    final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(context);
    final Project project = CommonDataKeys.PROJECT.getData(context);
    // Without a project nothing is chosen, even if an element is present.
    if (project == null) {
      return null;
    }

    if (element instanceof PhpClass) {
      return element;
    }
    else if (element instanceof PsiDirectory && containsPhpFiles((PsiDirectory) element)) {
      return element;
    }
    else if (element instanceof PhpFile) {
      // From a PHP file, the first class found stands for the whole file; a file with no classes
      // gives null.
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile) element);
      if (!classes.isEmpty()) {
        return classes.iterator().next();
      }
    }

    return null;
  }

  private static boolean containsPhpFiles(@NotNull PsiDirectory element) {
    // While indexes are unavailable (dumb mode) this reports false. The true argument makes the
    // scope include subdirectories.
    return !DumbService.isDumb(element.getProject()) &&
           FileTypeIndex.containsFileOfType(PhpFileType.INSTANCE, GlobalSearchScopesCore.directoryScope(element, true));
  }

  @NotNull
  @Override
  public Collection<PsiElement> findElementsInDataContext(@NotNull final DataContext context) {
    List<PsiElement> classes = new ArrayList<>();
    // Only PHP files in the selection contribute, each with all its classes. Other selected
    // elements are ignored, and a missing array gives an empty list.
    PsiElement[] elements = PlatformCoreDataKeys.PSI_ELEMENT_ARRAY.getData(context);
    if (elements != null) {
      for (PsiElement file : elements) {
        if (file instanceof PhpFile) {
          classes.addAll(PhpPsiUtil.findAllClasses((PhpFile)file));
        }
      }
    }
    return classes;
  }

  @Override
  public PsiElement @NotNull [] getNodeItems(PsiElement psiElement) {
    if (psiElement instanceof PhpClass) {
      List<PsiElement> elements = new ArrayList<>();
      // An invalid class lists no items instead of reading its members.
      if (!psiElement.isValid()) {
        return PsiElement.EMPTY_ARRAY;
      }
      // Own fields come before own methods; inherited members are not listed.
      ContainerUtil.addAll(elements, ((PhpClass) psiElement).getOwnFields());
      ContainerUtil.addAll(elements, ((PhpClass) psiElement).getOwnMethods());
      return elements.isEmpty() ? PsiElement.EMPTY_ARRAY : PsiUtilCore.toPsiElementArray(elements);
    }
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public boolean canCollapse(PsiElement element) {
    return super.canCollapse(element);
  }

  @Override
  public boolean isContainerFor(PsiElement container, PsiElement element) {
    return super.isContainerFor(container, element);
  }

  @Nullable
  @Override
  public String getElementTitle(PsiElement element) {
    if (element instanceof PhpClass) {
      return ((PhpClass) element).getName();
    }
    else {
      // Relies on nodes being only classes or directories, as isAcceptableAsNode allows; any other
      // element would fail this cast.
      return ((PsiDirectory) element).getName();
    }
  }

  @Nullable
  @Override
  public SimpleColoredText getItemName(@Nullable PsiElement nodeElement, @Nullable Object nodeItem, @NotNull DiagramBuilder builder) {
    if (nodeItem instanceof Method) {
      return getMethodPresentableName((Method)nodeItem);
    }
    else if (nodeItem instanceof Field) {
      return getFieldPresentableName((Field)nodeItem);
    }
    else if (nodeItem instanceof PhpClass){
      return getClassPresentableName((PhpClass)nodeItem);
    }
    else if (nodeItem instanceof PsiDirectory) {
      return getDirectoryPresentableName((PsiDirectory) nodeItem);
    }
    return null;
  }

  @Nullable
  @Override
  public @Nls String getNodeTooltip(PsiElement element) {
    // Only directories get a tooltip, made of their presentable text and location; every other
    // node gets an empty string.
    if (element instanceof PsiDirectory) {
      ItemPresentation presentation = PhpPresentationUtil.getDirectoryPresentation((PsiDirectory)element);
      return presentation.getPresentableText() + " " + presentation.getLocationString();
    }
    return "";
  }

  @Nullable
  @Override
  public @Nls String getEditorTitle(PsiElement element, @NotNull Collection<PsiElement> additionalElements) {
    // With extra elements, the title names a directory: a directory's parent, or the directory of
    // a class's file. With no extra elements, or no such directory, the base title is used.
    if (!additionalElements.isEmpty()) {
      final PsiDirectory dir;
      if (element instanceof PsiDirectory) {
        dir = (PsiDirectory) element.getParent();
      }
      else {
        dir = element.getContainingFile().getParent();
      }
      if (dir != null) {
        return PhpBundle.message("display.name.directory.0", dir.getName());
      }
    }
    return super.getEditorTitle(element, additionalElements);
  }
}
