/*
 * Adds a gutter icon to PHP function and method names that meta declarations refer to, found
 * through three file-based indexes: type-inference mappings, expected-argument entries and
 * exit-point entries. collectSlowLineMarkers narrows each element to the name identifier of a
 * named function that is not a closure, a PHPDoc method or a member of an anonymous class. It then
 * gathers a deduplicated set of MetaDeclarationInfoType records and emits a marker only when that
 * set is non-empty. The tooltip renderer and the click handler read the same set. A click opens
 * the declaring file directly when there is one record, or a popup of choices otherwise, with the
 * caret placed at the first matching directive call.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpExitPointNoReturnProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpExitPointFunctionData;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpExitPointFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTypeInferenceMappingIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import icons.PhpIcons;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a gutter marker on functions that are referenced by declarations in .phpstorm.meta.php files
 * (type overrides, expected arguments and exit points).
 */
public final class PhpMetaDeclarationLineMarkerProvider extends LineMarkerProviderDescriptor {
  /**
   * Name shown for this marker kind in settings; the annotation allows null to mean disabled, but
   * a bundle message is always returned here.
   */
  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  public @Nullable("null means disabled") String getName() {
    return PhpBundle.message("meta.declaration.line.marker.name");
  }

  /**
   * The fast pass never yields a marker, because all lookups query indexes and are done in
   * collectSlowLineMarkers instead.
   */
  @Override
  public @Nullable LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
    for (PsiElement element : elements) {
      // Only identifier tokens pass, so a function gets at most one marker, anchored on its name
      // token rather than on the whole declaration.
      if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER)) continue;

      final Function function = ObjectUtils.tryCast(element.getParent(), Function.class);
      // Requiring the parent's name identifier to be this very element rules out other identifiers
      // inside the function; PHPDoc @method declarations and closures are skipped.
      if (function == null || function.getNameIdentifier() != element || function instanceof PhpDocMethod || function.isClosure()) continue;
      // Methods of anonymous classes are also skipped.
      if (function instanceof Method method) {
        PhpClass aClass = method.getContainingClass();
        if (aClass != null && aClass.isAnonymous()) continue;
      }

      Collection<MetaDeclarationInfoType> metaDeclarationInfoTypes = getMetaDeclarationInfoTypes(function);
      if (metaDeclarationInfoTypes.isEmpty()) continue;

      // The marker covers only the name token and is aligned right; renderer and handler share the
      // same collection instance.
      LineMarkerInfo<PsiElement> info =
        new LineMarkerInfo<>(element, element.getTextRange(), PhpIcons.Metadata, createTypeHintRenderer(function, metaDeclarationInfoTypes),
                             new NavigateToMetaDeclarationAction(metaDeclarationInfoTypes), GutterIconRenderer.Alignment.RIGHT);
      result.add(info);
    }
  }

  @NotNull
  private static com.intellij.util.Function<PsiElement, String> createTypeHintRenderer(Function function,
                                                                                      Collection<MetaDeclarationInfoType> metaDeclarationInfoTypes) {
    // The tooltip is built lazily. getOnlyItem returns an item only when the collection holds
    // exactly one, so a lone "exitPoint" record names that directive, while two or more records
    // fall back to the generic message.
    return e -> {
      MetaDeclarationInfoType onlyDeclarationInfo = ContainerUtil.getOnlyItem(metaDeclarationInfoTypes);
      return onlyDeclarationInfo != null
             ? PhpBundle.message("meta.declaration.exists", onlyDeclarationInfo.getName(), function.getName())
             : PhpBundle.message("meta.multiple.declaration.exists", function.getName());
    };
  }

  private static Collection<MetaDeclarationInfoType> getMetaDeclarationInfoTypes(Function function) {
    // LinkedHashSet keeps insertion order (overrides, then expected arguments, then exit points)
    // for the popup, and collapses records equal by declaration name, signature and file.
    Collection<MetaDeclarationInfoType> result = new LinkedHashSet<>();

    addFromTypeOverrides(function, result);
    addFromExpectedArguments(function, result);
    addFromExitPoints(function, result);

    return result;
  }

  private static void addFromExitPoints(Function function, Collection<MetaDeclarationInfoType> result) {
    // The exit-point index is not keyed by this function, so every key in the project is walked
    // and each value list is tested with matchesFunction; entries that came from attributes are
    // skipped. Processors return true to keep iterating.
    for (String s : FileBasedIndex.getInstance().getAllKeys(PhpExitPointFunctionIndex.KEY, function.getProject())) {
      FileBasedIndex.getInstance().processValues(PhpExitPointFunctionIndex.KEY, s, null, (file, value) -> {
        for (PhpExitPointFunctionData data : value) {
          if (!data.fromAttribute() && PhpExitPointNoReturnProvider.matchesFunction(function, data)) {
            result.add(new MetaDeclarationInfoType("exitPoint", function, file));
          }
        }

        return true;
      }, GlobalSearchScope.allScope(function.getProject()));
    }
  }

  private static void addFromExpectedArguments(Function function, Collection<MetaDeclarationInfoType> result) {
    // This index is keyed by the function's FQN; values from files that isMeta rejects are
    // ignored.
    FileBasedIndex.getInstance().processValues(PhpExpectedFunctionArgumentsIndex.KEY, function.getFQN(), null, (file, value) -> {
      if (!PhpParameterBasedTypeProvider.isMeta(file)) return true;
      result.add(new MetaDeclarationInfoType("expectedArguments", function, file));

      return true;
    }, createScope(function));
  }

  private static void addFromTypeOverrides(Function function, Collection<MetaDeclarationInfoType> result) {
    // The type-override index is keyed by the function's type signature; each mapping key in a
    // matching value adds one record, named by getInstructionName.
    String signature = PhpTypeSignatureKey.getSignature(function);
    FileBasedIndex.getInstance().processValues(PhpMetaTypeInferenceMappingIndex.KEY, signature, null, (file, value) -> {
      for (String typeMapping : value.getKeys()) {
        String instructionName = getInstructionName(typeMapping);
        // The subclass narrows the "override" calls to those whose second argument is a call named
        // like the instruction, so navigation lands on that particular override rather than the
        // first one in the file.
        result.add(new MetaDeclarationInfoType("override", function, file) {
          @Override
          protected @NotNull Stream<FunctionReference> metaReferencedDirectives(PsiFile file) {
            return super.metaReferencedDirectives(file)
              .filter(f -> {
                FunctionReference instruction = ObjectUtils.tryCast(f.getParameter(1), FunctionReference.class);
                return instruction != null && instructionName.equals(instruction.getName());
              });
          }

          @Override
          public String getName() {
            // Reports the instruction name instead of "override", so tooltip and popup show
            // "type", "elementType" or "map".
            return instructionName;
          }
        });
      }

      return true;
    }, createScope(function));
  }

  @NotNull
  private static GlobalSearchScope createScope(Function function) {
    return GlobalSearchScope.allScope(function.getProject());
  }

  @NotNull
  private static String getInstructionName(String key) {
    return switch (key) {
      case "\u03c0\u2020" -> "type";
      case "\u03c0e\u2020" -> "elementType";
      default -> "map";
    };
  }

  /**
   * One meta declaration for one function: the directive name, the function's signature and the
   * file that declares it.
   */
  private static class MetaDeclarationInfoType {
    private final String myDeclarationName;
    private final String myReferencedFunctionSignature;
    private final VirtualFile myFile;

    private MetaDeclarationInfoType(String declarationName, Function referencedFunctionSignature, VirtualFile file) {
      myDeclarationName = declarationName;
      // The signature string is stored rather than the PSI element, and is later compared against
      // the signatures of directive arguments.
      myReferencedFunctionSignature = PhpTypeSignatureKey.getSignature(referencedFunctionSignature);
      myFile = file;
    }

    /**
     * Among the file's directive calls, takes those whose first argument is a function reference
     * whose signature matches the stored one by equalsClassNames, and returns the start offset of
     * the first such argument, or -1 when none matches.
     */
    protected int computeOffset(PsiFile file) {
      return metaReferencedDirectives(file)
        .map(f -> ObjectUtils.tryCast(f.getParameter(0), FunctionReference.class))
        .filter(Objects::nonNull)
        .filter(e -> PhpLangUtil.equalsClassNames(e.getSignature(), myReferencedFunctionSignature))
        .mapToInt(e -> e.getTextRange().getStartOffset())
        .findFirst()
        .orElse(-1);
    }

    protected @NotNull Stream<FunctionReference> metaReferencedDirectives(PsiFile file) {
      // Walks every function reference in the file, so the cost grows with the meta file's size.
      return PsiTreeUtil.findChildrenOfType(file, FunctionReference.class).stream()
        .filter(f -> myDeclarationName.equals(f.getName()));
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing getClass keeps instances of the override subclass from ever equalling base-class
      // records.
      if (o == null || getClass() != o.getClass()) return false;
      MetaDeclarationInfoType type = (MetaDeclarationInfoType)o;
      return myDeclarationName.equals(type.myDeclarationName) &&
             myReferencedFunctionSignature.equals(type.myReferencedFunctionSignature) &&
             myFile.equals(type.myFile);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myDeclarationName, myReferencedFunctionSignature, myFile);
    }

    public String getName() {
      return myDeclarationName;
    }
  }

  private static final class NavigateToMetaDeclarationAction implements GutterIconNavigationHandler<PsiElement> {
    /**
     * The same collection the tooltip renderer reads, so the popup lists exactly the entries
     * counted there.
     */
    private final Collection<MetaDeclarationInfoType> myMetaDeclarationsInfos;

    private NavigateToMetaDeclarationAction(Collection<MetaDeclarationInfoType> metaDeclarationsInfos) {
      myMetaDeclarationsInfos = metaDeclarationsInfos;
    }

    @Override
    public void navigate(MouseEvent e, PsiElement elt) {
      MetaDeclarationInfoType onlyDeclarationType = ContainerUtil.getOnlyItem(myMetaDeclarationsInfos);
      // With a single record, the file opens directly and no popup is shown.
      if (onlyDeclarationType != null) {
        navigate(elt.getProject(), onlyDeclarationType);
        return;
      }

      // Otherwise one action is built per record, labelled with its name, and shown in a
      // speed-search popup at the mouse position.
      List<AnAction> actions = ContainerUtil.map(
        myMetaDeclarationsInfos,
        type -> new AnAction(PhpBundle.message("navigate.to.meta.declaration", type.getName())) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            NavigateToMetaDeclarationAction.navigate(elt.getProject(), type);
          }
        });

      JBPopupFactory.getInstance()
        .createActionGroupPopup(null, new DefaultActionGroup(actions), DataContext.EMPTY_CONTEXT, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true)
        .show(new RelativePoint(e));
    }

    private static void navigate(Project project, MetaDeclarationInfoType type) {
      PsiFile file = PsiManager.getInstance(project).findFile(type.myFile);
      // When the file has no PSI or no directive matches, -1 is passed on as the offset.
      int offset = file != null ? type.computeOffset(file) : -1;
      // The true argument asks the opened editor to take focus.
      FileEditorManager.getInstance(project).openEditor(new OpenFileDescriptor(project, type.myFile, offset), true);
    }
  }
}
