/*
 * Maintains the node and edge sets of a UML diagram of PHP classes and directories, rebuilt from
 * three user-edited maps keyed by FQN: classes added, classes removed and directories shown
 * collapsed. The add, remove, expand and collapse methods mostly edit those maps. updateDataModel
 * turns them into nodes, then draws edges to the nearest shown ancestor classes, interfaces and
 * traits. refreshDataModel first moves the previous nodes and edges into backup sets, so a rebuild
 * can reuse matching objects. removeEdge and createEdge edit the PHP source itself inside commands
 * run through the diagram builder.
 */
package com.jetbrains.php.uml;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectStorePathManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.classes.PhpAddMethodStubsQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlDataModel extends DiagramDataModel<PsiElement> {

  /**
   * Map from php class FQN to its SP.
   * Keep all classes that added by user over methods like: add particular class and add php file.
   */
  @NotNull
  private final Map<String, SmartPsiElementPointer<PhpClass>> classesAddedByUser;

  /**
   * Map from php class FQN to its SP.
   * Keep all classes that were removed by user.
   * They aren't shown on diagram.
   */
  @NotNull
  private final Map<String, SmartPsiElementPointer<PhpClass>> classesRemovedByUser;

  /**
   * Map from package (dir) to its SP.
   * Keep such packages to show they in "collapsed" state.
   */
  @NotNull
  private final Map<String, SmartPsiElementPointer<PsiDirectory>> directoriesAddedByUser;

  /**
   * Shared factory for the smart pointers stored in the three maps, which resolve the PSI again
   * after edits instead of holding elements directly.
   */
  private final SmartPointerManager spManager;

  /**
   * Current build: filled by updateDataModel and emptied by clearAll before each refresh.
   */
  private final Collection<DiagramNode<PsiElement>> myNodes;
  private final Collection<DiagramEdge<PsiElement>> myEdges;
  private final Collection<DiagramEdge<PsiElement>> myDependencyEdges;

  /**
   * Backups of the previous build, written by clearAll and read only by mergeWithBackup at the end
   * of updateDataModel.
   */
  private final Collection<DiagramNode<PsiElement>> myNodesOld;
  private final Collection<DiagramEdge<PsiElement>> myEdgesOld;
  private final Collection<DiagramEdge<PsiElement>> myDependencyEdgesOld;

  /**
   * Constructs php data model with initial root element
   *
   * @param initialElement root element
   */
  public PhpUmlDataModel(Project project, @Nullable PsiElement initialElement) {
    // Only the user maps are filled here; no node or edge exists until updateDataModel runs.
    super(project, PhpUmlProvider.getInstance());

    classesAddedByUser = new HashMap<>();
    classesRemovedByUser = new HashMap<>();
    directoriesAddedByUser = new HashMap<>();
    spManager = SmartPointerManager.getInstance(getProject());

    myNodes = new HashSet<>();
    myEdges = new HashSet<>();
    myDependencyEdges = new HashSet<>();

    myNodesOld = new HashSet<>();
    myEdgesOld = new HashSet<>();
    myDependencyEdgesOld = new HashSet<>();

    if (initialElement instanceof PhpClass) {
      // add parents for class
      Set<PhpClass> allParents = getAllParentsForClass((PhpClass)initialElement);
      // Whatever getAllParentsForClass returns for the initial class is stored under its FQN, so
      // an equal FQN met twice keeps the later pointer.
      for (PhpClass cl : allParents) {
        classesAddedByUser.put(cl.getFQN(), spManager.createSmartPsiElementPointer(cl));
      }
    }
    if (initialElement instanceof PsiDirectory) {
      /*
       * We add all classes that were found to 'classesAddedByUser',
       * so we can call updateDataModel() after adding all nodes to graph.
       */
      ProjectStorePathManager storePathManager = ProjectStorePathManager.getInstance();

      // Only direct children are scanned: subdirectories become collapsed directory entries and
      // PHP files contribute their classes, while deeper levels wait for an expand.
      for (PsiElement element : initialElement.getChildren()) {
        /*
          We shouldn't show folder with configuration files
          or files or it's subfolders in uml representation.
         */
        VirtualFile storeDirectory = storePathManager.getStoreDirectory(((PsiDirectory)initialElement).getVirtualFile());
        // The project's settings store directory is left out, so it never shows as a folder node.
        if (element instanceof PsiDirectory && !((PsiDirectory)element).getVirtualFile().equals(storeDirectory)) {
          directoriesAddedByUser.put(PhpUmlUtil.getFQN(element), spManager.createSmartPsiElementPointer(((PsiDirectory)element)));
        }
        else if (element instanceof PhpFile) {
          // add classes
          Collection<PhpClass> classesInFile = PhpPsiUtil.findAllClasses(((PhpFile)element));
          for (PhpClass phpClass : classesInFile) {
            // Each class is stored together with its parents, so that updateDataModel can draw
            // edges to them.
            classesAddedByUser.put(phpClass.getFQN(), spManager.createSmartPsiElementPointer(phpClass));
            // add parents
            Set<PhpClass> allParents = getAllParentsForClass(phpClass);
            for (PhpClass parent : allParents) {
              classesAddedByUser.put(parent.getFQN(), spManager.createSmartPsiElementPointer(parent));
            }
          }
        }
      }
    }
  }

  /**
   * Empties 'to', copies 'from' into it, then empties 'from', so 'from' is ready to be rebuilt
   * while 'to' holds the old contents.
   */
  private static <T> void clearAndBackup(Collection<T> from, Collection<T> to) {
    to.clear();
    to.addAll(from);
    from.clear();
  }

  /**
   * For each backed-up element that 'from' also contains, removes the equal element from 'from'
   * and adds the backed-up instance in its place. With hash sets this swaps each equal new object
   * for the old one, so matching nodes and edges keep the instances of the previous build.
   */
  private static <T> void mergeWithBackup(Collection<T> from, Collection<T> to) {
    for (T t : to) {
      if (from.contains(t)) {
        from.remove(t);
        from.add(t);
      }
    }
  }

  private static void findNearestInterfaces(PhpClass phpClass, Set<String> interfaces, Set<PhpClass> res) {
    for (PhpClass inter : phpClass.getImplementedInterfaces()) {
      if (interfaces.contains(inter.getFQN())) {
        res.add(inter);
      }
      else {
        findNearestInterfaces(inter, interfaces, res);
      }
    }
  }

  /**
   * Interfaces get no superclass edge; their parents are covered by the interface-generalization
   * pass in updateDataModel.
   */
  private static boolean isGeneralizationEdgeAllowed(PhpClass phpClass) {
    return !phpClass.isInterface();
  }

  private static void addEdge(
    DiagramNode<PsiElement> node1,
    DiagramNode<PsiElement> node2,
    DiagramRelationshipInfo relationshipInfo,
    Collection<DiagramEdge<PsiElement>> edges) {
    // Linear scan that drops an edge whose source, target and relationship are the same objects as
    // an existing one's, so repeated passes in updateDataModel add each link once.
    for (DiagramEdge<PsiElement> edge : edges) {
      if (edge.getSource() == node1 && edge.getTarget() == node2 && edge.getRelationship() == relationshipInfo) {
        return;
      }
    }
    edges.add(new PhpUmlEdge(node1, node2, relationshipInfo));
  }

  private static Set<PhpClass> getAllParentsForClass(PhpClass phpClass) {
    final Set<PhpClass> superClasses = new HashSet<>();
    // Every element handed to the callback is cast to PhpClass and kept; returning true lets the
    // walk go on through the whole hierarchy.
    PhpClassHierarchyUtils.processSupers(phpClass, true, false, psiElement -> {
      superClasses.add((PhpClass)psiElement);
      return true;
    });
    return superClasses;
  }

  @NotNull
  public Collection<DiagramNode<PsiElement>> getNodes() {
    //noinspection ConstantConditions
    return myNodes;
  }

  @NotNull
  public Collection<DiagramEdge<PsiElement>> getEdges() {
    // With no dependency edges the live set is returned as is; otherwise a new merged set is
    // built, so changes to the result only reach myEdges in the first case.
    if (myDependencyEdges.isEmpty()) {
      //noinspection ConstantConditions
      return myEdges;
    }

    Collection<DiagramEdge<PsiElement>> edges = new HashSet<>(myEdges);

    edges.addAll(myDependencyEdges);
    //noinspection ConstantConditions
    return edges;
  }

  @NotNull
  @Override
  @NonNls
  public String getNodeName(@NotNull DiagramNode<PsiElement> node) {
    PsiElement element = node.getIdentifyingElement();
    // Elements other than classes and directories get an empty name.
    String res = "";
    if (element instanceof PhpClass) {
      res = "Class " + ((PhpClass)element).getName();
    }
    else if (element instanceof PsiDirectory) {
      res = "Directory " + ((PsiDirectory)element).getName();
    }
    //noinspection ConstantConditions
    return res;
  }

  @Override
  public void removeNode(@NotNull DiagramNode<PsiElement> node) {
    removeElement(node.getIdentifyingElement());
  }

  @Override
  public void removeEdge(@NotNull DiagramEdge<PsiElement> edge) {
    final PsiElement ss = edge.getSource().getIdentifyingElement();
    final PsiElement tt = edge.getTarget().getIdentifyingElement();
    final DiagramRelationshipInfo relationship = edge.getRelationship();

    // remove edges between classes
    if (ss instanceof PhpClass && tt instanceof PhpClass) {
      // NO_RELATIONSHIP edges match no extends or implements entry, so there is nothing in the
      // source to remove.
      if (relationship == DiagramRelationshipInfo.NO_RELATIONSHIP) {
        return;
      }
      final PhpClass src = (PhpClass)ss;
      final PhpClass trg = (PhpClass)tt;
      // Unit-test mode skips the dialog and acts as if the user answered Yes.
      final int exitCode = ApplicationManager.getApplication().isUnitTestMode() ? Messages.YES
                                                                                : Messages.showYesNoDialog(
                                                                                  src.getProject(),
                                                                                  PhpBundle.message(
                                                                                    "this.will.remove.relationship.link.between.classes",
                                                                                    src, trg),
                                                                                  PhpBundle.message("remove.relationship.link"),
                                                                                  Messages.getQuestionIcon());
      if (exitCode == Messages.YES) {
        String commandName = PhpBundle.message("remove.link.between.0.and.1", src.getName(), trg.getName());
        Runnable removeLinkCommand = () -> {
          // Nothing is changed unless the source file can be made writable.
          if (FileModificationService.getInstance().prepareFileForWrite(src.getContainingFile())) {
            try {
              final ExtendsList extendsList = src.getExtendsList();
              final ImplementsList implementsList = src.getImplementsList();
              // Class and interface inheritance are both stored in the extends list, so both
              // relationships remove from it.
              if (relationship == PhpUmlRelationships.GENERALIZATION || relationship == PhpUmlRelationships.INTERFACE_GENERALIZATION) {
                PhpRefactoringUtil.removeReferenceFromExtendsList(extendsList, trg);
              }
              // relationship between interface and class
              else if (relationship == PhpUmlRelationships.REALIZATION) {
                // A REALIZATION edge to an interface lives in the implements list; otherwise the
                // target is taken from the extends list.
                if (trg.isInterface()) {
                  PhpRefactoringUtil.removeReferenceFromImplementsList(implementsList, trg);
                }
                else {
                  PhpRefactoringUtil.removeReferenceFromExtendsList(extendsList, trg);
                }
              }
            }
            catch (Exception e) {
            }
          }
        };

        // The source edit runs as a named command on the source file; the model maps are not
        // touched here.
        DiagramAction.performCommand(getBuilder(), removeLinkCommand, commandName, null, src.getContainingFile());
      }
    }
  }

  @Override
  public void refreshDataModel() {
    // Clearing first matters: updateDataModel only adds to the sets, so without it stale nodes and
    // edges would stay.
    clearAll();
    updateDataModel();
  }

  @Override
  public void expandNode(@NotNull DiagramNode<PsiElement> node) {
    final PsiElement identifyingElement = node.getIdentifyingElement();
    if (identifyingElement instanceof PsiDirectory) {
      // Children are added first, then the collapsed folder node and its entry are dropped so the
      // folder does not show next to its contents.
      expandPackage((PsiDirectory)identifyingElement);
      // remove collapsed "folder shape"
      removeElement(identifyingElement);
    }
  }

  @Override
  public void collapseNode(@NotNull DiagramNode<PsiElement> node) {
    final PsiElement identifyingElementBase = node.getIdentifyingElement();
    final PsiDirectory psiPackage;
    if (identifyingElementBase instanceof PsiDirectory) {
      // Collapsing a directory node folds it into its parent; collapsing a class folds its own
      // directory. Either way, no directory means nothing to do.
      psiPackage = ((PsiDirectory)identifyingElementBase).getParent();
      if (psiPackage == null) {
        return;
      }
    }
    else {
      psiPackage = PhpUmlUtil.getDirectory(identifyingElementBase);
    }
    if (psiPackage == null) {
      return;
    }
    String collapsingFqn = PhpUmlUtil.getFQN(psiPackage);
    // An empty FQN stops the collapse, so that directory is never folded.
    if (collapsingFqn != null && collapsingFqn.isEmpty()) {
      return;
    }

    // cannot work with iterator because it will cause to ConcurrentModificationException
    String collapsingFqnPrefix = collapsingFqn + "/";
    ArrayList<String> toRemove = new ArrayList<>();
    /*
      Remove all "sub-folders" of collapsed folder.
     */
    for (String fqn : directoriesAddedByUser.keySet()) {
      // The trailing slash limits the match to real subfolders: collapsing "src/App" removes
      // "src/App/Model" but keeps "src/Application".
      if (fqn.startsWith(collapsingFqnPrefix)) {
        toRemove.add(fqn);
      }
    }
    for (String fqn : toRemove) {
      directoriesAddedByUser.remove(fqn);
    }
    toRemove.clear();

    /*
      Remove all classes that inside folder.
     */
    classesAddedByUser.forEach((s, cl) -> {
      PhpClass phpClass = cl.getElement();
      // Classes whose file sits in the folder or in any of its subfolders are removed.
      if (phpClass != null && PsiTreeUtil.isAncestor(psiPackage, phpClass.getContainingFile(), true)) {
        // isAncestor is strict and is checked against the class's file, so classes in nested
        // subfolders are caught as well.
        toRemove.add(PhpUmlUtil.getFQN(phpClass));
      }
    });
    for (String fqn : toRemove) {
      classesAddedByUser.remove(fqn);
    }

    // Only the maps change here; the folder node replaces the removed classes on the next rebuild.
    directoriesAddedByUser.put(PhpUmlUtil.getFQN(psiPackage), spManager.createSmartPsiElementPointer(psiPackage));
  }

  public void expandPackage(PsiDirectory psiPackage) {
    // Drops the collapsed entry, then adds each child through addElement: classes and files become
    // class entries and subdirectories become new collapsed entries.
    directoriesAddedByUser.remove(PhpUmlUtil.getFQN(psiPackage));
    for (PsiElement element : psiPackage.getChildren()) {
      addElement(element);
    }
  }

  @NotNull
  @Override
  public ModificationTracker getModificationTracker() {
    // The diagram reuses the project's PSI modification tracker, so any PSI change counts as a
    // model change.
    PsiModificationTracker modificationTracker = PsiManager.getInstance(getProject()).getModificationTracker();
    //noinspection ConstantConditions
    return modificationTracker;
  }

  private void clearAll() {
    clearAndBackup(myNodes, myNodesOld);
    clearAndBackup(myEdges, myEdgesOld);
    clearAndBackup(myDependencyEdges, myDependencyEdgesOld);
  }

  private boolean isAllowedToShow(@Nullable PhpClass psiClass) {
    // Null, invalid, Object-like and user-removed classes are hidden. Removal is checked by equals
    // against each resolved pointer, so a pointer that no longer resolves matches nothing.
    if (psiClass == null || !psiClass.isValid()) {
      return false;
    }
    if (PhpLangUtil.isObject(psiClass)) {
      return false;
    }

    for (SmartPsiElementPointer<PhpClass> cls : classesRemovedByUser.values()) {
      if (psiClass.equals(cls.getElement())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Synchronized so that two rebuilds cannot fill the shared sets at once; callers clear first
   * through refreshDataModel.
   */
  public synchronized void updateDataModel() {
    /*
      First of all add all folders as they are collapsed initially.
     */
    for (Map.Entry<String, SmartPsiElementPointer<PsiDirectory>> e : directoriesAddedByUser.entrySet()) {
      // Folder nodes go in before classes so that findNode can already resolve to them when edges
      // are drawn.
      myNodes.add(new PhpUmlNode(e.getValue().getElement(), getProvider()));
    }


    // find all classes, which will be shown on diagram
    Set<PhpClass> classes = getAllClasses();
    Set<String> interfaces = new HashSet<>();
    for (PhpClass cls : classes) {
      if (isAllowedToShow(cls)) {
        myNodes.add(new PhpUmlNode(cls, getProvider()));
      }
      // Interface FQNs are collected for every class in the set, even ones isAllowedToShow hides,
      // and later decide which interfaces count as shown.
      if (cls.isInterface()) {
        interfaces.add(cls.getFQN());
      }
    }

    /*
     * Update edges for each node.
     */
    for (PhpClass cls : classes) {
      if (isGeneralizationEdgeAllowed(cls)) {
        DiagramNode<PsiElement> node1 = findNode(cls);
        DiagramNode<PsiElement> node2 = null;
        PhpClass super_ = cls.getSuperClass();
        // Climbs the superclass chain until a shown node turns up. Example: C extends B extends A
        // with only C and A shown gives the edge C to A; node1 != node2 stops self-loops.
        while (node2 == null && super_ != null) {
          node2 = findNode(super_);
          super_ = super_.getSuperClass();
        }
        if (node1 != null && node2 != null && node1 != node2) {
          addEdge(node1, node2, PhpUmlRelationships.GENERALIZATION);
        }
      }

      for (PhpClass inter : cls.getImplementedInterfaces()) {
        if (interfaces.contains(inter.getFQN())) {
          DiagramNode<PsiElement> node1 = findNode(cls);
          DiagramNode<PsiElement> node2 = findNode(inter);
          if (node1 != null && node2 != null && node1 != node2) {
            // An interface extending an interface is INTERFACE_GENERALIZATION, a class
            // implementing one is REALIZATION.
            addEdge(node1, node2, cls.isInterface() ? PhpUmlRelationships.INTERFACE_GENERALIZATION : PhpUmlRelationships.REALIZATION);
          }
        }
      }

      if (cls.isInterface()) {
        Set<PhpClass> res = new HashSet<>();
        // This adds nearest shown ancestor interfaces reached through hidden ones; direct ones
        // found again are dropped by addEdge.
        findNearestInterfaces(cls, interfaces, res);
        for (PhpClass inter : res) {
          DiagramNode<PsiElement> node1 = findNode(cls);
          DiagramNode<PsiElement> node2 = findNode(inter);
          if (node1 != null && node2 != null && node1 != node2) {
            addEdge(node1, node2, PhpUmlRelationships.INTERFACE_GENERALIZATION);
          }
        }
      }
      else {
        Set<PhpClass> set = new HashSet<>();
        ContainerUtil.addAll(set, cls.getImplementedInterfaces());
        ContainerUtil.addAll(set, cls.getTraits());
        PhpClass super_ = cls.getSuperClass();
        // Interfaces of hidden superclasses are gathered until a shown superclass is reached,
        // since that class's own edges already cover its interfaces.
        while (super_ != null && findNode(super_) == null) {
          ContainerUtil.addAll(set, super_.getImplementedInterfaces());
          super_ = super_.getSuperClass();
        }
        ArrayList<PhpClass> queue = new ArrayList<PhpClass>(set);
        // Breadth-first over interfaces and traits: a shown element gets an edge (INCLUDE for a
        // trait, REALIZATION otherwise) and is not followed further; a hidden one is replaced by
        // the interfaces it implements.
        while (!queue.isEmpty()) {
          PhpClass inter = queue.get(0);
          if (findNode(inter) != null) {
            DiagramNode<PsiElement> node1 = findNode(cls);
            DiagramNode<PsiElement> node2 = findNode(inter);
            if (node1 != null && node2 != null && node1 != node2) {
              addEdge(node1, node2, inter.isTrait() ? PhpUmlRelationships.INCLUDE : PhpUmlRelationships.REALIZATION);
            }
            queue.remove(inter);
            continue;
          }
          queue.remove(inter);
          ContainerUtil.addAll(queue, inter.getImplementedInterfaces());
        }
      }

    }

    // Done last so that elements equal to old ones are swapped for the old instances before the
    // diagram reads the sets.
    mergeWithBackup(myNodes, myNodesOld);
    mergeWithBackup(myEdges, myEdgesOld);
    mergeWithBackup(myDependencyEdges, myDependencyEdgesOld);
  }

  /**
   * Writes to myEdges only; dependency edges are never created through this path.
   */
  public void addEdge(DiagramNode<PsiElement> srcNode, DiagramNode<PsiElement> trgNode, DiagramRelationshipInfo info) {
    addEdge(srcNode, trgNode, info, myEdges);
  }

  private Set<PhpClass> getAllClasses() {
    final Set<PhpClass> classes = new HashSet<>();
    for (SmartPsiElementPointer<PhpClass> cls : classesAddedByUser.values()) {
      classes.add(cls.getElement());
    }
    // Pointers whose element is gone resolve to null, which is removed here.
    classes.remove(null);

    Set<PhpClass> delClasses = new HashSet<>();
    classes.remove(null);
    for (PhpClass cls : classes) {
      // Invalid classes are collected first and removed after the loop, since removing while
      // iterating the set would throw.
      if (!cls.isValid()) {
        delClasses.add(cls);
      }
    }

    for (SmartPsiElementPointer<PhpClass> cls : classesRemovedByUser.values()) {
      // Classes the user removed are dropped even if they are also in the added map.
      classes.remove(cls.getElement());
    }
    classes.removeAll(delClasses);
    return classes;
  }

  /**
   * Finds the node that presents the given element in the model
   *
   * @param phpClass element used to find presented node
   * @return the matching node, or null if the model doesn't contain the element
   */
  @Nullable
  public DiagramNode<PsiElement> findNode(PsiElement phpClass) {
    // Nodes are matched by FQN, not identity, so a fresh PSI element for the same class finds its
    // node; a node whose FQN is null never matches.
    for (DiagramNode<PsiElement> node : myNodes) {
      PsiElement psiElement = node.getIdentifyingElement();
      String fqn = PhpUmlUtil.getFQN(psiElement);
      if (fqn != null && fqn.equals(PhpUmlUtil.getFQN(phpClass))) {
        return node;
      }
    }

    // With no node found, the directory entry stored under the same FQN is tried; the identity
    // check avoids recursing on the directory itself.
    SmartPsiElementPointer<PsiDirectory> dir = directoriesAddedByUser.get(PhpUmlUtil.getFQN(phpClass));
    if (dir != null && dir.getElement() != phpClass) {
      // find recursively
      return findNode(dir.getElement());
    }
    return null;
  }

  public boolean contains(PhpClass phpClass) {
    return findNode(phpClass) != null;
  }

  @Override
  public void dispose() {
  }

  public void removeElement(PsiElement psiElement) {
    if (psiElement instanceof PhpClass) {
      removeClass(((PhpClass)psiElement));
    }
    else if (psiElement instanceof PsiDirectory) {
      removeDirectory((PsiDirectory)psiElement);
    }
  }

  private void removeClass(PhpClass phpClass) {
    // A class with no node is only dropped from the added map and is not marked as removed, so it
    // can still come back through a parent or file.
    DiagramNode<PsiElement> node = findNode(phpClass);
    if (node == null) {
      classesAddedByUser.remove(phpClass.getFQN());
      return;
    }
    Collection<DiagramEdge<PsiElement>> toDel = new ArrayList<>();
    // Only myEdges are searched; dependency edges touching the node are left as they are.
    for (DiagramEdge<PsiElement> edge : myEdges) {
      if (edge.getTarget() == node || edge.getSource() == node) {
        toDel.add(edge);
      }
    }

    myEdges.removeAll(toDel);
    myNodes.remove(node);

    // Recording the class as removed keeps later rebuilds from showing it again, even if it is
    // reached as a parent of another class.
    classesRemovedByUser.put(phpClass.getFQN(), spManager.createSmartPsiElementPointer(phpClass));
    classesAddedByUser.remove(phpClass.getFQN());
  }

  private void removeDirectory(PsiDirectory directory) {
    DiagramNode<PsiElement> node = findNode(directory);
    if (node == null) {
      directoriesAddedByUser.remove(PhpUmlUtil.getFQN(directory));
      return;
    }

    myNodes.remove(node);
    directoriesAddedByUser.remove(PhpUmlUtil.getFQN(directory));
  }

  @Override
  public boolean hasElement(@Nullable PsiElement element) {
    return element != null && findNode(element) != null;
  }

  @Nullable
  @Override
  public DiagramNode<PsiElement> addElement(@Nullable PsiElement element) {
    // An element already on the diagram is ignored and null is returned.
    if (findNode(element) != null) {
      return null;
    }
    if (element instanceof PhpClass) {
      return addElement((PhpClass)element);
    }
    else if (element instanceof PhpFile) {
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)element);

      // Each class in the file is added with its parents, the same way the constructor does.
      for (PhpClass phpClass : classes) {
        addElement(phpClass);
        Set<PhpClass> parents = getAllParentsForClass(phpClass);
        for (PhpClass parent : parents) {
          addElement(parent);
        }
      }
    }
    else if (element instanceof PsiDirectory) {
      String fqn = PhpUmlUtil.getFQN(element);
      // A directory is only recorded as a collapsed entry; its node appears on the next rebuild.
      directoriesAddedByUser.put(fqn, spManager.createSmartPsiElementPointer(((PsiDirectory)element)));
    }
    // Only the class branch can return a node; files and directories always give null.
    return null;
  }

  @Nullable
  public DiagramNode<PsiElement> addElement(PhpClass phpClass) {
    if (findNode(phpClass) != null) {
      return null;
    }
    // Clearing the removal mark lets isAllowedToShow accept the class again. The returned node is
    // not put in myNodes; the class only shows once the model is rebuilt.
    SmartPsiElementPointer<PhpClass> spPhpClass = spManager.createSmartPsiElementPointer(phpClass);
    String fqn = phpClass.getFQN();
    classesAddedByUser.put(fqn, spPhpClass);
    classesRemovedByUser.remove(fqn);
    return new PhpUmlNode(phpClass, getProvider());
  }

  @Override
  public boolean isPsiListener() {
    return true;
  }

  /**
   * Create new link between two classes.
   * Both of parameters are expected to be PhpUmlNodes with PhpClass as inner item
   *
   * @param from source node
   * @param to   target node
   * @return the created edge, or null if no edge was created
   */
  @Override
  public DiagramEdge<PsiElement> createEdge(@NotNull final DiagramNode<PsiElement> from, @NotNull final DiagramNode<PsiElement> to) {
    // One-element array so the lambda below can write the error message back.
    final String[] errorHolder = new String[1];
    // Both nodes must hold PhpClass elements; any other element fails these casts.
    final PhpClass fromClass = (PhpClass)from.getIdentifyingElement();
    final PhpClass toClass = (PhpClass)to.getIdentifyingElement();
    final PhpClass parent;
    final PhpClass child;
    final DiagramRelationshipInfo relType;
    final String commandName;
    parent = (PhpClass)to.getIdentifyingElement();
    child = (PhpClass)from.getIdentifyingElement();
    if (parent.isInterface()) {
      // The message's choice argument picks the wording: 0 for an interface extending an
      // interface, 1 for a class implementing it.
      relType = child.isInterface() ? PhpUmlRelationships.INTERFACE_GENERALIZATION : PhpUmlRelationships.REALIZATION;
      commandName = PhpBundle.message("0.1.choice.0.extends.1.implements.2", fromClass.getName(),
                                      child.isInterface() ? 0 : 1, toClass.getName());
    }
    else {
      // A class may not extend itself, so no command runs and null is returned.
      if (fromClass.isEquivalentTo(toClass)) {
        return null;
      }
      relType = PhpUmlRelationships.GENERALIZATION;
      commandName = PhpBundle.message("0.extends.1", fromClass.getName(), toClass.getName());
    }

    final Callable<PhpUmlEdge> createEdgeCommand = () -> {
      try {
        // createInheritanceBetween returns an error text or null; an IncorrectOperationException
        // without a message falls back to the generic error.
        errorHolder[0] = PhpUmlUtil.createInheritanceBetween(fromClass, toClass);
      }
      catch (IncorrectOperationException e) {
        errorHolder[0] = e.getMessage() != null ? e.getMessage() : PhpBundle.message("error.cant.create.edge");
      }
      if (errorHolder[0] != null) {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          // In unit-test mode the error is thrown instead of shown in a dialog, so tests see the
          // failure.
          throw new Exception(errorHolder[0]);
        }
        Messages.showErrorDialog(from.getIdentifyingElement().getProject(), errorHolder[0], PhpBundle.message("error.cant.create.edge"));
        return null;
      }

      PhpUmlEdge phpUmlEdge = new PhpUmlEdge(from, to, relType);
      myEdges.add(phpUmlEdge);

      // The edge goes into myEdges first, then the builder reloads the data and redraws.
      getBuilder().queryUpdate().withDataReload().withPresentationUpdate().run();

      // Stubs for the abstract methods the child now inherits are added, so the new inheritance
      // leaves no unimplemented abstract methods behind.
      PhpAddMethodStubsQuickFix.addMethodStubs(child.getProject(), child,
                                               PhpAddMethodStubsQuickFix.getAbstractMethodsFromSuperClass(child).values());
      return phpUmlEdge;
    };

    // Runs as an undoable command on the source class's file; the result is the new edge or null
    // on error.
    return DiagramAction.performCommand(getBuilder(), createEdgeCommand, commandName, null, from.getIdentifyingElement().getContainingFile());
  }


}
