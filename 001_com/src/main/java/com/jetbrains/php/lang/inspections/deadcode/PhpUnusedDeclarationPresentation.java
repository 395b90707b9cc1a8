/*
 * Presents the results of the PHP unused-declaration global inspection in the inspection results
 * view, the preview panel and exported XML reports. updateContent has the tool compute
 * reachability, then walks every reference element and registers each one that passes the lazily
 * chosen filter, the visibility settings and the entry-point checks, grouped by namespace. Toolbar
 * actions delete, comment out or promote selected elements to entry points. Delete and comment-out
 * record each handled element in an identity map; that map drives node tail text, skipping on
 * export, and the choice between these actions and the undo actions of a dummy entry-points
 * presentation.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.google.common.base.Predicates;
import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.InspectionToolResultExporter;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.ex.EntryPointsManager;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.ex.GlobalInspectionToolWrapper;
import com.intellij.codeInspection.ex.InspectionRVContentProvider;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.QuickFixAction;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.ui.DefaultInspectionToolPresentation;
import com.intellij.codeInspection.ui.InspectionToolPresentation;
import com.intellij.codeInspection.ui.InspectionTree;
import com.intellij.codeInspection.ui.InspectionTreeModel;
import com.intellij.codeInspection.ui.InspectionTreeNode;
import com.intellij.codeInspection.ui.RefElementNode;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.client.ClientSystemInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.profile.codeInspection.ui.DescriptionEditorPane;
import com.intellij.profile.codeInspection.ui.DescriptionEditorPaneKt;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.refactoring.safeDelete.SafeDeleteHandler;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SlowOperations;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.text.DateFormatUtil;
import com.intellij.util.ui.StartupUiUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpCommonRefFilter;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpHierarchyUnreferencedFilter;
import com.jetbrains.php.lang.inspections.deadcode.filters.WeakUnreferencedFilter;
import com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsInspection;
import com.jetbrains.php.lang.inspections.deadcode.ui.PhpDummyEntryPointsEP;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManagerImpl;
import com.jetbrains.php.lang.inspections.reference.PhpMembersToReportOptionsPanel;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.ui.EntryPointsRootNode;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import one.util.streamex.StreamEx;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedDeclarationPresentation extends DefaultInspectionToolPresentation {

  /**
   * Replaces the last segment of a closure's presentable name in the results tree; see
   * modifyPresentableNameForAnonymous.
   */
  @NonNls
  @NotNull
  private final static String CLOSURE_POSTFIX = "::closure";

  @NonNls
  @NotNull
  private final static String ANONYMOUS_POSTFIX = "::anonymous";

  /**
   * Hint values matched in findQuickFixes. They equal the lowercased enum names that
   * getHintsElement writes, so "DELETE" becomes "delete" in an export and maps back to
   * PermanentDeleteOfflineFix here.
   */
  @NonNls
  @NotNull
  private final static String DELETE = "delete";

  @NonNls
  @NotNull
  private final static String COMMENT = "comment";

  /**
   * Elements already deleted or commented out from the view, each with the kind of fix applied.
   * The map is identity-based and concurrent, so keys match by reference, not equals. Only cleanup
   * clears it.
   */
  @NotNull
  private final Map<RefEntity, UnusedDeclarationHint> myFixedElements;

  /**
   * Elements excluded by the user, also matched by identity. cleanup does not clear this set, so
   * exclusions outlive a cleanup of the fixed elements.
   */
  @NotNull
  private final Set<RefEntity> myExcludedElements;

  /**
   * Built once in the constructor, and the same array is returned by every getQuickFixes call that
   * offers the regular actions.
   */
  private final QuickFixAction @NotNull [] myQuickFixActions;

  /**
   * Wrapper for the entry-points subtree. atomicLazy makes concurrent first calls build a single
   * wrapper. The build is deferred, so myContext is already set by the superclass constructor when
   * initialize runs.
   */
  @NotNull
  private final NotNullLazyValue<InspectionToolWrapper<?, ?>> myDummyWrapper =
    NotNullLazyValue.atomicLazy(() -> {
      InspectionToolWrapper<?, ?> wrapper = new GlobalInspectionToolWrapper(new PhpDummyEntryPointsEP());
      wrapper.initialize(myContext);

      return wrapper;
    });

  /**
   * The filter is chosen on first use from the tool's settings at that moment. It then stays fixed
   * for the life of this presentation, even if the setting changes later.
   */
  @NotNull
  private final NotNullLazyValue<PhpCommonRefFilter> myFilter;

  @NotNull
  private final NotNullLazyValue<PhpDeadHTMLComposer> myComposer = NotNullLazyValue.createValue(() -> new PhpDeadHTMLComposer(this));

  public PhpUnusedDeclarationPresentation(@NotNull InspectionToolWrapper<?, ?> toolWrapper, @NotNull GlobalInspectionContextImpl context) {
    super(toolWrapper, context);
    // WeakUnreferencedFilter is used when the tool shows elements used only from entries;
    // otherwise the hierarchy-based filter is used.
    myFilter = NotNullLazyValue.createValue(() -> {
      final PhpUnusedDeclarationInspection tool = getTool();
      return tool.isShowUnusedByEntries()
             ? new WeakUnreferencedFilter(tool, getContext())
             : new PhpHierarchyUnreferencedFilter(tool, getContext());
    });
    // Both collections are identity-based and concurrent, because tree nodes, background updates
    // and actions read and write them.
    myFixedElements = ConcurrentCollectionFactory.createConcurrentIdentityMap();
    myExcludedElements = ConcurrentCollectionFactory.createConcurrentIdentitySet();
    myQuickFixActions = new QuickFixAction[]{
      new PermanentDeleteAction(toolWrapper),
      new CommentOutBinAction(toolWrapper),
      new MoveToEntriesAction(toolWrapper),
    };
  }

  @NotNull
  public PhpCommonRefFilter getFilter() {
    return myFilter.getValue();
  }

  @Override
  @NotNull
  public PhpDeadHTMLComposer getComposer() {
    return myComposer.getValue();
  }

  /**
   * The cast holds only while this presentation is created for a PhpUnusedDeclarationInspection
   * wrapper; any other tool would throw ClassCastException here.
   */
  @NotNull
  private PhpUnusedDeclarationInspection getTool() {
    return (PhpUnusedDeclarationInspection)getToolWrapper().getTool();
  }

  public boolean isExcluded(@NotNull RefEntity entity) {
    return myExcludedElements.contains(entity);
  }

  public void amnesty(@NotNull RefEntity element) {
    myExcludedElements.remove(element);
  }

  public void exclude(@NotNull RefEntity element) {
    myExcludedElements.add(element);
  }

  @Override
  public void exportResults(@NotNull final Consumer<? super Element> resultConsumer,
                            @NotNull RefEntity refEntity,
                            @NotNull Predicate<? super CommonProblemDescriptor> excludedDescriptions) {
    // Only PHP reference elements are exported; any other entity produces no output, not even the
    // superclass's descriptors.
    if (refEntity instanceof final PhpRefElement refElement) {
      // Elements already deleted or commented out, and elements the filter rejects, get no
      // dead-code entry, but still fall through to the superclass export below.
      if (!myFixedElements.containsKey(refEntity) &&
          getFilter().accepts(refElement)) {
        // These early returns also skip super.exportResults, so invalid, entry-point and hidden
        // elements export nothing at all.
        if (!refElement.isValid() || skipEntryPoints(refElement) || ignoreForPresentation(refElement)) return;
        Element element = refEntity.getRefManager().export(refEntity);
        if (element == null) return;
        // Child order in the exported element: problem_class, then the offered fix hints, then the
        // text synopsis.
        element.addContent(getProblemClassElement(refElement));
        element.addContent(getHintsElement());
        element.addContent(getDescriptionElement(refElement));

        resultConsumer.accept(element);
      }

      super.exportResults(resultConsumer, refEntity, excludedDescriptions);
    }
  }

  @NotNull
  private Element getProblemClassElement(@NotNull PhpRefElement refElement) {
    @NonNls Element problemClassElement = new Element("problem_class");

    problemClassElement.setAttribute("id", myToolWrapper.getShortName());

    // When no severity can be found, the severity and attribute_key attributes are left out, and
    // the element carries only the id and the fixed message.
    final HighlightSeverity severity = getSeverity(refElement);
    if (severity != null) {
      problemClassElement.setAttribute("severity", severity.myName);
      problemClassElement.setAttribute("attribute_key", HighlightInfoType.UNUSED_SYMBOL.getAttributesKey().getExternalName());
    }

    problemClassElement.addContent(AnalysisBundle.message("inspection.export.results.dead.code"));
    return problemClassElement;
  }

  /**
   * True hides the element from the view and from export: common-library elements, uninitialized
   * ones, traversable ones not yet traversed, those whose visibility the options panel rejects,
   * and getter/setter methods when that suppression is on.
   */
  private boolean ignoreForPresentation(@NotNull PhpRefElement refElement) {
    return refElement.isFromCommon() ||
           !refElement.isInitialized() ||
           refElement.isTraversable() && !refElement.isTraversed() ||
           !compareVisibilities(refElement, getTool().getMembersToReportPanel()) ||
           isSuppressedMethod(refElement, getTool());
  }

  /**
   * Decides whether a ref or PSI element counts as used by configuration. Anything other than a
   * PhpRefElement or PhpNamedElement is rejected. Suppressed getters/setters, and elements whose
   * custom doc tags overlap the project's suppressed annotations, are accepted before the tool's
   * own entry-point check is consulted.
   */
  public static boolean acceptedByPatterns(@NotNull PsiElement dataHolder,
                                           @NotNull PhpUnusedDeclarationInspection tool) {
    if (!(dataHolder instanceof PhpRefElement) && !(dataHolder instanceof PhpNamedElement)) return false;

    Collection<String> annotations =
      dataHolder instanceof PhpRefElement ? getCustomDocTags((PhpRefElement)dataHolder) : getCustomDocTags((PhpNamedElement)dataHolder);

    if (isSuppressedMethod(dataHolder, tool)) return true;

    // The cast assumes the project's entry points manager is the PhpEntryPointsManagerImpl
    // implementation.
    if (ContainerUtil.intersects(((PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(dataHolder.getProject())).getSuppressedAnnotations(),
                                                                          annotations)) return true;

    return dataHolder instanceof PhpRefElement
           ? tool.isSuitedForEntryPoint((RefElement)dataHolder)
           : tool.isSuitedForEntryPoint(dataHolder);
  }

  /**
   * A ref whose PHP element is not a named element has no doc comment to inspect, so it yields an
   * empty set.
   */
  private static Collection<String> getCustomDocTags(PhpRefElement holder) {
    final PhpNamedElement element = ObjectUtils.tryCast(holder.getPhpElement(), PhpNamedElement.class);

    return element != null ? getCustomDocTags(element) : Collections.emptySet();
  }

  @NotNull
  public static Collection<String> getCustomDocTags(@NotNull PhpNamedElement element) {
    final PhpDocComment comment = element.getDocComment();
    if (comment == null) return Collections.emptySet();

    final Collection<String> docTags = new HashSet<>();

    PhpDocUtil.consumeTagElementsByName(comment, null, tag -> {
      final String name = tag.getName();
      if (!PhpDocUtil.ALL_TAGS_SET.contains(name)) docTags.add(name);
    });

    return docTags;
  }

  /**
   * Applies only when getter/setter suppression is enabled and the holder is a method, as PSI or
   * as a ref; every other holder returns false. A PhpRefMethod is read through
   * PhpRefElement.getName, a Method through PhpNamedElement.getName.
   */
  static boolean isSuppressedMethod(@NotNull UserDataHolder dataHolder,
                                    @NotNull PhpUnusedDeclarationInspection tool) {
    if (tool.isSuppressedGettersSetters() &&
        (dataHolder instanceof Method ||
         dataHolder instanceof PhpRefMethod)) {
      final String name = dataHolder instanceof PhpRefElement ? ((PhpRefElement)dataHolder).getName() : ((PhpNamedElement)dataHolder).getName();

      return isAcceptedByGettersSetters(name);
    }

    return false;
  }

  private static boolean isAcceptedByGettersSetters(@NotNull String name) {
    // A case-insensitive prefix test only: "getName", "SETUP" and "settle" all match, while
    // "isReady" does not.
    return StringUtil.startsWithIgnoreCase(name, "get") || StringUtil.startsWithIgnoreCase(name, "set");
  }

  public boolean containsInFixed(@NotNull RefEntity refEntity) {
    return myFixedElements.containsKey(refEntity);
  }

  @Override
  public QuickFixAction @NotNull [] getQuickFixes(final RefEntity @NotNull ... refElements) {
    // The regular actions are offered when at least one selected element is still a live, unfixed
    // element the filter accepts. When every selected element was already fixed or is filtered
    // out, the entry-points presentation supplies the fixes instead; for example, a selection of
    // only deleted elements gets that presentation's actions.
    PhpCommonRefFilter refFilter = getFilter();

    boolean anyAvailableForDeletion = Arrays.stream(refElements).anyMatch(
      element -> element instanceof PhpRefElement && refFilter.accepts(((PhpRefElement)element)) &&
                 !myFixedElements.containsKey(element) && element.isValid()
    );

    return anyAvailableForDeletion ? myQuickFixActions : getUndoQuickFixes(refElements);
  }

  private QuickFixAction @NotNull [] getUndoQuickFixes(final RefEntity @NotNull ... refEntities) {
    final InspectionToolPresentation toolPresentation = myContext.getPresentation(getEntryPointsWrapperValue());
    return toolPresentation.getQuickFixes(refEntities);
  }

  @Override
  public void patchToolNode(@NotNull InspectionTreeNode node, @NotNull InspectionRVContentProvider provider, boolean showStructure,
                            boolean groupByStructure) {
    // Creates or reuses the custom entry-points node keyed by the dummy wrapper under this tool's
    // node. Its presentation is refreshed before its content is appended, so the subtree reflects
    // the current entry points.
    final InspectionTreeModel model = myContext.getView().getTree().getInspectionTreeModel();
    final InspectionTreeNode epNode =
      model.createCustomNode(getEntryPointsWrapperValue(), () -> new EntryPointsRootNode(getEntryPointsWrapperValue(), myContext, node), node);
    final InspectionToolPresentation presentation = myContext.getPresentation(getEntryPointsWrapperValue());
    presentation.updateContent();

    provider.appendToolNodeContent(myContext, getEntryPointsWrapperValue(), epNode, true, groupByStructure);
  }

  @NotNull
  public InspectionToolWrapper<?, ?> getEntryPointsWrapperValue() {
    return myDummyWrapper.getValue();
  }

  @Nullable
  @Override
  public HighlightSeverity getSeverity(@NotNull RefElement refElement) {
    // The severity follows the PHP unused-symbols inspection settings for the refined element's
    // file. Only when the element has no containing file does it fall back to the superclass.
    final RefElement element = (RefElement)refElement.getRefManager().getRefinedElement(refElement);
    final PsiElement psiFile = element.getPointer().getContainingFile();
    if (psiFile != null) {
      return PhpUnusedSymbolsInspection.getPhpDeadCodeSeverity(psiFile.getProject(), psiFile);
    }
    return super.getSeverity(refElement);
  }

  @NotNull
  @Override
  public RefElementNode createRefNode(@Nullable final RefEntity entity, @NotNull InspectionTreeModel model, @NotNull InspectionTreeNode parent) {
    PhpCommonRefFilter refFilter = getFilter();
    // The anonymous node reads myFixedElements on each call, so a fix applied from the view
    // changes the tail text and the applied flag without rebuilding the node.
    return new RefElementNode(entity, this, parent) {
      @Nullable
      @Override
      public String getTailText() {
        final RefEntity element = getElement();
        final UnusedDeclarationHint hint = element == null ? null : myFixedElements.get(element);
        // A fixed element shows the "deleted" or "commented out" description in place of its usual
        // tail text.
        return hint != null ? hint.getDescription() : super.getTailText();
      }

      @NotNull
      @Override
      protected String calculatePresentableName() {
        return modifyPresentableNameForAnonymous(entity, super.calculatePresentableName());
      }

      @Override
      public boolean isQuickFixAppliedFromView() {
        final RefEntity element = getElement();
        return element != null && myFixedElements.containsKey(element);
      }

      @Override
      protected void visitProblemSeverities(@NotNull Object2IntMap<HighlightDisplayLevel> counter) {
        // The filter check runs inside a read action, under a marker that tolerates a known slow
        // operation. Only elements it accepts add one to the count for their severity level;
        // Math::addExact throws instead of wrapping if a count ever overflows.
        boolean isAccepted = entity instanceof PhpRefElementImpl &&
                             ReadAction.compute(() -> {
                               try (AccessToken ignore = SlowOperations.knownIssue("WI-79124")) {
                                 return refFilter.accepts(((PhpRefElement)entity));
                               }
                             });
        if (isAccepted) {
          final HighlightSeverity severity = InspectionToolResultExporter.getSeverity(entity, null, getPresentation());
          HighlightDisplayLevel level = HighlightDisplayLevel.find(severity);
          counter.mergeInt(level, 1, Math::addExact);
        }
        super.visitProblemSeverities(counter);
      }
    };
  }

  @NotNull
  protected @NlsSafe String modifyPresentableNameForAnonymous(@Nullable RefEntity entity, @NotNull @NlsSafe String presentableName) {
    // Anonymous classes and closures have generated names, so they are shown as the parent
    // qualified part of the name followed by "::anonymous" or "::closure".
    if (entity instanceof PhpRefClass && ((PhpRefClass)entity).isAnonymous()) {
      return PhpLangUtil.getParentQualifiedName(presentableName) + ANONYMOUS_POSTFIX;
    }

    if (entity instanceof PhpRefFunction && ((PhpRefFunction)entity).isClosure()) {
      return PhpLangUtil.getParentQualifiedName(presentableName) + CLOSURE_POSTFIX;
    }

    return presentableName;
  }

  /**
   * Null is never resolved; otherwise an element counts as resolved only once it is in the fixed
   * map.
   */
  public boolean isProblemResolved(@Nullable RefEntity entity) {
    return entity != null && (myFixedElements.containsKey(entity));
  }

  /**
   * Synchronized so that two refreshes cannot clear and refill the content at the same time.
   * Reachability must be computed before the walk, because the filter and the entry-point checks
   * depend on its result.
   */
  @Override
  public synchronized void updateContent() {
    final PhpUnusedDeclarationInspection tool = getTool();
    tool.checkForReachableRefs(getContext());

    clearContents();

    getContext().getRefManager().iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull RefEntity refEntity) {
        final PhpRefElement refElement = ObjectUtils.tryCast(refEntity, PhpRefElement.class);

        if (refElement != null) {
          // Resolved items (fixed, excluded or suppressed) are dropped only when the view's option
          // to filter them is on; otherwise they stay listed.
          if (getContext().getUIOptions().FILTER_RESOLVED_ITEMS &&
              (myFixedElements.containsKey(refElement) || isExcluded(refEntity) || isSuppressed(refElement))) {
            return;
          }

          if (ignoreForPresentation(refElement)) return;

          if (refElement.isValid() && getFilter().accepts(refElement)) {
            final PhpNamedElement psiElement = ObjectUtils.tryCast(refElement.getPsiElement(), PhpNamedElement.class);

            // Elements without named PSI, and entry points, are not registered. The rest are
            // grouped under their namespace name.
            if (psiElement != null && !skipEntryPoints(refElement)) {
              registerContentEntry(refEntity, psiElement.getNamespaceName());
            }
          }
        }
      }
    });

    updateProblemElements();
  }

  /**
   * The tool's entry-point rule decides; an element that counts as an entry point is left out of
   * the view and the export.
   */
  protected boolean skipEntryPoints(PhpRefElement refElement) {
    return getTool().isSuitedForEntryPoint(refElement);
  }

  @Override
  public void ignoreElement(@NotNull RefEntity refEntity) {
    // Decides whether ignoring may proceed. Descriptors whose PSI is the element itself, or a
    // parameter directly under it, belong to this element; the others are collected as foreign.
    // When every descriptor is foreign (for example, all 3 of 3), the call returns without
    // ignoring anything. If even one of 3 belongs to the element (2 foreign), super.ignoreElement
    // runs.
    if (refEntity instanceof RefElement) {
      final CommonProblemDescriptor[] descriptors = getProblemElements().get(refEntity);
      if (descriptors != null) {
        List<CommonProblemDescriptor> foreignDescriptors = new ArrayList<>();
        for (CommonProblemDescriptor descriptor : descriptors) {
          if (descriptor instanceof ProblemDescriptor) {
            // Each PSI lookup is wrapped in its own read action because this method may be called
            // off the read-action thread.
            final PsiElement psiElement = ReadAction.compute(() -> ((RefElement)refEntity).getPsiElement());
            PsiElement problemElement = ReadAction.compute(() -> ((ProblemDescriptor)descriptor).getPsiElement());
            if (problemElement == psiElement ||
                problemElement instanceof Parameter && ReadAction.compute(problemElement::getParent) == psiElement) continue;
          }
          foreignDescriptors.add(descriptor);
        }
        if (foreignDescriptors.size() == descriptors.length) {
          return;
        }
      }
    }
    super.ignoreElement(refEntity);
  }

  @Override
  public void cleanup() {
    super.cleanup();
    // The fixed map is cleared after the superclass cleanup, so later sessions start with no
    // elements marked as deleted or commented out.
    myFixedElements.clear();
  }

  @Override
  @Nullable
  public QuickFix<?> findQuickFixes(@NotNull CommonProblemDescriptor problemDescriptor, RefEntity entity, String hint) {
    if (entity instanceof RefElement) {
      if (DELETE.equals(hint)) {
        return new PermanentDeleteOfflineFix((RefElement)entity);
      }

      if (COMMENT.equals(hint)) {
        return new CommentOutOfflineFix((RefElement)entity);
      }

      return super.findQuickFixes(problemDescriptor, entity, hint);
    }
    return null;
  }

  /**
   * The fix kinds recorded for fixed elements. Each constant's lowercased name becomes an export
   * hint, and its description becomes the node tail text.
   */
  private enum UnusedDeclarationHint {
    COMMENT {
      @Override
      @NotNull
      public @Nls String getDescription() {
        return PhpBundle.message("dead.code.commented.out");
      }
    }, DELETE {
      @Override
      public @Nls @NotNull String getDescription() {
        return PhpBundle.message("dead.code.deleted");
      }
    };

    @Nls
    @NotNull
    public abstract String getDescription();
  }

  @Override
  @NotNull
  public JComponent getCustomPreviewPanel(@NotNull RefEntity entity) {
    // The tooltip shows the "qualifiedname" attribute of the link under the mouse, or nothing when
    // the pointer is outside the text or not over a link.
    final DescriptionEditorPane htmlView = new DescriptionEditorPane() {
      @Override
      public String getToolTipText(MouseEvent evt) {
        int pos = viewToModel(evt.getPoint());
        if (pos >= 0) {
          HTMLDocument doc = (HTMLDocument)getDocument();
          javax.swing.text.Element elem = doc.getCharacterElement(pos);
          AttributeSet a = elem.getAttributes();
          SimpleAttributeSet anchor = (SimpleAttributeSet)a.getAttribute(HTML.Tag.A);
          if (anchor != null) {
            return (String)anchor.getAttribute("qualifiedname");
          }
        }
        return null;
      }
    };
    htmlView.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      protected void hyperlinkActivated(@NotNull HyperlinkEvent e) {
        final URL url = e.getURL();
        if (url == null) return;

        // The link's fragment carries the target offset and must be a decimal integer, or parseInt
        // throws NumberFormatException. The part before the last "#" is the file URL, which is
        // looked up by the file manager first and then by the full URL.
        final int offset = Integer.parseInt(url.getRef());
        String fileURL = StringUtil.substringBeforeLast(url.toExternalForm(), "#");
        final VirtualFile vFile = ObjectUtils.chooseNotNull(VirtualFileManager.getInstance().findFileByUrl(fileURL), VfsUtil.findFileByURL(url));
        if (vFile != null) {
          final Project project = entity.getRefManager().getProject();
          PsiNavigationSupport.getInstance().createNavigatable(project, vFile, offset).navigate(true);
        }
      }
    });
    // Style rules are added before the HTML is read into the pane, so the composed markup is
    // rendered with them.
    configureDeadCodeStyles(htmlView);
    final StringBuilder buf = new StringBuilder();
    getComposer().compose(buf, entity, false);
    DescriptionEditorPaneKt.readHTML(htmlView, buf.toString());
    return ScrollPaneFactory.createScrollPane(htmlView, true);
  }

  @Override
  public boolean showProblemCount() {
    return false;
  }

  @NotNull
  private static Element getDescriptionElement(@NotNull RefElement refEntity) {
    Element descriptionElement = new Element("description");
    final StringBuilder buf = new StringBuilder();

    // The report description is the plain synopsis text from the HTML composer, not the full
    // preview markup.
    PhpDeadHTMLComposer.appendProblemSynopsis(refEntity, buf);
    descriptionElement.addContent(buf.toString());

    return descriptionElement;
  }

  private static void configureDeadCodeStyles(DescriptionEditorPane htmlView) {
    final StyleSheet css = ((HTMLEditorKit)htmlView.getEditorKit()).getStyleSheet();
    // The sizes are scaled for the screen; at a 2.0 scale, 9 becomes 18px and 10 becomes 20px. The
    // code font follows the label font family.
    css.addRule("p.problem-description-group {text-indent: " + JBUIScale.scale(9) + "px;font-weight:bold;}");
    css.addRule("div.problem-description {margin-left: " + JBUIScale.scale(9) + "px;}");
    css.addRule("ul {margin-left:" + JBUIScale.scale(10) + "px;text-indent: 0}");
    css.addRule("code {font-family:" + StartupUiUtil.getLabelFont().getFamily() + "}");
  }

  @NotNull
  private static Element getHintsElement() {
    @NonNls Element hintsElement = new Element("hints");

    // One hint per fix kind, written as its lowercased name.
    StreamEx.of(UnusedDeclarationHint.values())
      .map(UnusedDeclarationHint::name)
      .map(StringUtil::toLowerCase)
      .map(hint -> {
          @NonNls Element hintElement = new Element("hint");
          hintElement.setAttribute("value", hint);
          return hintElement;
        })
      .forEach(hintsElement::addContent);

    return hintsElement;
  }

  /**
   * An element the options panel rejects is never reported. A kind that cannot be compared by
   * visibility is always reported. Otherwise a public accepted visibility reports everything, and
   * narrower settings defer to the owner-chain comparison.
   */
  public static boolean compareVisibilities(@NotNull UserDataHolder listOwner,
                                            @NotNull PhpMembersToReportOptionsPanel membersToReportOptionsPanel) {
    if (!membersToReportOptionsPanel.isAccepted(listOwner)) return false;

    if (membersToReportOptionsPanel.isComparableByVisibility(listOwner)) {
      PhpModifier.Access declaredModifier = membersToReportOptionsPanel.getAcceptedVisibility(listOwner);

      return declaredModifier.isPublic() || compareVisibilities(listOwner, declaredModifier);
    }

    return true;
  }

  /**
   * A closure takes its visibility from an enclosing method. PSI functions climb to the nearest
   * Method, stopping at a class. Refs climb their owner chain until they reach a PhpRefMethod or
   * leave RefEntity types. When nothing is found, the closure is reported.
   */
  protected static boolean compareVisibilitiesOfClosures(@NotNull UserDataHolder listOwner,
                                                       @NotNull PhpModifier.Access declaredModifier) {
    Object o = listOwner;

    if (o instanceof Function) {
      o = PhpPsiUtil.getParentByCondition((PsiElement)o, Method.INSTANCEOF, PhpClass.INSTANCEOF);
    }

    while (!(o instanceof PhpRefMethod) && o instanceof RefEntity) {
      o = ((RefEntity)o).getOwner();
    }

    if (o != null) {
      return compareVisibilitiesOfClassMembers((UserDataHolder)o, declaredModifier);
    }

    return true;
  }

  /**
   * Walks outward through enclosing members and returns true at the first one whose access
   * satisfies isEqualOrWeakerThan against the declared setting. Ref members climb by owner; PSI
   * members climb to the enclosing method, stopping at a class. If no member on the chain matches,
   * the result is false.
   */
  protected static boolean compareVisibilitiesOfClassMembers(@NotNull UserDataHolder listOwner,
                          @NotNull PhpModifier.Access declaredModifier) {
    Object o = listOwner;

    while (o instanceof PhpRefClassMember) {
      PhpModifier.Access currentVisibilityModifier = ((PhpRefClassMember)o).getAccessModifier().getAccess();

      if (declaredModifier.isEqualOrWeakerThan(currentVisibilityModifier)) {
        return true;
      }

      o = ((PhpRefClassMember)o).getOwner();
    }

    while (o instanceof PhpClassMember) {
      if (declaredModifier.isEqualOrWeakerThan(((PhpClassMember)o).getModifier().getAccess())) {
        return true;
      }

      o = PhpPsiUtil.getParentByCondition((PsiElement)o, Method.INSTANCEOF, PhpClass.INSTANCEOF);
    }

    return false;
  }

  protected static boolean compareVisibilities(@NotNull UserDataHolder listOwner,
                                               @NotNull PhpModifier.Access declaredModifier) {
    // Class members are compared along their owner chain, and closures through their enclosing
    // method. Non-closure functions and all other kinds fall to false.
    if (listOwner instanceof PhpRefClassMember || listOwner instanceof PhpClassMember) {
      return compareVisibilitiesOfClassMembers(listOwner, declaredModifier);
    }

    if (listOwner instanceof PhpRefFunction || listOwner instanceof Function) {
      final boolean isClosure = listOwner instanceof PhpRefFunction
                                ? ((PhpRefFunction)listOwner).isClosure()
                                : ((Function)listOwner).isClosure();

      if (isClosure) {
        return compareVisibilitiesOfClosures(listOwner, declaredModifier);
      }
    }

    return false;
  }

  /**
   * Offline comment-out fix, used when results are re-opened from an exported report. It also
   * holds the static helpers the comment-out action uses for computing ranges and inserting
   * markers.
   */
  private static class CommentOutOfflineFix implements QuickFix {
    @NotNull final RefElement myElement;

    CommentOutOfflineFix(@NotNull RefElement element) {
      myElement = element;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getCommentOutQuickFix();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull CommonProblemDescriptor descriptor) {
      final PsiElement psiElement = myElement.getPsiElement();

      // Does nothing when the ref element is invalid or its PSI is gone.
      if (myElement.isValid() && psiElement != null) {
        commentOutDead(psiElement);
      }
    }

    static void commentOutDead(@NotNull PsiElement psiElement) {
      final PsiFile psiFile = psiElement.getContainingFile();
      if (psiFile != null) {
        Document doc = PsiDocumentManager.getInstance(psiElement.getProject()).getDocument(psiFile);
        if (doc != null) {
          final TextRange textRange = psiElement.getTextRange();
          // The start offset is first moved past any existing dead-code marker lines, so a block
          // that was already marked is not marked again at the same place.
          insertOutDeadComment(doc, TextRange.create(getStartOffset(doc, textRange.getStartOffset()), textRange.getEndOffset()));
        }
      }
    }

    /**
     * Smart pointers are stored per document instead of fixed ranges, so each range follows the
     * text shifts caused by markers inserted earlier in the same document.
     */
    static void attachTextRangeToComment(@NotNull PsiElement psiElement, @NotNull MultiMap<Document, SmartPsiElementPointer<?>> map) {
      final PsiFile psiFile = psiElement.getContainingFile();
      if (psiFile != null) {
        final Document doc = PsiDocumentManager.getInstance(psiElement.getProject()).getDocument(psiFile);
        if (doc != null) {
          map.putValue(doc, SmartPointerManager.createPointer(psiElement));
        }
      }
    }

    @Nullable
    static PsiElement getElementToComment(@NotNull PsiElement psiElement) {
      // Fields and constants are commented through their parent, so the whole declaration
      // statement is covered rather than the bare name.
      return psiElement instanceof Field || psiElement instanceof Constant ? psiElement.getParent() : psiElement;
    }

    static int getStartOffset(@NotNull Document doc, int startOffset) {
      final CharSequence chars = doc.getCharsSequence();
      // While the text at the offset starts with the dead-code marker, the offset moves to the
      // first non-blank character of the next line, skipping stacked marker lines.
      while (CharArrayUtil.regionMatches(chars, startOffset, AnalysisBundle.message("inspection.dead.code.comment"))) {
        final int line = doc.getLineNumber(startOffset) + 1;
        if (line < doc.getLineCount()) {
          startOffset = CharArrayUtil.shiftForward(chars, doc.getLineStartOffset(line), " \t");
        }
      }
      return startOffset;
    }

    static void insertOutDeadComment(@NotNull Document doc, @NotNull Segment textRange) {
      // In unit test mode no timestamp is inserted. Otherwise every character outside printable
      // non-space ASCII, such as a non-breaking space from the locale format, becomes a plain
      // space.
      final String date = ApplicationManager.getApplication().isUnitTestMode() ? "" : 
        DateFormatUtil.formatDateTime(new Date()).replaceAll("\\P{Graph}", " ");
      final int startOffset = getStartOffset(doc, textRange.getStartOffset());
      final int line1 = doc.getLineNumber(startOffset);
      // The range end is reduced by one, so a range ending exactly at a line start does not pull
      // that next line into the block.
      final int line2 = doc.getLineNumber(textRange.getEndOffset() - 1);
      if (line1 == line2) {
        doc.insertString(startOffset, AnalysisBundle.message("inspection.dead.code.date.comment", date));
      }
      else {
        for (int i = line1; i <= line2; i++) {
          doc.insertString(doc.getLineStartOffset(i), "//");
        }
        doc.insertString(doc.getLineStartOffset(line1), AnalysisBundle.message("inspection.dead.code.start.comment", date));
        doc.insertString(doc.getLineEndOffset(Math.min(line2 + 1, doc.getLineCount() - 1)), "\n");
        doc.insertString(doc.getLineEndOffset(Math.min(line2 + 2, doc.getLineCount() - 1)), AnalysisBundle.message("inspection.dead.code.stop.comment", date));
      }
    }

    /**
     * For each document, ranges enclosed by another collected range are dropped. The survivors are
     * widened to include their doc comments, and only then are markers inserted. For example, with
     * [10,50] and [20,30], only [10,50] is commented. The pointers keep later ranges correct while
     * earlier insertions shift the text.
     */
    private static void insertCommentsLazy(@NotNull final MultiMap<Document, SmartPsiElementPointer<?>> textRangesToCommentMap) {
      for (Document document : textRangesToCommentMap.keySet()) {

        Collection<SmartPsiElementPointer<?>> textRangesToComment = textRangesToCommentMap.get(document);
        List<SmartPsiElementPointer<?>> pointersWithoutOverlaps = new SmartList<>();

        for (SmartPsiElementPointer<?> elementPointer : textRangesToComment) {

          Segment currentRange = elementPointer.getPsiRange();

          // A pointer whose element no longer has a range is skipped.
          if (currentRange == null) continue;

          // The enclosure test compares a range only against ranges that differ from it in both
          // start and end offsets.
          boolean notContainsInOtherRanges = textRangesToComment.stream()
                                                                .map(SmartPsiElementPointer::getPsiRange)
                                                                .filter(Objects::nonNull)
                                                                .filter(range -> currentRange.getStartOffset() != range.getStartOffset() &&
                                                                                 currentRange.getEndOffset()   != range.getEndOffset()
                                                                )
                                                                .noneMatch(
                                                                  textRange -> textRange.getStartOffset() <= currentRange.getStartOffset() &&
                                                                               textRange.getEndOffset()   >= currentRange.getEndOffset()
                                                                );

          if (notContainsInOtherRanges) {
            PsiElement element = elementPointer.getElement();
            // Only PHP PSI elements are commented; a pointer to any other element type is dropped.
            if (element instanceof PhpPsiElement) {
              pointersWithoutOverlaps.add(getRangeWithPhpDoc(elementPointer, element));
            }
          }
        }

        for (SmartPsiElementPointer<?> pointer : pointersWithoutOverlaps) {
          Segment currentSegment = pointer.getRange();
          if (currentSegment != null) {
            insertOutDeadComment(document, currentSegment);
          }
        }
      }
    }

    @NotNull
    private static SmartPsiElementPointer<?> getRangeWithPhpDoc(@NotNull SmartPsiElementPointer<?> elementPointer, @NotNull PsiElement element) {
      final PsiElement originalElement = getElementToComment(element);
      if (originalElement != null) {
        if (element instanceof PhpNamedElement) {
          PhpDocComment docComment = ((PhpNamedElement)element).getDocComment();
          if (docComment != null) {
            // The range is the union of the doc comment and the element to comment. A doc comment
            // at [100,140] above a field statement at [141,170] gives [100,170].
            int startOffset =  Integer.min(docComment.getTextRange().getStartOffset(), originalElement.getTextRange().getStartOffset()),
                endOffset   =  Integer.max(docComment.getTextRange().getEndOffset(),   originalElement.getTextRange().getEndOffset());

            TextRange textRange = TextRange.create(startOffset, endOffset);
            return SmartPointerManager.getInstance(element.getProject()).createSmartPsiFileRangePointer(element.getContainingFile(),
                                                                                                        textRange);
          }
        }
        // Without a doc comment, a field or constant still switches to its parent's range;
        // otherwise the original pointer is kept.
        if (originalElement != element) {
          return SmartPointerManager.getInstance(element.getProject())
                                    .createSmartPsiFileRangePointer(element.getContainingFile(), originalElement.getTextRange());
        }
      }
      return elementPointer;
    }
  }

  /**
   * Offline safe-delete fix, used when results are re-opened from an exported report.
   */
  private static class PermanentDeleteOfflineFix implements QuickFix {
    @NotNull final RefElement myElement;

    PermanentDeleteOfflineFix(@NotNull RefElement element) {
      myElement = element;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getDeleteQuickFix();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull final CommonProblemDescriptor descriptor) {
      // Deletion is queued on the UI thread and dropped if the project is disposed first. It runs
      // outside a write action, as startInWriteAction below declares.
      if (myElement.isValid()) {
        ApplicationManager.getApplication().invokeLater(
          () -> SafeDeleteHandler.invoke(project, new PsiElement[]{myElement.getPsiElement()}, false), project.getDisposed()
        );
      }
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }
  }

  private class PermanentDeleteAction extends QuickFixAction {
    PermanentDeleteAction(@NotNull InspectionToolWrapper<?, ?> toolWrapper) {
      // The action uses the cancel icon and takes its shortcut from the IDE's safe-delete action.
      super(getDeleteQuickFix(), AllIcons.Actions.Cancel, null, toolWrapper);
      setShortcutOfSafeDeleteAction();
    }

    private void setShortcutOfSafeDeleteAction() {
      var safeDeleteAction = getSafeDeleteAction();
      if (safeDeleteAction == null) {
        return;
      }
      copyShortcutFrom(safeDeleteAction);
    }

    private static @Nullable AnAction getSafeDeleteAction() {
      // getServiceIfCreated does not force the action manager to start. When it does not exist
      // yet, the action simply gets no shortcut.
      ActionManager actionManager = ApplicationManager.getApplication().getServiceIfCreated(ActionManager.class);
      return actionManager != null ? actionManager.getAction(IdeActions.ACTION_SAFE_DELETE) : null;
    }

    @Override
    protected boolean applyFix(final RefEntity @NotNull [] refElements) {
      // Deletion is deferred to the UI queue and abandoned if the presentation or project is
      // disposed by then. The method reports false right away, since the outcome is known only
      // after the safe-delete handler finishes.
      if (!super.applyFix(refElements)) return false;

      ApplicationManager.getApplication().invokeLater(
        () -> {
          final Project project = getContext().getProject();
          if (isDisposed() || project.isDisposed()) return;

          final PhpCommonRefFilter refFilter = getFilter();

          // Drops any selected element whose owner is also a selected, filter-accepted element.
          // For example, when class C and its method C::m are both selected, only C is passed to
          // safe delete.
          Set<? extends RefEntity> filteredOwners = StreamEx
            .of(refElements)
            .select(PhpRefElementImpl.class)
            .filter(refFilter::accepts)
            .toSet();

          final PhpRefElementImpl[] elementsWithoutChildren = StreamEx
            .of(refElements)
            .select(PhpRefElementImpl.class)
            .filter(refElement -> !filteredOwners.contains(refElement.getOwner()))
            .toArray(PhpRefElementImpl.class);

          final PsiElement[] elements = StreamEx
            .of(elementsWithoutChildren)
            .map(PhpRefElement::getPhpElement)
            .nonNull()
            .toArray(PsiElement.class);

          // The completion callback runs only after the handler completes. It removes the refs
          // from the view and marks each one DELETE, which switches its node to the "deleted" tail
          // text.
          SafeDeleteHandler.invoke(
            project, elements, false,
            () -> {
              removeElements(elementsWithoutChildren, project, myToolWrapper);
              StreamEx.of(elementsWithoutChildren)
                .forEach(ref -> myFixedElements.put(ref, UnusedDeclarationHint.DELETE));
            }
          );
        }
      );

      return false;
    }
  }

  private class MoveToEntriesAction extends QuickFixAction {
    MoveToEntriesAction(@NotNull InspectionToolWrapper<?, ?> toolWrapper) {
      super(getMoveToEntriesQuickFix(), null, null, toolWrapper);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      super.update(e);
      if (e.getPresentation().isEnabledAndVisible()) {
        // The action hides itself when no selected element is both movable and not already an
        // entry point. A selection made only of fields, constants or existing entry points
        // therefore hides it.
        final boolean withoutCandidatesToMove = StreamEx.of(InspectionTree.getSelectedRefElements(e))
          .select(RefElement.class)
          .filter(Predicates.not(entity -> notAllowedToMove((RefElement)entity)))
          .noneMatch(Predicates.not(entity -> ((RefElement)entity).isEntry()));

        if (withoutCandidatesToMove) {
          e.getPresentation().setEnabledAndVisible(false);
        }
      }
    }

    /**
     * Constants and fields are never turned into entry points.
     */
    private static boolean notAllowedToMove(RefElement ref) {
      return ref instanceof PhpRefConstant || ref instanceof PhpRefField;
    }

    @Override
    protected boolean applyFix(final RefEntity @NotNull [] refElements) {
      // Every movable selected element is added as an entry point. The method reports true without
      // marking anything as fixed.
      final EntryPointsManager entryPointsManager = PhpRefManager.getEntryPointsManager(getRefManager());
      StreamEx.of(refElements)
        .select(RefElement.class)
        .filter(Predicates.not(entity -> notAllowedToMove((RefElement)entity)))
        .forEach(refElement -> entryPointsManager.addEntryPoint(((RefElement)refElement), true));

      return true;
    }
  }

  private class CommentOutBinAction extends QuickFixAction {
    CommentOutBinAction(@NotNull InspectionToolWrapper<?, ?> toolWrapper) {
      // Bound to slash with Cmd on macOS and Ctrl elsewhere.
      super(getCommentOutQuickFix(), null, KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, ClientSystemInfo.isMac() ? InputEvent.META_MASK
                                                                                                               : InputEvent.CTRL_MASK), toolWrapper);
    }

    @Override
    protected boolean applyFix(final RefEntity @NotNull [] refElements) {
      if (!super.applyFix(refElements)) return false;
      final PhpCommonRefFilter filter = getFilter();
      List<RefElement> deletedRefs = new ArrayList<>();
      MultiMap<Document, SmartPsiElementPointer<?>> textRangesToComment = new MultiMap<>();

      for (final RefEntity refEntity : refElements) {
        final PsiElement psiElement = refEntity instanceof RefElement ? ((RefElement)refEntity).getPsiElement() : null;
        // Only live PHP elements that the filter still counts as problems are processed.
        if (psiElement != null && refEntity instanceof PhpRefElement && filter.getElementProblemCount((PhpRefElement)refEntity) != 0) {
          final RefEntity owner = refEntity.getOwner();
          // An element is commented on its own only when its owner is not a PHP element, has no
          // problems, or is not in the selection. Otherwise the owner's commented range already
          // covers it; ArrayUtil.find returns -1 for an owner that is absent.
          if (!(owner instanceof PhpRefElement) || 
              filter.getElementProblemCount((PhpRefElement)owner) == 0 ||
              ArrayUtil.find(refElements, owner) <= -1) {
            
            CommentOutOfflineFix.attachTextRangeToComment(psiElement, textRangesToComment);
          }
          // removeRefElement can also fill deletedRefs with descendants, so refs already removed
          // as part of a selected owner are skipped.
          if (!deletedRefs.contains(refEntity)) {
            refEntity.getRefManager().removeRefElement(((RefElement)refEntity), deletedRefs);
          }
        }
      }

      // Insertion runs only after all ranges are collected, so overlapping ranges can be pruned
      // and the pointers can track the growing text.
      CommentOutOfflineFix.insertCommentsLazy(textRangesToComment);

      final EntryPointsManager entryPointsManager = PhpRefManager.getEntryPointsManager(getRefManager());
      // Each removed ref loses any entry-point status and is marked COMMENT, which changes its
      // node's tail text.
      for (final RefElement refElement : deletedRefs) {
        entryPointsManager.removeEntryPoint(refElement);
        myFixedElements.put(refElement, UnusedDeclarationHint.COMMENT);
      }
      return true;
    }
  }

  /**
   * Shared by the toolbar action and the offline fix, so both show the same family name.
   */
  @IntentionFamilyName
  public static String getDeleteQuickFix() {
    return AnalysisBundle.message("inspection.dead.code.safe.delete.quickfix");
  }

  @IntentionFamilyName
  public static String getCommentOutQuickFix() {
    return AnalysisBundle.message("inspection.dead.code.comment.quickfix");
  }

  @NlsActions.ActionText
  public static String getMoveToEntriesQuickFix() {
    return AnalysisBundle.message("inspection.dead.code.entry.point.quickfix");
  }
}
