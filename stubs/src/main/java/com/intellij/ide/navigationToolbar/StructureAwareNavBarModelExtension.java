// Stand-in for the platform's StructureAwareNavBarModelExtension (extension point com.intellij.navbar): the navigation
// bar's steps inside a file of its language follow the file's structure view: the leaf is the innermost node of the
// structure at the caret, the parent of an element is the value of the node above it (node providers' nodes included).
package com.intellij.ide.navigationToolbar;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataMap;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public abstract class StructureAwareNavBarModelExtension {
  private static final LanguageExtension<PsiStructureViewFactory> STRUCTURE_VIEWS =
    new LanguageExtension<>("com.intellij.lang.psiStructureViewFactory");

  protected abstract Language getLanguage();

  /** The text of the element's step on the bar, or null where another extension should say. */
  public abstract String getPresentableText(Object object);

  public PsiElement adjustElement(PsiElement psiElement) {
    return psiElement;
  }

  protected List<NodeProvider<?>> getApplicableNodeProviders() {
    return List.of();
  }

  /** The structure model of the file: its language's structure view's. */
  protected StructureViewModel createModel(PsiFile file, Editor editor) {
    PsiStructureViewFactory factory = STRUCTURE_VIEWS.forLanguage(file.getLanguage());
    StructureViewBuilder builder = factory == null ? null : factory.getStructureViewBuilder(file);
    return builder instanceof TreeBasedStructureViewBuilder treeBuilder ? treeBuilder.createStructureViewModel(editor) : null;
  }

  /** The innermost element of the file's structure around the editor's caret, in a file of the extension's language. */
  public PsiElement getLeafElement(DataMap dataProvider) {
    PsiFile file = dataProvider.get(CommonDataKeys.PSI_FILE);
    Editor editor = dataProvider.get(CommonDataKeys.EDITOR);
    if (file == null || editor == null || !file.getLanguage().isKindOf(getLanguage())) return null;
    StructureViewModel model = createModel(file, editor);
    Object current = model == null ? null : model.getCurrentEditorElement();
    return current instanceof PsiElement element && element != file ? element : null;
  }

  /** The element's parent on the bar, found in its file's structure; null outside a file of the extension's language. */
  public PsiElement getParent(PsiElement psiElement) {
    PsiFile file = psiElement.getContainingFile();
    if (file == null || file == psiElement || !file.getLanguage().isKindOf(getLanguage())) return null;
    StructureViewModel model = createModel(file, null);
    return model == null ? null : findParentInModel(model.getRoot(), psiElement);
  }

  /** The value of the node whose child's value is the element, searched from the root down. */
  protected PsiElement findParentInModel(StructureViewTreeElement root, PsiElement psiElement) {
    List<TreeElement> children = new ArrayList<>(List.of(root.getChildren()));
    for (NodeProvider<?> provider : getApplicableNodeProviders()) children.addAll(provider.provideNodes(root));
    for (TreeElement child : children) {
      if (!(child instanceof StructureViewTreeElement node)) continue;
      if (node.getValue() == psiElement) return root.getValue() instanceof PsiElement parent ? parent : null;
      PsiElement found = findParentInModel(node, psiElement);
      if (found != null) return found;
    }
    return null;
  }
}
