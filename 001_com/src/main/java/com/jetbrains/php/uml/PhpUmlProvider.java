/*
 * Registers the PHP flavour of the diagram framework under the id "PHP". It wires together the
 * managers for visibility, node categories, ordering, colours, relationships, element lookup and
 * file resolution. Most managers are built once in the constructor, and the same instance is
 * returned on every call. The ordering manager, and the content manager from
 * createNodeContentManager, are created fresh on each call instead. Each diagram gets its own
 * PhpUmlDataModel built from the project and the chosen element. Edges may start only at a PHP
 * class in project content, and two actions let the user add a field or a method to a class node.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramEdgeCreationPolicy;
import com.intellij.diagram.DiagramItemOrderingManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNodeContentManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.uml.providers.member.CreateNewPhpField;
import com.jetbrains.php.uml.providers.member.CreateNewPhpMethod;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUmlProvider extends DiagramProvider<PsiElement> implements DumbAware {
  private static final String ID = "PHP";

  /**
   * One policy shared by every diagram. A drawn edge may start only from a node whose element is a
   * PhpClass in a file under the project's content roots, so classes outside project content, such
   * as library classes, are refused as sources. Any node is accepted as a target.
   */
  private static final DiagramEdgeCreationPolicy<PsiElement> EDGE_CREATION_POLICY = new DiagramEdgeCreationPolicy<PsiElement>() {
    @Override
    public boolean acceptSource(@NotNull DiagramNode<PsiElement> source) {
      if (source.getIdentifyingElement() instanceof PhpClass) {
        PhpClass psiClass = (PhpClass)source.getIdentifyingElement();
        PsiFile file = psiClass.getContainingFile();
        Project prj = psiClass.getProject();
        // A class with no containing file or no backing virtual file cannot be checked against the
        // file index, so it is refused as a source.
        if (file == null) return false;
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) return false;
        return ProjectRootManager.getInstance(prj).getFileIndex().isInContent(virtualFile);
      }
      return false;
    }

    @Override
    public boolean acceptTarget(@NotNull DiagramNode<PsiElement> target) {
      return true;
    }
  };

  private final PhpUmlVisibilityManager myVisibilityManager;
  private final PhpUmlCategoryManager myCategoryManager;
  private final PhpUmlElementManager myElementManager;
  private final PhpUmlVfsResolver myVfsResolver;
  private final PhpUmlRelationshipManager myRelationshipManager;
  private final DiagramColorManager myColorManager;
  private final PhpUmlExtras myExtras;

  /**
   * Offered on class nodes; each action decides for itself, through isEnabledOn, whether it
   * applies to a given element.
   */
  DiagramCreateNewNodeElementAction[] myNodeElementActions = {new CreateNewPhpField(), new CreateNewPhpMethod()};

  public PhpUmlProvider() {
    myVisibilityManager = new PhpUmlVisibilityManager();
    myCategoryManager = new PhpUmlCategoryManager();
    myElementManager = new PhpUmlElementManager();
    myVfsResolver = new PhpUmlVfsResolver();
    myColorManager = new PhpUmlColorManager();
    myRelationshipManager = new PhpUmlRelationshipManager();
    // The element manager needs a back reference to the provider that owns it.
    myElementManager.setUmlProvider(this);
    myExtras = new PhpUmlExtras();
  }

  /**
   * Looks up the provider the platform registered under "PHP" rather than constructing a new one,
   * so all callers share that instance. The assertion trips when no provider with this id is
   * registered.
   */
  public static DiagramProvider<PsiElement> getInstance() {
    DiagramProvider<PsiElement> provider = DiagramProvider.findByID(ID);
    assert provider != null;
    return provider;
  }

  /**
   * The id must match the pattern below; "PHP" does.
   */
  @NotNull
  @Override
  @Pattern("[a-zA-Z0-9_-]*")
  public String getID() {
    return ID;
  }

  @NotNull
  @Override
  public PhpUmlVisibilityManager createVisibilityManager() {
    return myVisibilityManager;
  }

  @NotNull
  @Override
  public DiagramItemOrderingManager createItemOrderingManager() {
    return new PhpUmlOrderingManager();
  }

  @NotNull
  @Override
  public PhpUmlCategoryManager getNodeContentManager() {
    return myCategoryManager;
  }

  /**
   * Unlike getNodeContentManager, which returns the shared instance, this hands out a new
   * PhpUmlCategoryManager on every call.
   */
  @NotNull
  @Override
  public DiagramNodeContentManager createNodeContentManager() {
    return new PhpUmlCategoryManager();
  }

  @NotNull
  @Override
  public PhpUmlElementManager getElementManager() {
    return myElementManager;
  }

  @NotNull
  @Override
  public PhpUmlVfsResolver getVfsResolver() {
    return myVfsResolver;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return PhpBundle.message("php.uml.provider.presentable.name");
  }

  @NotNull
  @Override
  public PhpUmlRelationshipManager getRelationshipManager() {
    return myRelationshipManager;
  }

  @NotNull
  @Override
  public DiagramColorManager getColorManager() {
    return myColorManager;
  }

  @NotNull
  @Override
  public PhpUmlDataModel createDataModel(@NotNull Project project,
                                         @Nullable PsiElement element,
                                         @Nullable VirtualFile file,
                                         @NotNull DiagramPresentationModel presentationModel) {
    return new PhpUmlDataModel(project, element);
  }

  @NotNull
  @Override
  public PhpUmlExtras getExtras() {
    return myExtras;
  }

  @Override
  public DiagramEdgeCreationPolicy<PsiElement> getEdgeCreationPolicy() {
    return EDGE_CREATION_POLICY;
  }

  @Override
  public DiagramCreateNewNodeElementAction<PhpClass, ?> @NotNull [] getCreateNewNodeElementActions() {
    return myNodeElementActions;
  }
}
