/*
 * Defines a line-based PHP method breakpoint that can be placed only on a line holding a function
 * or method declaration, excluding methods of anonymous classes, traits and interfaces. canPutAt
 * and the single variant from computeVariants run the same base-class search with the shared
 * predicates. The variant then turns the found declaration into properties, which later supply the
 * breakpoint's short text.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public final class PhpLineMethodBreakpointType extends PhpLineBreakpointTypeBase<PhpMethodBreakpointProperties> {
  /**
   * Eagerly built instance, whereas getInstance looks up the instance registered under the
   * breakpoint extension point.
   */
  public static final PhpLineMethodBreakpointType INSTANCE = new PhpLineMethodBreakpointType();

  /**
   * The && short-circuits, so isUnsupportedElement and its cast of the parent to Function run only
   * for elements that isFunctionDeclaration has already accepted.
   */
  private final Predicate<PsiElement> myAcceptPredicate =
    psiElement -> isFunctionDeclaration(psiElement) && !isUnsupportedElement(psiElement);
  /**
   * Rejects nothing, so acceptance rests on myAcceptPredicate alone.
   */
  private final Predicate<PsiElement> myProhibitPredicate =
    psiElement -> false;

  // Methods of anonymous classes, traits and interfaces cannot carry method breakpoints
  private static boolean isUnsupportedElement(PsiElement psiElement) {
    Function containingFunction = (Function) psiElement.getParent();
    return isMethodOfAnonymousClass(containingFunction)
           || isMethodInTrait(containingFunction)
           || isMethodInInterface(containingFunction);
  }

  @Override
  public @Nullable PhpMethodBreakpointProperties createBreakpointProperties(@NotNull VirtualFile file, int line) {
    return super.createBreakpointProperties(file, line);
  }

  @Override
  public @NotNull Icon getEnabledIcon() {
    return AllIcons.Debugger.Db_method_breakpoint;
  }

  @Override
  public @NotNull Icon getDisabledIcon() {
    return AllIcons.Debugger.Db_disabled_method_breakpoint;
  }

  @Override
  public @NotNull Icon getSuspendNoneIcon() {
    return AllIcons.Debugger.Db_no_suspend_method_breakpoint;
  }

  @Override
  public @NotNull Icon getMutedEnabledIcon() {
    return AllIcons.Debugger.Db_muted_method_breakpoint;
  }

  @Override
  public @NotNull Icon getMutedDisabledIcon() {
    return AllIcons.Debugger.Db_muted_disabled_method_breakpoint;
  }

  @Override
  public @NotNull Icon getInactiveDependentIcon() {
    return AllIcons.Debugger.Db_dep_method_breakpoint;
  }

  @Override
  public @Nullable Icon getPendingIcon() {
    // There is no separate pending icon, so a pending breakpoint shows the enabled method icon.
    return AllIcons.Debugger.Db_method_breakpoint;
  }

  @Override
  public @Nullable PhpMethodBreakpointProperties createProperties() {
    return new PhpMethodBreakpointProperties();
  }

  public static @NotNull PhpLineMethodBreakpointType getInstance() {
    return XBreakpointType.EXTENSION_POINT_NAME.findExtensionOrFail(PhpLineMethodBreakpointType.class);
  }

  private PhpLineMethodBreakpointType() {
    // Id php-line-method keeps it apart from the non-line php-method type, though both use the
    // same title key.
    super("php-line-method", PhpBundle.message("debug.php.method.breakpoint.title"), new PhpDebuggerEditorsProvider());
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    // A non-null result means some element on the line passed myAcceptPredicate.
    PsiElement targetPhpElement = findPhpPsiElementByCondition(file, line, project, myAcceptPredicate, myProhibitPredicate);
    return targetPhpElement != null;
  }

  /**
   * Inner rather than static so that createProperties can reuse the outer predicates. It captures
   * the project, file and line for which the variant was computed.
   */
  public class PhpLineMethodBreakpointVariant extends XLineBreakpointVariant {
    Project myProject;
    VirtualFile myFile;
    int myLine;

    public PhpLineMethodBreakpointVariant(Project project, VirtualFile file, int line) {
      myProject = project;
      myFile = file;
      myLine = line;
    }

    @Override
    public @NotNull String getText() {
      return PhpBundle.message("debugger.method");
    }

    @Override
    public @Nullable Icon getIcon() {
      return AllIcons.Debugger.Db_method_breakpoint;
    }

    @Override
    public @Nullable TextRange getHighlightRange() {
      return null;
    }

    @Override
    public @Nullable PhpMethodBreakpointProperties createProperties() {
      // Repeats the search from canPutAt instead of holding an element. The assert expects the
      // line to still hold an accepted declaration.
      PsiElement functionDeclarationElement = findPhpPsiElementByCondition(myFile, myLine, myProject,
                                                                           myAcceptPredicate, myProhibitPredicate);
      assert functionDeclarationElement != null;
      Function functionElement = (Function) functionDeclarationElement.getParent();
      // A method with a containing class stores the class FQN and the bare method name, e.g.
      // method save gives (class FQN, "save").
      if (functionElement instanceof PhpClassMember) {
        PhpClass containingClass = ((PhpClassMember)functionElement).getContainingClass();
        if (containingClass != null) {
          return new PhpMethodBreakpointProperties(containingClass.getFQN(), functionElement.getName());
        }
      }

      // A top-level function, or a member whose containing class is null, gets an empty class name
      // and the function's full FQN.
      return new PhpMethodBreakpointProperties("", functionElement.getFQN());
    }
  }

  @Override
  public String getShortText(XLineBreakpoint<PhpMethodBreakpointProperties> breakpoint) {
    PhpMethodBreakpointProperties properties = breakpoint.getProperties();
    return properties.getDisplayName();
  }

  @Override
  public @NotNull List<? extends XLineBreakpointVariant> computeVariants(
    @NotNull Project project,
    @NotNull XSourcePosition position) {
    // Always exactly one variant; whether the line is acceptable is left to canPutAt.
    List<PhpLineMethodBreakpointVariant> variants = new ArrayList<>();
    variants.add(new PhpLineMethodBreakpointVariant(project, position.getFile(), position.getLine()));

    return variants;
  }

  @Override
  public @NotNull Promise<List<? extends XLineBreakpointVariant>> computeVariantsAsync(@NotNull Project project,
                                                                                     @NotNull XSourcePosition position) {
    // Nothing runs in the background: the synchronous list is wrapped in an already-resolved
    // promise.
    return Promises.resolvedPromise(computeVariants(project, position));
  }
}
