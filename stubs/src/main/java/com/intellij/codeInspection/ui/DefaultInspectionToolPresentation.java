// Stand-in for the platform's DefaultInspectionToolPresentation: keeps the problems one tool found in a run, by
// reference-graph node, and shows and exports them.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.InspectionToolResultExporter;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.ex.InspectionRVContentProvider;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.QuickFixAction;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.lang.annotation.HighlightSeverity;
import org.jdom.Element;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class DefaultInspectionToolPresentation implements InspectionToolPresentation {
  protected final InspectionToolWrapper<?, ?> myToolWrapper;
  protected final GlobalInspectionContextImpl myContext;
  private final Map<RefEntity, CommonProblemDescriptor[]> myProblemElements = new ConcurrentHashMap<>();
  private final Map<RefEntity, String> myContents = new LinkedHashMap<>();
  private final Set<RefEntity> myIgnoredElements = ConcurrentHashMap.newKeySet();
  private volatile boolean myDisposed;

  public DefaultInspectionToolPresentation(InspectionToolWrapper<?, ?> toolWrapper, GlobalInspectionContextImpl context) {
    myToolWrapper = toolWrapper;
    myContext = context;
  }

  @Override
  public InspectionToolWrapper<?, ?> getToolWrapper() {
    return myToolWrapper;
  }

  @Override
  public GlobalInspectionContextImpl getContext() {
    return myContext;
  }

  public RefManager getRefManager() {
    return myContext.getRefManager();
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  /** Records problems found on a node (the ProblemDescriptionsProcessor side of the presentation). */
  public void addProblemElement(RefEntity refElement, CommonProblemDescriptor... descriptors) {
    if (refElement == null || myIgnoredElements.contains(refElement)) return;
    myProblemElements.merge(refElement, descriptors, (old, added) -> {
      CommonProblemDescriptor[] all = java.util.Arrays.copyOf(old, old.length + added.length);
      System.arraycopy(added, 0, all, old.length, added.length);
      return all;
    });
  }

  @Override
  public Map<RefEntity, CommonProblemDescriptor[]> getProblemElements() {
    return myProblemElements;
  }

  /** Forgets the nodes shown, before they are found again. */
  protected synchronized void clearContents() {
    myContents.clear();
  }

  /** Shows the node, grouped under the given package (or namespace) name. */
  protected synchronized void registerContentEntry(RefEntity refEntity, String packageName) {
    myContents.put(refEntity, packageName);
  }

  /** The nodes shown become the nodes with problems; those no longer shown drop out. */
  protected synchronized void updateProblemElements() {
    myProblemElements.keySet().retainAll(myContents.keySet());
    for (RefEntity entity : myContents.keySet()) {
      myProblemElements.putIfAbsent(entity, new CommonProblemDescriptor[0]);
    }
  }

  public boolean isSuppressed(RefElement element) {
    return element.isSuppressed(myToolWrapper.getShortName());
  }

  @Override
  public void updateContent() {
  }

  @Override
  public HTMLComposerImpl getComposer() {
    return new HTMLComposerImpl() {
      @Override
      public void compose(StringBuilder buf, RefEntity refEntity) {
        compose(buf, refEntity, true);
      }

      @Override
      public void compose(StringBuilder buf, RefEntity refEntity, boolean toExternalHtml) {
        genPageHeader(buf, refEntity);
        CommonProblemDescriptor[] descriptors = myProblemElements.get(refEntity);
        if (descriptors == null || descriptors.length == 0) {
          appendNoProblems(buf);
          return;
        }
        startList(buf);
        for (CommonProblemDescriptor descriptor : descriptors) {
          startListItem(buf);
          buf.append(descriptor.getDescriptionTemplate());
          doneListItem(buf);
        }
        doneList(buf);
      }
    };
  }

  @Override
  public void exportResults(Consumer<? super Element> resultConsumer, RefEntity refEntity,
                            Predicate<? super CommonProblemDescriptor> excludedDescriptions) {
    CommonProblemDescriptor[] descriptors = myProblemElements.get(refEntity);
    if (descriptors == null) return;
    for (CommonProblemDescriptor descriptor : descriptors) {
      if (excludedDescriptions.test(descriptor)) continue;
      Element element = refEntity.getRefManager().export(refEntity);
      if (element == null) continue;
      Element problemClass = new Element("problem_class");
      problemClass.setAttribute("id", myToolWrapper.getShortName());
      HighlightSeverity severity = InspectionToolResultExporter.getSeverity(refEntity, null, this);
      if (severity != null) problemClass.setAttribute("severity", severity.getName());
      problemClass.addContent(myToolWrapper.getDisplayName());
      element.addContent(problemClass);
      Element description = new Element("description");
      description.addContent(descriptor.getDescriptionTemplate());
      element.addContent(description);
      resultConsumer.accept(element);
    }
  }

  /**
   * Offers no fix actions for the selected nodes in this stub, unlike the platform, which gathers
   * the fixes of their problems.
   */
  @Override
  public QuickFixAction[] getQuickFixes(RefEntity... refElements) {
    return new QuickFixAction[0];
  }

  @Override
  public void patchToolNode(InspectionTreeNode node, InspectionRVContentProvider provider, boolean showStructure, boolean groupByStructure) {
  }

  /**
   * Always null in this stub, unlike the platform, which takes the tool's severity from the
   * inspection profile.
   */
  @Override
  public HighlightSeverity getSeverity(RefElement refElement) {
    return null;
  }

  @Override
  public RefElementNode createRefNode(RefEntity entity, InspectionTreeModel model, InspectionTreeNode parent) {
    return new RefElementNode(entity, this, parent);
  }

  /** Hides the node's problems from now on. */
  @Override
  public void ignoreElement(RefEntity refEntity) {
    myIgnoredElements.add(refEntity);
    myProblemElements.remove(refEntity);
  }

  @Override
  public void cleanup() {
    myDisposed = true;
    myProblemElements.clear();
    myIgnoredElements.clear();
    clearContents();
  }

  /** The fix of a problem that a saved result names by its hint; none by default. */
  @Override
  public QuickFix<?> findQuickFixes(CommonProblemDescriptor descriptor, RefEntity entity, String hint) {
    // The platform asks a global tool for the fix that the hint names instead.
    return null;
  }

  @Override
  public JComponent getCustomPreviewPanel(RefEntity entity) {
    StringBuilder buf = new StringBuilder();
    getComposer().compose(buf, entity, false);
    return new JEditorPane("text/html", buf.toString());
  }

  @Override
  public boolean showProblemCount() {
    return true;
  }
}
