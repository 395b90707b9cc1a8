/*
 * Finds the problems that pushing members down out of a class would cause, filling the inherited
 * conflict map that the push-down processor later shows. checkSourceClassConflicts works on the
 * source class: it checks each selected member's inner references, its outside usages and the
 * interfaces that declare a method with the same name. Target-class checks and the map itself come
 * from the base class, which calls the two overridden hooks. Each conflict is stored under a PSI
 * element together with its message.
 */
package com.jetbrains.php.refactoring.pullPush.pushDown;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.Query;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseConflicts;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPushDownConflicts extends PhpPullPushBaseConflicts {
  private static final Logger LOG = Logger.getInstance(PhpPushDownConflicts.class);

  public PhpPushDownConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
    super(clazz, members);
  }

  /**
   * Push-down never reports static-reference conflicts: this hook returns null for every
   * reference.
   */
  @Override
  protected String checkStaticReference(final @NotNull MemberReference reference,
                                        String forbiddenClassFQN,
                                        PhpClass containingClass,
                                        PhpClassMember member) {
    return null;
  }

  @Override
  protected @Nullable String checkMemberAccess(final @NotNull String classReference, final @NotNull PhpClassMember member) {
    PhpModifier.Access access = member.getModifier().getAccess();
    return access.isPrivate() ? PhpBundle.message("refactoring.pull.up.is.1.and.will.not.be.accessible.in.the.target.class",
                                                  RefactoringUIUtil.getDescription(member, true)) : null;
  }

  /**
   * Each selected member must be a PhpPsiElement, because the cast in the mapping below is
   * unchecked. A member can collect several conflicts, one per offending usage and one per
   * matching interface.
   */
  public void checkSourceClassConflicts() {
    List<PhpPsiElement> memberElements = ContainerUtil.map(myMembers, info -> (PhpPsiElement)info.getMember());

    for (PhpPsiElement memberElement : memberElements) {
      if (memberElement instanceof Method) {
        checkInternalReferences((Method)memberElement);
      }

      // A member reference is flagged only when its qualifier's type, once made global, includes
      // the source class FQN. So `$a->foo()` with `$a` typed as the source class warns, while a
      // qualifier typed only as a subclass does not, since the member still exists there after the
      // push.
      Query<PsiReference> refs = ReferencesSearch.search(memberElement);
      for (PsiReference ref : refs.asIterable()) {
        if (ref instanceof MemberReference) {
          PhpExpression classReference = ((MemberReference)ref).getClassReference();
          PhpType type = classReference == null ? null : classReference.getType();
          if (type != null && containsType(myClazz.getProject(), type, myClazz.getFQN())) {
            warnUsedMethodPushingDown(ref);
          }
        }
        else if (ref instanceof PhpCallbackReferenceBase) {
          warnUsedMethodPushingDown(ref);
        }
      }

      // The match is by name only, so a field whose name equals an interface method's name is
      // flagged too. The conflict is stored under the interface.
      for (PhpClass clazz : myClazz.getImplementedInterfaces()) {
        Method methodByName = clazz.findOwnMethodByName(memberElement.getName());
        if (methodByName != null) {
          String message = PhpBundle.message("refactoring.push.down.method.implemented.in.interface",
                                             RefactoringUIUtil.getDescription(myClazz, false),
                                             RefactoringUIUtil.getDescription(memberElement, false));
          myConflicts.putValue(clazz, message);
        }
      }
    }
  }

  /**
   * The conflict is stored under the resolved member rather than the usage site, so repeated
   * usages add messages to the same key. The reference is expected to resolve, and the assertion
   * guards that.
   */
  private void warnUsedMethodPushingDown(PsiReference ref) {
    PsiElement e = ref.resolve();
    LOG.assertTrue(e != null);
    String message = RefactoringBundle.message("0.uses.1.which.is.pushed.down",
                                               RefactoringUIUtil.getDescription(myClazz, false),
                                               RefactoringUIUtil.getDescription(e, false));
    myConflicts.putValue(e, message);
  }

  /**
   * Returns true as soon as one global type string names the same class as name under PHP
   * class-name comparison, and false if none does, including when the type set is empty.
   */
  private static boolean containsType(final @NotNull Project project, final @NotNull PhpType phpType, final @Nullable String name) {
    for (String type : phpType.global(project).getTypes()) {
      if (PhpLangUtil.equalsClassNames(type, name)) return true;
    }
    return false;
  }
}
