/*
 * A node in the PHP slice tree. Forward and backward flow are handed to PhpSliceForwardUtil and
 * PhpSliceUtil, with this node passed along as the parent of what they find. The node's text is
 * the base text with a spacer after its first chunk and a gray "in ..." suffix. That suffix names
 * the enclosing method, class or file.
 */
package com.jetbrains.php.slicer;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.slicer.SliceAnalysisParams;
import com.intellij.slicer.SliceUsage;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.usages.TextChunk;
import com.intellij.util.FontUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSliceUsage extends SliceUsage {
  /**
   * Constructor for child nodes; the parent supplies the analysis params.
   */
  public PhpSliceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    super(element, parent);
  }

  /**
   * Constructor for the tree root, used by PhpSliceProvider.
   */
  protected PhpSliceUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params) {
    super(element, params);
  }

  @Override
  protected void processUsagesFlownFromThe(PsiElement element, Processor<? super SliceUsage> uniqueProcessor) {
    // Passing this node lets each usage found be attached beneath it in the tree.
    PhpSliceForwardUtil.processUsagesFlownFromThe(element, uniqueProcessor, this);
  }

  @Override
  protected void processUsagesFlownDownTo(PsiElement element, Processor<? super SliceUsage> uniqueProcessor) {
    PhpSliceUtil.processUsagesFlownDownTo(element, uniqueProcessor, this);
  }

  @Override
  protected @NotNull SliceUsage copy() {
    PsiElement element = getUsageInfo().getElement();

    assert element != null;
    // The root has no parent, so it is rebuilt from params; any other node is rebuilt under the
    // same parent.
    return getParent() == null ? new PhpSliceUsage(element, params) : new PhpSliceUsage(element, getParent());
  }

  @Override
  protected TextChunk @NotNull [] computeText() {
    final TextChunk[] text = super.computeText();
    final List<TextChunk> result = new ArrayList<>();
    // Leaf usages get their foreground forced to dark gray, while other usages keep their original
    // colors.
    final boolean isDereferenceUsage = this instanceof PhpSliceLeafUsage;
    for (int i = 0; i < text.length; i++) {
      TextChunk textChunk = text[i];
      SimpleTextAttributes attributes = textChunk.getSimpleAttributesIgnoreBackground();
      if (isDereferenceUsage) {
        // Only the foreground changes; style, background and wave color are carried over from the
        // original chunk.
        attributes = attributes.derive(attributes.getStyle(), JBColor.DARK_GRAY, attributes.getBgColor(), attributes.getWaveColor());
      }
      result.add(new TextChunk(attributes.toTextAttributes(), textChunk.getText()));
      // A spacer goes only after the first chunk; for example, chunks [a, b] become [a, space, b].
      if (i == 0) {
        result.add(new TextChunk(new TextAttributes(), FontUtil.spaceAndThinSpace()));
      }
    }

    // append the enclosing method, class or file in gray
    PsiElement element = getElement();
    if (element != null) {
      Method method = PhpPsiUtil.getParentOfClass(element, Method.class);
      // A method supplies its own class. Without a method, for example a field initializer in
      // class Foo, the nearest enclosing class is used instead, giving "in Foo".
      PhpClass aClass = method == null ? PhpPsiUtil.getParentOfClass(element, PhpClass.class) : method.getContainingClass();

      String location;
      if (method != null) {
        location = formatMethod(method);
      }
      else if (aClass != null) {
        location = formatClass(aClass);
      }
      else {
        location = formatFile(element.getContainingFile());
      }
      // The location is null only when the element has no containing file, and then no suffix is
      // added.
      if (location != null) {
        TextAttributes attributes = SimpleTextAttributes.GRAY_ATTRIBUTES.toTextAttributes();
        result.add(new TextChunk(attributes, PhpBundle.message("in.0", location)));
      }
    }

    return result.toArray(TextChunk.EMPTY_ARRAY);
  }

  @Nullable
  private static String formatFile(@Nullable PsiFile file) {
    if (file == null) {
      return null;
    }
    return file.getName();
  }

  private static @NotNull String formatMethod(@NotNull Method method) {
    StringBuilder buffer = new StringBuilder();
    PhpClass aClass = method.getContainingClass();
    // A method in class Foo named bar gives "Foo::bar"; with no containing class, only "bar" is
    // written.
    if (aClass != null) {
      String name = formatClass(aClass);
      buffer.append(name).append("::");
    }
    buffer.append(method.getName());
    return buffer.toString();
  }

  private static @NotNull String formatClass(@NotNull PhpClass aClass) {
    return aClass.getName();
  }
}
