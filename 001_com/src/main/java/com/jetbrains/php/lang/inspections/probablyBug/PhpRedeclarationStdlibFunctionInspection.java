/*
 * Reports a global-namespace PHP function that redeclares a core standard-library function. A
 * declaration is skipped in three cases: it sits in a stubs file, it is declared conditionally, or
 * another definition of the same name exists that is not available in the current PHP version. The
 * set of standard functions is built from the metadata of the stub roots that belong to core
 * extensions. That set is cached per project and looked up by signed, lower-cased FQN.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.config.PhpExtensionsManager;
import com.jetbrains.php.config.library.PhpEmbeddedStubsNotificationProvider;
import com.jetbrains.php.config.library.PhpExtensionStubsMetadataProvider;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpRedeclarationStdlibFunctionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Stub files themselves declare these functions, so they get an empty visitor.
    if (PhpEmbeddedStubsNotificationProvider.isStubsFile(holder.getFile().getVirtualFile())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Only a global function can clash, so `namespace App; function strlen() {}` is skipped.
        if (!PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName())) return;

        PsiElement nameIdentifier = function.getNameIdentifier();
        if (nameIdentifier == null) return;

        if (isDefinedConditionally(function)) return;

        // The FQN is lower-cased before it is signed and looked up in the index, and the same
        // lower-cased value appears in the message.
        String fqn = StringUtil.toLowerCase(function.getFQN());
        if (!isStdlibFunction(function.getProject(), fqn)) return;

        Collection<Function> definitions = PhpIndex.getInstance(function.getProject()).getFunctionsByFQN(fqn);
        // If the index holds a different definition of this name that is not available in the
        // current PHP version, nothing is reported.
        if (ContainerUtil.exists(definitions, f -> !f.equals(function) &&
                                                   !PhpElementIsNotAvailableInCurrentPhpVersionInspection.isAvailableInCurrentPhpVersion(f))) {
          return;
        }

        holder.registerProblem(
          nameIdentifier,
          PhpBundle.message("inspection.php.redeclaration.stdlib.function.description", fqn)
        );
      }
    };
  }

  /**
   * Returns true if some control-flow path from the entry of the enclosing scope reaches its exit
   * without passing this function's declaration, as happens for a function declared inside an
   * `if`.
   */
  private static boolean isDefinedConditionally(Function function) {
    Ref<Boolean> conditionallyDefined = new Ref<>(false);

    PhpScopeHolder scopeHolder = PhpPsiUtil.getParentOfClass(function, PhpScopeHolder.class);
    // With no enclosing scope the function is treated as conditional, so nothing is reported for
    // it.
    if (scopeHolder == null) return true;

    PhpControlFlowUtil.processSuccessors(scopeHolder.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
        // Reaching this function's declaration ends that path, so the exit that lies past it is
        // never counted.
        if (instruction.getFunctionDeclaration() == function) {
          return false;
        }
        return super.processFunctionDeclarationInstruction(instruction);
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        // An exit reached on any path means that path skipped the declaration.
        conditionallyDefined.set(true);
        return super.processExitPointInstruction(instruction);
      }
    });
    return conditionallyDefined.get();
  }

  private static boolean isStdlibFunction(@NotNull Project project, @NotNull String fqn) {
    return getStdlibFunctionsSet(project).contains(PhpTypeSignatureKey.FUNCTION.sign(fqn));
  }

  private static Set<String> getStdlibFunctionsSet(@NotNull Project project) {
    // The set is built once for each project and then reused. createCacheResult supplies its
    // invalidation.
    return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
      var manager = PhpExtensionsManager.getHolderInstance();
      var roots = PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project);
      var coreExtensions = manager.getAllExtensionsNames(PhpExtensionsManager.ExtensionCategory.CORE);
      // Only library roots whose name is a core extension name contribute functions.
      var coreRoots = roots.stream().filter(it -> coreExtensions.contains(it.getName())).toList();
      Set<String> stdlibFunctions = new HashSet<>();
      for (var coreRoot : coreRoots) {
        // Each root adds its signed function keys from the gist data, and these match the keys
        // built in isStdlibFunction.
        stdlibFunctions.addAll(PhpExtensionStubsMetadataProvider.GIST.getFileData(project, coreRoot));
      }
      return PhpRuntimeLibraryRootsProvider.createCacheResult(stdlibFunctions, project);
    });
  }
}
