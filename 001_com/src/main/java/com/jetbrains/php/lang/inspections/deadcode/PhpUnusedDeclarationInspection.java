/*
 * Finds PHP declarations that cannot be reached from any entry point, as a global inspection that
 * runs in rounds. runInspection first infers implicit usages, then turns tests, implicitly used
 * elements and suppressed elements into entry points and starts phase 1. Each
 * queryExternalUsagesRequests call rebuilds reachability by walking the reference graph from every
 * entry point with CodeScanner. It then queues external usage searches for elements that the
 * current phase's filter accepts, and any usage found makes that element an entry point for the
 * next round. myProcessedSuspicious keeps an element from being searched twice in one run.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.google.common.base.Predicates;
import com.intellij.analysis.AnalysisBundle;
import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.intellij.codeInspection.ex.JobDescriptor;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.intellij.codeInspection.reference.EntryPoint;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.deadcode.coreDeclaration.PhpCoreHandler;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpCommonRefFilter;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpRefUnreachableFilter;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpStrictUnreferencedFilter;
import com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsInspection;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicContext;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpGlobalInspectionContext;
import com.jetbrains.php.lang.inspections.reference.PhpMembersToReportOptionsPanel;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMemberImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstantImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFileImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunctionImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethodImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespaceImpl;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings live in the public option fields, the members-to-report panel and the cloned entry
 * point extensions. Run state in myPhase, wasGraphFullyTraversed and myProcessedSuspicious is set
 * by runInspection and carried between queryExternalUsagesRequests calls.
 */
public class PhpUnusedDeclarationInspection extends PhpGlobalInspectionTool {

  /**
   * Serves as the tool's short name and as one of the suppression ids checked in runInspection.
   */
  @NotNull
  @NonNls
  public static final String SHORT_NAME = "PhpUnused";
  /**
   * Passed to isSuppressed as a second id, so a suppression under either id makes the element an
   * entry point.
   */
  @NotNull
  @NonNls
  public static final String ALTERNATIVE_ID = "PhpUnused";
  /**
   * Extension point name whose EntryPoint extensions getExtensions reads.
   */
  @NotNull
  @NonNls
  private static final String DEAD_CODE_TOOL = "com.intellij.phpDeadCode";
  @NotNull
  private static final Logger LOG = Logger.getInstance(PhpUnusedDeclarationInspection.class);

  /**
   * Holds per-inspection clones of the registered entry points, sorted by display name.
   * readSettings and writeSettings keep their options in this tool's settings node, and
   * isSuitedForEntryPoint asks only the selected ones.
   */
  @NotNull
  private final List<EntryPoint> myExtensions = ContainerUtil.createLockFreeCopyOnWriteList();
  @NotNull
  private final PhpMembersToReportOptionsPanel myMembersToReportOptionsPanel = new PhpMembersToReportOptionsPanel();
  /**
   * Returned as the shared local tool, so this per-file check is tied to the global inspection.
   */
  @NotNull
  private final PhpUnusedSymbolsInspection myUnusedSymbolsInspection = new PhpUnusedSymbolsInspection();

  /**
   * The public option fields are bound by name to the checkboxes and dropdown in
   * getEntryPointsPane, so renaming a field means changing its option id too.
   */
  public boolean SUPPRESS_GETTERS_AND_SETTERS = false;

  /**
   * Read through isWithTestEntries and passed to PhpRefClassImpl.acceptImplicitlyUsagesInfo in
   * runInspection's first pass.
   */
  public boolean SUPPRESS_TEST_ENTRIES = true;

  /**
   * Read through isShowUnusedByEntries; the dropdown stores its "true" or "false" option into it.
   */
  public boolean SHOW_UNUSED_BY_ENTRIES = true;

  // 1 = strictly unreferenced filter, 2 = unreachable filter
  private int myPhase;
  /**
   * True when the analysed scope contains the whole project. Reachability from entry points is
   * then final and no external usage search is needed.
   */
  private boolean wasGraphFullyTraversed;
  /**
   * Elements that already had a usage search queued in this run. It is null before runInspection
   * and after the last round, and is checked for null before use.
   */
  @Nullable
  private Set<RefElement> myProcessedSuspicious;

  /**
   * Clones the extensions at construction so that readSettings has instances to load options into.
   */
  public PhpUnusedDeclarationInspection() {
    initExtensions();
  }

  @Override
  @NotNull
  public PhpMembersToReportOptionsPanel getMembersToReportPanel() {
    return myMembersToReportOptionsPanel;
  }

  @Override
  @NotNull
  public String getShortName() {
    return SHORT_NAME;
  }

  @NotNull
  @Override
  public LocalInspectionTool getSharedLocalInspectionTool() {
    return myUnusedSymbolsInspection;
  }

  /**
   * Each registered entry point is cloned, so reading this inspection's settings into it leaves
   * the registered instance untouched. A clone that throws is logged and left out rather than
   * stopping the rest. The list is sorted ignoring case, so "alpha" comes before "Beta".
   */
  public void initExtensions() {
    List<EntryPoint> deadCodeAddIns = new SmartList<>();
    for (EntryPoint entryPointTool : getExtensions()) {
      try {
        deadCodeAddIns.add(entryPointTool.clone());
      }
      catch (Exception e) {
        LOG.error(e);
      }
    }
    ContainerUtil.sort(deadCodeAddIns, (o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()));

    myExtensions.addAll(deadCodeAddIns);
  }

  /**
   * Casts the raw extension array of DEAD_CODE_TOOL to EntryPoint[].
   */
  public static EntryPoint[] getExtensions() {
    return (EntryPoint[])Extensions.getRootArea().getExtensionPoint(DEAD_CODE_TOOL).getExtensions();
  }

  /**
   * Each extension reads its own options from the same node that the superclass and the panel read
   * from; writeSettings writes them in the same order.
   */
  @Override
  public void readSettings(@NotNull @SuppressWarnings("NullableProblems") Element node) throws InvalidDataException {
    super.readSettings(node);
    getMembersToReportPanel().readSettings(node);
    myExtensions.forEach(extension -> extension.readExternal(node));
  }

  @Override
  public void writeSettings(@NotNull @SuppressWarnings("NullableProblems") Element node) throws WriteExternalException {
    super.writeSettings(node);
    getMembersToReportPanel().writeSettings(node);
    myExtensions.forEach(extension -> extension.writeExternal(node));
  }

  @Override
  public void runInspection(@NotNull final AnalysisScope scope,
                            @NotNull final InspectionManager manager,
                            @NotNull final GlobalInspectionContext globalContext,
                            @NotNull final ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    final RefManager refManager = globalContext.getRefManager();

    // The ref manager's own scope is preferred; the passed scope is used only when the manager has
    // none.
    wasGraphFullyTraversed = PhpRefScopeUtil.containsProjectScope(globalContext.getProject(), ObjectUtils.notNull(refManager.getScope(), scope));

    // First pass: classes take their implicit usage info, using the test entries option, and class
    // members infer usages from inheritance. This happens before the second pass picks entry
    // points from that info.
    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitRefClass(final PhpRefClass refClass) {
        PhpRefClassImpl.acceptImplicitlyUsagesInfo((PhpRefClassImpl)refClass, wasGraphFullyTraversed, isWithTestEntries());
      }
      @Override
      public void visitRefMember(final PhpRefClassMember refClassMember) {
        PhpRefClassMemberImpl.inferUsagesByInheritance(refClassMember);
      }
    });

    // Second pass: only suspicious elements are examined. One that is not yet an entry point
    // becomes one if it is a test or implicitly used, and any suspicious element with a file may
    // become one through suppression.
    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull final RefEntity refEntity) {
        if (refEntity instanceof RefElementImpl) {
          final RefElementImpl refElement = (RefElementImpl)refEntity;

          if (!refElement.isSuspicious()) {
            return;
          }
          if (!refElement.isEntry()) {
            acceptAsEntryTestElements(refElement);
            acceptAsImplicitlyUsed(refElement);
          }
          final PsiFile file = refElement.getContainingFile();
          if (file != null) {
            suppressRefElementAsEntry(refElement, file);
          }
        }
      }

      // Functions flagged implicitly used, and classes whose constructor is implicitly used, are
      // added as entry points.
      private void acceptAsImplicitlyUsed(@NotNull final RefElementImpl refElement) {
        if (refElement instanceof PhpRefFunctionImpl) {
          if (((PhpRefFunctionImpl)refElement).getImplicitlyUsed()) {
            PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
          }
        }
        else if (refElement instanceof PhpRefClassImpl && ((PhpRefClassImpl)refElement).isConstructorImplicitlyUsed()) {
          PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
        }
      }

      // Test methods and test classes become entry points.
      private void acceptAsEntryTestElements(@NotNull final RefElementImpl refElement) {
        if (refElement instanceof PhpRefMethod && ((PhpRefMethod)refElement).isTest()) {
          PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
        }
        else if (refElement instanceof PhpRefClass && ((PhpRefClass)refElement).isTest()) {
          PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
        }
      }

      private void suppressRefElementAsEntry(@NotNull final RefElementImpl refElement, @NotNull final PsiFile file) {
        // An element that is suppressed, or that sits in a file this inspection does not check and
        // lies outside the scope, becomes an entry point. It is then never reported, and everything
        // it references is treated as reachable.
        if (refElement.isSuppressed(getShortName(), ALTERNATIVE_ID) ||
            (!((GlobalInspectionContextBase)globalContext).isToCheckFile(file, PhpUnusedDeclarationInspection.this)
             && !scope.contains(file))) {
          PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
        }
      }
    });
    // Phase 1 starts with an empty processed set; queryExternalUsagesRequests relies on both being
    // set here.
    myPhase = 1;
    myProcessedSuspicious = new HashSet<>();
  }

  /**
   * In the first phase only strictly unreferenced elements are accepted; in later phases, elements
   * unreachable from the entry points.
   */
  public PhpCommonRefFilter getFilter(@NotNull final GlobalInspectionContext globalContext, final boolean firstPhase) {
    return firstPhase ? new PhpStrictUnreferencedFilter(this, globalContext) : new PhpRefUnreachableFilter(this, globalContext);
  }

  @Override
  public boolean queryExternalUsagesRequests(@NotNull final InspectionManager manager,
                                             @NotNull final GlobalInspectionContext globalContext,
                                             @NotNull final ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    // Reachability is rebuilt first, so the filter and the early exit see the entry points added
    // by usages found in the previous round.
    checkForReachableRefs(globalContext);

    // With the whole project in scope no outside usage can exist, so the run ends at once in phase
    // 2 and drops the processed set.
    if (wasGraphFullyTraversed) {
      myPhase = 2;
      myProcessedSuspicious = null;
      return false;
    }

    final PhpCommonRefFilter refFilter = getFilter(globalContext, myPhase == 1);
    // A Ref holder, because the anonymous visitors must set the flag from inside inner classes.
    final Ref<Boolean> requestAdded = new Ref<>(false);
    final AnalysisScope analysisScope = globalContext.getRefManager().getScope();
    final RefManager refManager = globalContext.getRefManager();
    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull final RefEntity refEntity) {
        // Without an analysis scope nothing is examined, so no request is added and the phase
        // moves on.
        if (analysisScope == null) return;
        if (refEntity instanceof PhpRefElementImpl) {
          final PhpRefElementImpl refElement = (PhpRefElementImpl)refEntity;
          // Anonymous classes are never searched.
          if (refEntity instanceof PhpRefClass && ((PhpRefClass)refEntity).isAnonymous()) return;

          // An element qualifies only if its PHP element belongs to the scope, isFromCommon is
          // false and the phase filter accepts it. Elements already in myProcessedSuspicious are
          // skipped, so each element gets at most one search per run.
          final boolean accepted = refManager.belongsToScope(refElement.getPhpElement()) && !refElement.isFromCommon() && refFilter.accepts(refElement);
          if (accepted && myProcessedSuspicious != null && !myProcessedSuspicious.contains(refElement)) {
            refElement.accept(new PhpRefVisitor() {
              // any found usage turns the element into an entry point
              @NotNull
              private final PhpGlobalInspectionContext.UsagesProcessor myUsagesProcessor = new PhpGlobalInspectionContext.UsagesProcessor() {
                @Override
                public boolean process(@Nullable final PsiReference psiReference) {
                  PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
                  return false;
                }

                @Override
                public boolean isSensibleToProcess() {
                  return !refElement.isEntry();
                }
              };

              // Fields get two searches: a derived field usage and a direct field usage each make
              // the field an entry point.
              @Override
              public void visitRefField(@NotNull final PhpRefField refField) {
                myProcessedSuspicious.add(refField);
                PhpGlobalInspectionContext instance = PhpGlobalInspectionContext.getInstance(globalContext);
                instance.enqueueDerivedFieldUsagesProcessor(refField, member -> {
                  PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refField, false);
                  return false;
                });
                PhpGlobalInspectionContext.getInstance(globalContext).enqueueFieldUsagesProcessor(refField, myUsagesProcessor);
                requestAdded.set(true);
              }

              @Override
              public void visitRefFunction(@NotNull final PhpRefFunction refFunction) {
                myProcessedSuspicious.add(refFunction);
                PhpGlobalInspectionContext.getInstance(globalContext).enqueueFunctionUsagesProcessor(refFunction, myUsagesProcessor);
                requestAdded.set(true);
              }

              // A method that PhpMagicContext says cannot have external references becomes an
              // entry point at once, with no search. Otherwise, as with fields, usages through
              // overriding methods and direct usages are both searched.
              @Override
              public void visitRefMethod(@NotNull final PhpRefMethod refMethod) {
                myProcessedSuspicious.add(refMethod);
                if (!PhpMagicContext.canHaveExternalReferences(refMethod)) {
                  PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refMethod, false);
                }
                else  {
                  PhpGlobalInspectionContext instance = PhpGlobalInspectionContext.getInstance(globalContext);
                  instance.enqueueDerivedMethodUsagesProcessor(refMethod, member -> {
                    PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refMethod, false);
                    return false;
                  });
                  PhpGlobalInspectionContext.getInstance(globalContext).enqueueMethodUsagesProcessor(refMethod, myUsagesProcessor);
                }
                requestAdded.set(true);
              }

              // Classes queue a subclass search and a usage search but do not set requestAdded, so
              // on their own they do not keep a phase going.
              @Override
              public void visitRefClass(@NotNull final PhpRefClass refClass) {
                myProcessedSuspicious.add(refClass);
                if (!refClass.isAnonymous()) {
                  PhpGlobalInspectionContext instance = PhpGlobalInspectionContext.getInstance(globalContext);
                  instance.enqueueDerivedClassesProcessor(refClass, clazz -> {
                    PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refClass, false);
                    return false;
                  });
                  PhpGlobalInspectionContext.getInstance(globalContext).enqueueClassUsagesProcessor(refClass, myUsagesProcessor);
                }
              }

              // Constants with an empty name are marked processed but are never searched.
              @Override
              public void visitRefConstant(PhpRefConstant refConstant) {
                myProcessedSuspicious.add(refConstant);
                if (!refConstant.getName().isEmpty()) {
                  PhpGlobalInspectionContext.getInstance(globalContext).enqueueConstantUsagesProcessor(refConstant, myUsagesProcessor);
                }
              }
            });
          }
        }
      }
    });

    // If phase 1 queued nothing, the run moves to phase 2 and returns true for another round; if
    // phase 2 queued nothing, the run ends with false and drops the processed set. Example: phase
    // 1 searches function f and a usage is found, so f becomes an entry point, and the next call
    // rebuilds reachability with f as a root.
    if (!requestAdded.get()) {
      if (myPhase == 2) {
        myProcessedSuspicious = null;
        return false;
      }
      myPhase = 2;
    }

    return true;
  }

  /**
   * Reachability is recomputed from scratch each time. Flags are cleared, then one CodeScanner
   * walks from every current entry point and keeps its instantiated classes and delayed methods
   * for the loop below.
   */
  void checkForReachableRefs(@NotNull final GlobalInspectionContext context) {
    final RefManager refManager = context.getRefManager();
    cleanRefsReachability(context, refManager);
    final CodeScanner codeScanner = new CodeScanner();
    for (RefElement entry : PhpRefManager.getEntryPointsManager(refManager).getEntryPoints(refManager)) {
      entry.accept(codeScanner);
    }
    
    // repeat until no new class gets instantiated by delayed methods
    while (codeScanner.myInstantiatedClassesCount != 0) {
      // The counter is reset before each pass, so the loop ends on the first pass of delayed
      // methods that instantiates no new class. Example: a delayed method whose out references
      // reach class B instantiates B, the count becomes 1, and B's delayed methods get their turn
      // on the next pass.
      codeScanner.myInstantiatedClassesCount = 0;
      codeScanner.processDelayedMethods();
    }
  }

  /**
   * Only members this tool checks are reset to unreachable; all others keep their flags.
   */
  void cleanRefsReachability(@NotNull final GlobalInspectionContext context, @NotNull final RefManager refManager) {
    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull final RefEntity refEntity) {
        if (refEntity instanceof PhpRefElementImpl && 
            ((GlobalInspectionContextBase)context).isToCheckMember((PhpRefElementImpl)refEntity, PhpUnusedDeclarationInspection.this)) {
          ((PhpRefElementImpl)refEntity).setReachable(false);
        }
      }
    });
  }

  /**
   * Marks elements reachable by walking out references from the entry points while modelling
   * instantiation. An instance method is processed only once its owner class is instantiated;
   * until then it waits in myClassIDtoMethods for processDelayedMethods. Constructors and static
   * methods instantiate their class, and a class reached by reference also counts as instantiated.
   */
  private static class CodeScanner extends PhpRefVisitor {
    /**
     * Maps an owner class to its instance methods that were reached before the class was
     * instantiated.
     */
    @NotNull
    private final Map<PhpRefClass, Set<PhpRefMethod>> myClassIDtoMethods = new HashMap<>();

    /**
     * Classes instantiated so far. Each class is instantiated at most once per scanner, and
     * delayed methods are replayed only for these classes.
     */
    @NotNull
    private final Set<PhpRefClass> myInstantiatedClasses = new HashSet<>();

    /**
     * Functions and methods already processed; this stops repeat visits and recursion through call
     * cycles.
     */
    @NotNull
    private final Set<PhpRefFunction> myProcessedFunctions = new HashSet<>();

    /**
     * Number of classes instantiated since the last reset; checkForReachableRefs uses it to decide
     * whether another pass of delayed methods is needed.
     */
    private int myInstantiatedClassesCount;

    @Override
    public void visitRefConstant(@NotNull final PhpRefConstant refConstant) {
      makeContentReachable((PhpRefConstantImpl)refConstant);
    }

    @Override
    public void visitRefFile(@NotNull final PhpRefFileImpl refFile) {
      makeContentReachable(refFile);
    }

    @Override
    public void visitRefNamespace(@NotNull final PhpRefNamespaceImpl refNamespace) {
      makeContentReachable(refNamespace);
    }

    /**
     * A function is processed only the first time it is added, which ends recursion when functions
     * call each other.
     */
    @Override
    public void visitRefFunction(@NotNull final PhpRefFunction refFunction) {
      if (myProcessedFunctions.add(refFunction)) {
        makeContentReachable((PhpRefFunctionImpl)refFunction);
      }
    }

    /**
     * Example: on the first visit of instance method m of an uninstantiated class C, m is not yet
     * delayed, so it is allowed and gets stored as delayed. A later visit before C is instantiated
     * is not allowed and does nothing. Once C is instantiated, processDelayedMethods visits m
     * again and m is processed. Constructors and static methods skip the wait.
     */
    @Override
    public void visitRefMethod(@NotNull final PhpRefMethod refMethod) {
      if (!myProcessedFunctions.contains(refMethod)) {
        final boolean classWasInstantiated = isClassInstantiated(refMethod.getOwnerClass());
        final boolean allowedToProcess = !isDelayed(refMethod) || classWasInstantiated;

        // A method with a static constructor instantiates its class and every subclass, then
        // visits each overriding method as well.
        if (refMethod.isWithStaticConstructor()) {
          myProcessedFunctions.add(refMethod);
          addInstantiatedClassWithSubs(refMethod.getOwnerClass());
          makeContentReachable((PhpRefMethodImpl)refMethod);
          for (PhpRefMethod refDerived : refMethod.getDerivedMethods()) {
            visitRefMethod(refDerived);
          }
        }
        else if (refMethod.isConstructor() || refMethod.isStatic()) {
          myProcessedFunctions.add(refMethod);
          addInstantiatedClass(refMethod.getOwnerClass());
          makeContentReachable((PhpRefMethodImpl)refMethod);
        }
        else if (allowedToProcess) {
          // instance methods wait until their class is instantiated
          if (classWasInstantiated) {
            myProcessedFunctions.add(refMethod);
            makeContentReachable((PhpRefMethodImpl)refMethod);
          }
          else {
            addDelayedMethod(refMethod);
          }
          // Derived members are walked even while the method itself is waiting.
          traverseDerivedMembers(refMethod);
        }
        
        // Duplicates are followed, and a test method's PhpDoc references walked, only when the
        // method was allowed on this visit.
        if (allowedToProcess) {
          traverseDuplicates((PhpRefClassMemberImpl)refMethod);
          if (refMethod.isTest()) {
            traversePhpDocReferences(refMethod);
          }
        }
      }
    }

    /**
     * When a member was used only through its own class or a parent (wasUsedBySelfOrParentOnly),
     * overrides in subclasses are left alone; otherwise each derived member is visited.
     */
    private void traverseDerivedMembers(@NotNull final PhpRefClassMember refClassMember) {
      if (!refClassMember.wasUsedBySelfOrParentOnly()) {
        for (PhpRefClassMember refDerived : refClassMember.getDerivedMembers()) {
          apply(refDerived);
        }
      }
    }

    /**
     * A duplicate of a class is visited unless it is the class itself or is already reachable.
     */
    private void traverseDuplicates(@NotNull PhpRefClassImpl aClass) {
      if (aClass.isWithDuplicates()) {
        for (PhpRefClass duplicate : aClass.getDuplicates()) {
          if (duplicate != aClass && !duplicate.isReachable()) {
            apply(duplicate);
          }
        }
      }
    }

    /**
     * Every duplicate of a member is visited.
     */
    private void traverseDuplicates(@NotNull PhpRefClassMemberImpl member) {
      for (PhpRefClassMember duplicate : member.getDuplicates()) {
        apply(duplicate);
      }
    }

    private void traverseOutReferences(@NotNull RefElement refElement) {
      for (RefElement refCallee : refElement.getOutReferences()) {
        refCallee.accept(this);
      }
    }

    /**
     * Each superclass counts as instantiated, which climbs the whole hierarchy through
     * addInstantiatedClass.
     */
    private void traverseSuperClasses(@NotNull PhpRefClass refClass) {
      for (PhpRefClass refSuperClass : refClass.getSuperClasses()) {
        addInstantiatedClass(refSuperClass);
      }
    }

    private void traversePhpDocReferences(@NotNull PhpRefElement refElement) {
      for (RefElement refCallee: refElement.getPhpDocReferences()) {
        refCallee.accept(this);
      }
    }

    /**
     * The reachable flag acts as the guard, so a class reached again is not instantiated twice.
     */
    @Override
    public void visitRefClass(@NotNull final PhpRefClass refClass) {
      if (!refClass.isReachable()) {
        ((PhpRefClassImpl)refClass).setReachable(true);
        addInstantiatedClass(refClass);
      }
    }

    /**
     * Reaching a field also runs its owner class's initializers. makeContentReachable sets the
     * flag before the mirror is visited, so a field and a mirror that point at each other stop
     * after one round.
     */
    @Override
    public void visitRefField(@NotNull final PhpRefField refField) {
      if (!refField.isReachable()) {
        makeContentReachable((PhpRefElementImpl)refField);
        makeClassInitializersReachable(refField.getOwnerClass());
        traverseDerivedMembers(refField);
        final PhpRefField fieldMirror = refField.getRefMirror();
        if (fieldMirror != null) {
          visitRefField(fieldMirror);
        }
        traverseDuplicates((PhpRefClassMemberImpl)refField);
      }
    }

    /**
     * Only the first add instantiates the class and climbs to its superclasses; instantiateClass
     * increments the count.
     */
    protected void addInstantiatedClass(@NotNull final PhpRefClass refClass) {
      if (myInstantiatedClasses.add(refClass)) {
        instantiateClass((PhpRefClassImpl)refClass);
        traverseSuperClasses(refClass);
      }
    }

    /**
     * Walks the class and all its subclasses, instantiating any not yet instantiated and applying
     * each one's constructor. usedClasses stops cycles in the subclass graph.
     */
    protected void addInstantiatedClassWithSubs(@NotNull final PhpRefClass refClass) {
      addInstantiatedClassWithSubsInternal(refClass, new HashSet<>());
    }

    private void addInstantiatedClassWithSubsInternal(@NotNull final PhpRefClass refClass, @NotNull final Set<PhpRefClass> usedClasses) {
      if (usedClasses.add(refClass)) {
        if (myInstantiatedClasses.add(refClass)) {
          instantiateClass((PhpRefClassImpl)refClass);
        }
        apply(refClass.getConstructor());
        for (PhpRefClass subClass : refClass.getSubClasses()) {
          addInstantiatedClassWithSubsInternal(subClass, usedClasses);
        }
      }
    }

    /**
     * Each call raises myInstantiatedClassesCount, which makes checkForReachableRefs run another
     * pass of delayed methods.
     */
    private void instantiateClass(@NotNull final PhpRefClassImpl refClass) {
      refClass.setReachable(true);
      myInstantiatedClassesCount++;
      makeClassInitializersReachable(refClass);
      if (refClass.isTest()) {
        traversePhpDocReferences(refClass);
      }
      if (refClass.isWithDuplicates()) {
        traverseDuplicates(refClass);
      }
    }

    /**
     * Accepts null, which is never in the set, so a method with no owner class counts as not
     * instantiated.
     */
    protected boolean isClassInstantiated(@Nullable PhpRefClass refClass) {
      return myInstantiatedClasses.contains(refClass);
    }

    /**
     * The element is flagged before its out references are walked; then members used by a static
     * reference are spread to their overrides.
     */
    protected void makeContentReachable(@NotNull RefElementImpl refElement) {
      refElement.setReachable(true);
      traverseOutReferences(refElement);
      makeUsedByStaticReferenceReachable(refElement);
    }

    private void makeUsedByStaticReferenceReachable(@NotNull final RefElementImpl refElement) {
      if (refElement instanceof PhpRefClassMember && ((PhpRefClassMember)refElement).wasUsedByStaticReference()) {
        makeClassMembersReachable((PhpRefClassMember)refElement);
      }
    }

    /**
     * Example: a static reference to A::foo makes foo reachable along with each override B::foo in
     * subclasses. The members set stops repeats, and descent stops at constructors, so a
     * constructor does not pull in subclass constructors.
     */
    protected void makeClassMembersReachable(@Nullable final PhpRefClassMember refClassMember) {
      makeClassMembersReachableInternal(refClassMember, new HashSet<>());
    }

    private void makeClassMembersReachableInternal(@Nullable final PhpRefClassMember refClassMember,
                                                   @NotNull final Set<PhpRefClassMember> members) {
      if (refClassMember != null && members.add(refClassMember)) {
        if (canToDescent(refClassMember)) {
          for (PhpRefClassMember derivedMember : refClassMember.getDerivedMembers()) {
            makeClassMembersReachableInternal(derivedMember, members);
          }
        }
        apply(refClassMember);
      }
    }

    private static boolean canToDescent(@NotNull final PhpRefClassMember member) {
      if (member instanceof PhpRefMethod) {
        return !((PhpRefMethod)member).isConstructor();
      }
      return true;
    }

    /**
     * Runs whenever a class is instantiated or one of its fields is reached. It walks the class's
     * out references and makes its implicitly used fields, methods and constructor reachable.
     */
    protected void makeClassInitializersReachable(@Nullable final PhpRefClass refClass) {
      if (refClass instanceof PhpRefClassImpl) {
        final PhpRefClassImpl refClassImpl = (PhpRefClassImpl)refClass;
        traverseOutReferences(refClassImpl);
        makeImplicitlyUsedFieldsReachable(refClassImpl);
        makeImplicitlyUsedMethodsReachable(refClassImpl);
        makeImplicitlyUsedConstructorReachable(refClassImpl);
      }
    }

    /**
     * Affects only the class's own fields that are public, non-static, not constants and not yet
     * reachable, and only when the class marks its fields as implicitly used.
     */
    private void makeImplicitlyUsedFieldsReachable(@NotNull final PhpRefClassImpl refClass) {
      if (refClass.isFieldsImplicitlyUsed()) {
        refClass.getOwnFields().
          filter(Predicates.not(element -> ((RefElement)element).isReachable()))
          .filter(Predicates.not(element -> ((PhpRefField)element).isConstant()))
          .filter(Predicates.not(element -> ((PhpRefClassMember)element).isStatic()))
          .filter(PhpRefClassMemberImpl::isPublic)
          .forEach(this::makeContentReachable);
      }
    }

    /**
     * A magic method that PhpMagicContext finds referenced becomes reachable with its overrides
     * and skips the core handler. Otherwise a core declaration handler, if one exists for the
     * method, decides.
     */
    private void makeImplicitlyUsedMethodsReachable(@NotNull final PhpRefClassImpl refClass) {
      for (PhpRefMethodImpl phpRefMethod : refClass.getOwnMethods()) {
        if (PhpLangUtil.isMagicMethod(phpRefMethod.getName()) &&
            PhpMagicContext.isMagicMethodReferenced(phpRefMethod, phpRefMethod.getName())) {
          makeClassMembersReachable(phpRefMethod);
          continue;
        }

        PhpCoreHandler coreHandler = PhpCoreHandler.getCoreDeclarationProvider(refClass, phpRefMethod);
        if (coreHandler != null && coreHandler.inferImplicitlyUsages(refClass, phpRefMethod.getName())) {
          makeClassMembersReachable(phpRefMethod);
        }
      }
    }

    /**
     * Nothing is done for a class whose constructor is implicit.
     */
    private void makeImplicitlyUsedConstructorReachable(@NotNull final PhpRefClass refClass) {
      if (refClass.isConstructorImplicitlyUsed() && !refClass.isWithImplicitConstructor()) {
        makeClassMembersReachable(refClass.getConstructor());
      }
    }

    /**
     * ObjectUtils.notNull yields the stored set or a new one, and putIfAbsent stores only a new
     * one, so both paths add into the mapped set.
     */
    protected void addDelayedMethod(@NotNull PhpRefMethod refMethod) {
      final PhpRefClass refClass = refMethod.getOwnerClass();
      Set<PhpRefMethod> methods = ObjectUtils.notNull(myClassIDtoMethods.get(refClass), HashSet::new);
      myClassIDtoMethods.putIfAbsent(refClass, methods);
      methods.add(refMethod);
    }

    protected boolean isDelayed(@NotNull PhpRefMethod refMethod) {
      final Set<PhpRefMethod> refMethods = myClassIDtoMethods.get(refMethod.getOwnerClass());
      return refMethods != null && refMethods.contains(refMethod);
    }

    /**
     * Iterates over array copies because visiting a method can instantiate classes and delay more
     * methods, which changes both collections during the loop.
     */
    protected void processDelayedMethods() {
      for (PhpRefClass refClass : myInstantiatedClasses.toArray(PhpRefClass.EMPTY_ARRAY)) {
        if (isClassInstantiated(refClass)) {
          Set<PhpRefMethod> methods = ObjectUtils.notNull(myClassIDtoMethods.get(refClass), Collections.emptySet());
          for (PhpRefMethod method : methods.toArray(PhpRefMethod.EMPTY_ARRAY)) {
            visitRefMethod(method);
          }
        }
      }
    }
  }

  /**
   * Requests the graph build and external usage search jobs that this tool's rounds depend on.
   */
  @Override
  public JobDescriptor[] getAdditionalJobs(@NotNull final GlobalInspectionContext context) {
    return new JobDescriptor[] { context.getStdJobDescriptors().BUILD_GRAPH, context.getStdJobDescriptors().FIND_EXTERNAL_USAGES };
  }

  /**
   * An element without a PSI element is never an entry point.
   */
  public boolean isSuitedForEntryPoint(@NotNull RefElement refElement) {
    final PsiElement psiElement = refElement.getPsiElement();
    if (psiElement != null) {
      return isSuitedForEntryPoint(psiElement);
    }
    return false;
  }

  /**
   * True when any selected extension claims the element, or when the project's entry point
   * patterns accept it.
   */
  public boolean isSuitedForEntryPoint(@NotNull PsiElement psiElement) {
    PhpEntryPointsManager pointsManager = PhpEntryPointsManager.getProjectInstance(psiElement.getProject());
    return ContainerUtil.or(myExtensions,
                            extension -> extension.isSelected() && extension.isEntryPoint(psiElement)) ||
           pointsManager.isAcceptedByPattern(psiElement);
  }

  public boolean isSuppressedGettersSetters() {
    return SUPPRESS_GETTERS_AND_SETTERS;
  }

  public boolean isWithTestEntries() {
    return SUPPRESS_TEST_ENTRIES;
  }

  public boolean isShowUnusedByEntries() {
    return SHOW_UNUSED_BY_ENTRIES;
  }

  /**
   * Options on the members tab carry the "members" prefix, which getOptionController routes to the
   * panel's own controller. The entry points tab binds to the public fields directly.
   */
  @NotNull
  @Override
  public OptPane getOptionsPane() {
    return OptPane.pane(OptPane.tabs(
      myMembersToReportOptionsPanel.getOptionsPane().asTab(PhpBundle.message("members.to.report")).prefix("members"),
      getEntryPointsPane().asTab(PhpBundle.message("entry.points.tab"))
    ));
  }

  @Override
  public @NotNull OptionController getOptionController() {
    return super.getOptionController()
      .onPrefix("members", myMembersToReportOptionsPanel.getOptionController());
  }

  private static OptPane getEntryPointsPane() {
    return OptPane.pane(
      OptPane.horizontalStack(
        PhpInspectionButtons.inspectionButton(PhpInspectionButtons.ButtonKind.CODE_PATTERNS),
        PhpInspectionButtons.inspectionButton(PhpInspectionButtons.ButtonKind.SUPPRESSED_ANNOTATIONS)),
      OptPane.checkbox("SUPPRESS_GETTERS_AND_SETTERS",
                       PhpBundle.message("inspection.unused.declaration.option.test.suppressGettersAndSetters")),
      OptPane.checkbox("SUPPRESS_TEST_ENTRIES",
                       PhpBundle.message("inspection.unused.declaration.option.test.entry_points")),
      OptPane.dropdown("SHOW_UNUSED_BY_ENTRIES", "",
                            OptPane.option("true", PhpBundle.message("inspection.unused.declaration.option.show.unused_from_entries")),
                            OptPane.option("false", PhpBundle.message("inspection.unused.declaration.option.show_strictly_unused")))
    );
  }

  /**
   * Holds a meaningful value only after runInspection has computed it.
   */
  public boolean isWasGraphFullyTraversed() {
    return wasGraphFullyTraversed;
  }

  /**
   * Display name taken from the shared analysis bundle.
   */
  public static String getName() {
    return AnalysisBundle.message("inspection.dead.code.display.name");
  }
}
