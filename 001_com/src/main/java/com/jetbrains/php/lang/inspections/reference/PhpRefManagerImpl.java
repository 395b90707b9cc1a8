package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.stubs.StubElementUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstantImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefEntity;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFieldImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFileImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunctionImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefGlobalVariable;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefGlobalVariableImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethodImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespace;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespaceImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefParameter;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefParameterImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefPromotedFieldParameterImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefUtil;
import com.jetbrains.php.lang.inspections.suppression.PhpSuppressionUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpVariableStubFactory;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefManagerImpl extends PhpRefManager {
  /**
   * Generic manager that every created entity is bound to; the cast in the constructor requires
   * the passed manager to be a RefManagerImpl.
   */
  private final @NotNull RefManagerImpl myRefManager;
  /**
   * Built on the first visitElement call and reused for every later element until cleanup clears
   * it.
   */
  private @Nullable PhpElementVisitor myProjectIterator;
  /**
   * Created lazily by getEntryPointsManager; cleanup disposes it so the next call builds a new
   * one.
   */
  private @Nullable PhpEntryPointsManager myEntryPointsManager;
  /**
   * Null until the first getCachedNamespace call; read and written only inside synchronized
   * methods.
   */
  private @Nullable Map<String, PhpRefNamespace> myNamespaces;

  /**
   * Off by default, and no method here turns it off again; createRefElement, getReference and
   * getType all check it, so the "phpVariable" tag and variable entities appear together or not at
   * all.
   */
  private boolean isGraphCanContainGlobalVariables;

  PhpRefManagerImpl(@NotNull RefManager refManager) {
    myRefManager = (RefManagerImpl)refManager;
  }

  public void cleanup() {
    // The manager is disposed before the field is cleared, so the next getEntryPointsManager call
    // creates and seeds a new instance.
    if (myEntryPointsManager != null) {
      Disposer.dispose(myEntryPointsManager);
      myEntryPointsManager = null;
    }
    cleanupNamespaces();
    myProjectIterator = null;
  }

  /**
   * Synchronized on the same monitor as getCachedNamespace, so the map is never dropped while it
   * is being filled.
   */
  private synchronized void cleanupNamespaces() {
    myNamespaces = null;
  }

  @Override
  public @Nullable RefEntity getReference(String type, String fqName) {
    // Does the reverse of getType: each tag is passed to the matching factory with the external
    // name, and an unknown tag gives null.
    if ("phpNamespace".equals(type)) {
      return PhpRefNamespaceImpl.namespaceFromExternalName(myRefManager, fqName);
    }
    if ("phpClass".equals(type)) {
      return PhpRefClassImpl.classFromExternalName(myRefManager, fqName);
    }
    if ("phpField".equals(type)) {
      return PhpRefFieldImpl.fieldFromExternalName(myRefManager, fqName);
    }
    if ("phpMethod".equals(type)) {
      return PhpRefMethodImpl.methodFromExternalName(myRefManager, fqName);
    }
    if ("phpFunction".equals(type)) {
      return PhpRefFunctionImpl.functionFromExternalName(myRefManager, fqName);
    }
    if ("phpParameter".equals(type)) {
      return PhpRefParameterImpl.parameterFromExternalName(myRefManager, fqName);
    }
    if ("phpConst".equals(type)) {
      return PhpRefConstantImpl.constantFromExternalName(myRefManager, fqName);
    }
    // While the global-variable flag is off, this tag gives null, the same as an unknown tag.
    if ("phpVariable".equals(type) && isGraphCanContainGlobalVariables) {
      return PhpRefGlobalVariableImpl.variableFromExternalName(myRefManager, fqName);
    }
    return null;
  }

  @Override
  public @Nullable String getType(@NotNull RefEntity ref) {
    // The first matching check wins, so an entity that implements more than one of these
    // interfaces gets the earliest tag.
    if (ref instanceof PhpRefNamespace) {
      return "phpNamespace";
    }
    if (ref instanceof PhpRefClass) {
      return "phpClass";
    }
    if (ref instanceof PhpRefField) {
      return "phpField";
    }
    if (ref instanceof PhpRefMethod) {
      return "phpMethod";
    }
    if (ref instanceof PhpRefFunction) {
      return "phpFunction";
    }
    if (ref instanceof PhpRefParameter) {
      return "phpParameter";
    }
    if (ref instanceof PhpRefConstant) {
      return "phpConst";
    }
    if (ref instanceof PhpRefGlobalVariable && isGraphCanContainGlobalVariables) {
      return "phpVariable";
    }
    return null;
  }

  private @Nullable PhpUnusedDeclarationInspection getDeadCodeTool(@NotNull RefElement element) {
    PsiFile file = ((RefElementImpl)element).getContainingFile();
    // Elements whose containing file is not a PHP file get no dead-code tool, so they are never
    // treated as entry points.
    if (!(file instanceof PhpFile)) return null;
    return getDeadCodeTool(file);
  }

  private @Nullable PhpUnusedDeclarationInspection getDeadCodeTool(@NotNull PsiFile file) {
    var context = (GlobalInspectionContextBase)myRefManager.getContext();
    // Looks up the tools that the running inspection context holds under the "PhpUnused" short
    // name.
    var tools = context.getTools().get("PhpUnused");
    if (tools == null) {
      String singleTool = context.getCurrentProfile().getSingleTool();
      // Gives null when the run is not a single-tool run and when the single tool is PhpUnused
      // itself; only a single-tool run of some other inspection reaches the fallback.
      if (singleTool == null || "PhpUnused".equals(singleTool)) return null;
      // fall back to the project's current profile
      tools = InspectionProjectProfileManager.getInstance(myRefManager.getProject()).getCurrentProfile()
        .getTools("PhpUnused", myRefManager.getProject());
    }
    // Takes the tool state enabled for this file's scope; a disabled state, or a tool of another
    // class (through tryCast), gives null.
    var entryPointInspection = tools.getEnabledTool(file);
    return ObjectUtils.tryCast(entryPointInspection != null ? entryPointInspection.getTool() : null,
                               PhpUnusedDeclarationInspection.class);
  }

  @Override
  public void onEntityInitialized(@NotNull RefElement refElement, @NotNull PsiElement psiElement) {
    // Entry points are added only in a live, non-offline run, and only once the declaration search
    // has finished.
    if (myRefManager.isOfflineView()) return;
    if (!myRefManager.isDeclarationsFound()) return;
    // Only PHP elements and PHP files are offered as entry points; entities of other languages are
    // skipped.
    if (refElement instanceof PhpRefElementImpl || refElement instanceof PhpRefFileImpl) {
      if (isSuitedForEntryPoint(refElement)) {
        getEntryPointsManager().addEntryPoint(refElement, false);
      }
    }
  }

  @Override
  public boolean isSuitedForEntryPoint(@NotNull RefElement refElement) {
    // With no dead-code tool available, nothing counts as an entry point.
    PhpUnusedDeclarationInspection tool = getDeadCodeTool(refElement);
    return tool != null && tool.isSuitedForEntryPoint(refElement);
  }

  @Override
  public @NotNull PhpEntryPointsManager getEntryPointsManager() {
    // Created on first use and then cached in the field.
    var entryPointsManager = myEntryPointsManager;
    if (entryPointsManager == null) {
      Project project = myRefManager.getProject();
      myEntryPointsManager = entryPointsManager = new PhpEntryPointsManagerImpl();
      PhpEntryPointsManager pointsManagerService = PhpEntryPointsManager.getProjectInstance(project);
      // The per-run manager becomes a child disposable of the project-level service and is seeded
      // with that service's persistent entries.
      Disposer.register(pointsManagerService, entryPointsManager);
      ((PhpEntryPointsManagerImpl)entryPointsManager).addAllPersistentEntries(pointsManagerService);
    }
    return entryPointsManager;
  }

  /**
   * Mark Reference Graph as possibly containing analyzed global variables.
   */
  public void setWithGlobalVariables() {
    // Set the flag before building the graph; entities created earlier are not revisited.
    isGraphCanContainGlobalVariables = true;
  }

  public boolean isWithGlobalVariables() {
    return isGraphCanContainGlobalVariables;
  }

  @Override
  public @Nullable RefElement createRefElement(@NotNull PsiElement psi) {
    // Elements in unsupported languages and renameable fake elements get no entity.
    if (!getLanguages().contains(psi.getLanguage())) return null;
    if (psi instanceof RenameableFakePsiElement) return null;
    if (psi instanceof PhpClassMember) {
      // A promoted constructor parameter is both a Parameter and a Field. It is checked before the
      // plain Field case so that it gets the promoted-parameter entity, which records its position
      // in the parameter list.
      if (psi instanceof Parameter && psi instanceof Field paramField && ((Parameter)psi).isPromotedField()) {
        return new PhpRefPromotedFieldParameterImpl(paramField, PhpCodeInsightUtil.getParameterIndex(psi), myRefManager);
      }
      if (psi instanceof Field f) {
        return new PhpRefFieldImpl(f, myRefManager);
      }
      if (psi instanceof Method m) {
        return new PhpRefMethodImpl(m, myRefManager);
      }
    }
    else {
      // For an element that is not a class member, the file check comes first, then class,
      // function and constant.
      if (psi instanceof PsiFile f) {
        return new PhpRefFileImpl(f, myRefManager);
      }
      if (psi instanceof PhpClass c) {
        return new PhpRefClassImpl(c, myRefManager);
      }
      if (psi instanceof Function f) {
        return new PhpRefFunctionImpl(f, myRefManager);
      }
      if (psi instanceof Constant c) {
        return new PhpRefConstantImpl(c, myRefManager);
      }
      // A variable becomes an entity only when global variables are enabled and the variable stub
      // factory would create a stub for it; all other variables give null.
      if (psi instanceof Variable v && isGraphCanContainGlobalVariables
          && StubElementUtil.shouldCreateStubForPsi(PhpVariableStubFactory.INSTANCE, v)) {
        return new PhpRefGlobalVariableImpl(v, myRefManager);
      }
    }
    return null;
  }

  @Override
  public @Nullable PhpRefNamespace getNamespace(@NotNull PhpNamespace namespace) {
    String fqn = namespace.getFQN();
    // The global namespace never gets an entity.
    if (PhpLangUtil.isGlobalNamespaceFQN(fqn)) return null;
    return getCachedNamespace(namespace, fqn);
  }

  private synchronized @NotNull PhpRefNamespace getCachedNamespace(@NotNull PhpNamespace namespace, @NotNull String fqn) {
    // The map is created on first use. computeIfAbsent keeps one entity per namespace name: two
    // namespace blocks both named \App share the entity built from whichever block was seen first.
    myNamespaces = ObjectUtils.notNull(myNamespaces, HashMap::new);
    return myNamespaces.computeIfAbsent(fqn, __ -> new PhpRefNamespaceImpl(namespace, myRefManager));
  }

  @Override
  public @Nullable PhpRefParameter createRefParameter(@NotNull Parameter psi, int order, @NotNull PhpRefFunction refFunction) {
    // Returns an entity already in the ref table or cache if there is one; a new parameter entity
    // is initialized inside the supplier, so it is initialized before anyone receives it.
    return (PhpRefParameter)myRefManager.getFromRefTableOrCache(psi, () -> {
      var refParameter = new PhpRefParameterImpl(psi, myRefManager, order, refFunction);
      refParameter.initializeIfNeeded();
      return refParameter;
    });
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (myProjectIterator == null) {
      myProjectIterator = new PhpElementVisitor() {
        @Override
        public void visitPhpFile(PhpFile phpFile) {
          visitDeclaration(phpFile);
        }

        @Override
        public void visitPhpClass(PhpClass clazz) {
          visitDeclaration(clazz);
        }

        @Override
        public void visitPhpMethod(Method method) {
          visitDeclaration(method);
        }

        @Override
        public void visitPhpField(Field field) {
          visitDeclaration(field);
        }

        @Override
        public void visitPhpFunction(Function function) {
          visitDeclaration(function);
        }

        @Override
        public void visitPhpConstant(Constant constant) {
          // Constants without a name node are skipped, since there is no named declaration to
          // reference.
          if (constant.getNameNode() != null) {
            visitDeclaration(constant);
          }
        }

        @Override
        public void visitPhpVariable(Variable variable) {
          // Only declaring occurrences of a variable are visited, not every use.
          if (variable.isDeclaration()) {
            visitDeclaration(variable);
          }
        }

        private void visitDeclaration(@NotNull PhpPsiElement psiElement) {
          // Elements that do not resolve to a PHP entity are skipped.
          RefElement refElement = PhpRefUtil.getReferenceEx(psiElement, myRefManager);
          if (refElement instanceof PhpRefEntity) {
            // References are built first, then suppressions from doc comments are applied, then
            // the entry-point status is passed on to initializers.
            myRefManager.buildReferences(refElement);
            processDocComments(refElement, psiElement);
            propagateEntryPointForInitializers(refElement);
          }
        }

        private static void processDocComments(@NotNull RefElement refElement, @NotNull PhpPsiElement psiElement) {
          if (refElement instanceof RefElementImpl) {
            applySuppressions((RefElementImpl)refElement, PhpSuppressionUtil.getPhpDocComments(psiElement));
          }
        }

        private static void applySuppressions(@NotNull RefElementImpl declaration, @NotNull List<PhpDocComment> comments) {
          String suppressions = StreamEx.of(comments)
            .flatArray(comment -> comment.getTagElementsByName("@noinspection"))
            .map(tag -> PhpSuppressionUtil.getInspectionIdsList(tag))
            .filter(StringUtil::isNotEmpty)
            .joining(", ");
          // Nothing is recorded when no tag carries ids.
          if (!suppressions.isEmpty()) declaration.addSuppression(suppressions);
        }

        private void propagateEntryPointForInitializers(@NotNull RefElement refElement) {
          // Only elements already marked as entry points pass that status on to their
          // initializers.
          if (refElement.isEntry()) {
            getEntryPointsManager().addEntryPointsForInitializers(refElement, false);
          }
        }
      };
    }
    // Sends the element to the visit method for its PHP element type.
    element.accept(myProjectIterator);
  }

  @Override
  public void export(@NotNull RefEntity refEntity, @NotNull Element element) {
  }

  @Override
  public @Nullable PsiNamedElement getElementContainer(@NotNull PsiElement psiElement) {
    // The container of any PHP element is its containing file.
    return psiElement.getContainingFile();
  }
}
