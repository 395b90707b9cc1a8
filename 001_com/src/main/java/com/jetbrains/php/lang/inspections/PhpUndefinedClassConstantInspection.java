/*
 * Reports class constant references, both Foo::BAR and $obj::BAR through a variable, whose class
 * resolves but whose constant name does not. It stays silent when a reaching-definitions pass over
 * `defined` calls says the constant can be defined and cannot be undefined at that point. Both
 * visitor entries feed one check and differ only in how they decide the class part is resolved.
 * performDfaReachability fills two Ref flags under the key "fqn::name". Each problem offers a fix
 * that inserts a const declaration. Enums also get an enum-case fix, which subclasses the constant
 * fix and overrides how the member is built and when the caret moves.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstantReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUndefinedClassConstantInspection extends PhpUndefinedMemberInspection {
  /**
   * The fix class has no fields, so one instance is shared by both fix arrays and every problem.
   */
  private static final AddConstantDeclarationQuickFix FIX = new AddConstantDeclarationQuickFix();
  private static final LocalQuickFix[] CLASS_FIXES = {FIX};
  private static final LocalQuickFix[] ENUM_FIXES = {FIX, new PhpAddEnumCaseDeclarationQuickFix()};

  /**
   * Built with the function name "defined". performDfaReachability pairs it with the key
   * fqn::name.
   */
  private static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER =
    new PhpFqnSimpleFunctionDefinedDfaAnalyzer("defined");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        // For static references the class counts as resolved when noResolvedDeclarationExists
        // returns false.
        checkConstantReference(reference, reference.getClassReference(),
                               classReference -> !PhpUndefinedFieldInspection.noResolvedDeclarationExists(classReference));
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // Field references that are not constant access through a variable are left alone here.
        if (!PhpPsiUtil.classConstantReferenceViaVariable(fieldReference)) return;
        // Here the class part is a variable, so it is judged by its global type through
        // classReferenceIsResolved rather than by resolving a declaration.
        checkConstantReference(fieldReference, fieldReference.getClassReference(),
                               PhpUndefinedClassConstantInspection::classReferenceIsResolved);
      }

      private void checkConstantReference(@NotNull MemberReference reference,
                                          final PhpExpression classReference,
                                          Predicate<PhpReference> classReferenceIsResolved) {
        ASTNode nameNode = reference.getNameNode();
        // Skips Foo::class (name token kwCLASS), references without a name node, and class parts
        // that are not PhpReference, since those leave no name to look up.
        if (nameNode == null || nameNode.getElementType() == PhpTokenTypes.kwCLASS || !(classReference instanceof PhpReference)) {
          return;
        }

        // An unresolved class leaves nothing to check the constant against. Any resolve result
        // means the constant exists.
        if (!classReferenceIsResolved.test((PhpReference)classReference) ||
            reference.multiResolve(false).length != 0) {
          return;
        }

        Ref<Boolean> canBeUndefined = new Ref<>(false);
        Ref<Boolean> canBeDefined = new Ref<>(false);
        performDfaReachability(reference, (PhpReference)classReference, canBeDefined, canBeUndefined);
        if (canBeDefined.get() && !canBeUndefined.get()) return;

        String template;
        PhpType type = classReference.getGlobalType();

        // On the fly, the message names the class type relative to the reference's namespace.
        // Batch runs use a generic message.
        if (isOnTheFly) {
          final String typeStr = type.toStringRelativized(reference.getNamespaceName());
          template = PhpBundle.message("constant.ref.not.found.in", typeStr);
        }
        else {
          template = PhpBundle.message("inspection.message.constant.ref.not.found");
        }

        // Fixes are only offered when a target class resolves. Enums get both the const and the
        // enum-case fix.
        PhpClass aClass = PhpQuickFixBase.resolveClass(reference, false);
        LocalQuickFix[] fixes =
                aClass != null
                ? (aClass.isEnum() ? ENUM_FIXES : CLASS_FIXES)
                : LocalQuickFix.EMPTY_ARRAY;
        // The problem sits on the name token, and the quick fix later reads the constant name from
        // that element's text.
        holder.registerProblem(nameNode.getPsi(), template, fixes);
      }
    };
  }

  /**
   * Finds the control-flow instruction nearest the reference and runs reaching definitions with
   * the key fqn::name. For example, FQN \Foo and name BAR give "\Foo::BAR". When the class part is
   * itself a ClassConstantReferenceImpl, its signature is used in place of an FQN. The flags are
   * left untouched when there is no instruction or no name.
   */
  public static void performDfaReachability(MemberReference reference, PhpReference classReference, Ref<Boolean> canBeDefined, Ref<Boolean> canBeUndefined) {
    PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(reference);
    String name = reference.getName();
    String fqn = classReference instanceof ClassConstantReferenceImpl ? classReference.getSignature() : classReference.getFQN();
    if (instruction == null || name == null) {
      return;
    }

    PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, fqn + "::" + name, DF_ANALYZER);
  }


  /**
   * True when at least one type of the reference's global type is found in the index. For example,
   * with \Foo|\Bar where only \Foo is indexed, it returns true.
   */
  private static boolean classReferenceIsResolved(@NotNull PhpReference reference) {
    PhpIndex index = PhpIndex.getInstance(reference.getProject());

    return ContainerUtil.exists(reference.getGlobalType().getTypes(), type -> !index.getAnyByFQN(type).isEmpty());
  }

  private static class AddConstantDeclarationQuickFix extends ModCommandQuickFix {
    @Override
    public @NotNull
    String getName() {
      return PhpBundle.message("add.constant.declaration.quick.fix.text");
    }

    @Override
    public @NotNull
    String getFamilyName() {
      return getName();
    }

    @Override
    public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor carries only the name element, so the class is resolved again from the
      // enclosing MemberReference. Nothing is done if that fails.
      PhpClass klass = resolveTargetClass(descriptor);

      if (klass == null) {
        return ModCommand.nop();
      }

      PsiElement problem = descriptor.getPsiElement();
      String constantName = problem.getText();

      // create member to insert
      PsiElement member = this.createMemberToInsert(klass, constantName);

      return ModCommand.psiUpdate(klass, (writableClass, updater) -> {
        PsiElement inserted = PhpCodeEditUtil.insertClassMember(writableClass, member);
        // The caret moves to the inserted member's semicolon only when the subclass hook agrees.
        // For a constant that is an empty "const NAME = ;", leaving the caret where the value
        // goes.
        if (shouldNavigateToCase(inserted)) {
          PsiElement semicolon = PhpPsiUtil.getChildOfType(inserted, PhpTokenTypes.opSEMICOLON);
          if (semicolon != null) {
            updater.moveCaretTo(semicolon);
          }
        }
      });
    }

    private static @Nullable PhpClass resolveTargetClass(@NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      MemberReference reference = PhpPsiUtil.getParentOfClass(element, false, MemberReference.class);

      return PhpQuickFixBase.resolveClass(reference, false);
    }

    protected boolean shouldNavigateToCase(PsiElement inserted) {
      return PhpPsiUtil.isOfType(inserted, PhpElementTypes.CLASS_CONSTANTS);
    }

    protected PsiElement createMemberToInsert(PhpClass klass, String constantName) {
      // Parses a throwaway class holding the constant with an empty value. The assert relies on
      // that template always containing a field.
      Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class, "class c { const " + constantName + " = ;}");
      assert field != null;

      // The field's parent is the whole const statement, which is what insertClassMember receives.
      return field.getParent();
    }

  }

  private static class PhpAddEnumCaseDeclarationQuickFix extends AddConstantDeclarationQuickFix {
    @Override
    public @NotNull
    String getName() {
      return PhpBundle.message("add.enum.declaration.quick.fix.text");
    }

    @Override
    protected boolean shouldNavigateToCase(PsiElement inserted) {
      return PhpPsiUtil.getChildOfType(inserted, PhpTokenTypes.opASGN) != null;
    }

    @Override
    protected PsiElement createMemberToInsert(PhpClass klass, String constantName) {
      // A backed enum passes "" as the value, so the case gets an assignment to fill in. A pure
      // enum passes null.
      return PhpPsiElementFactory.createEnumCase(klass.getProject(), constantName, !klass.getBackedEnumType().isEmpty() ? "" : null);
    }
  }
}
