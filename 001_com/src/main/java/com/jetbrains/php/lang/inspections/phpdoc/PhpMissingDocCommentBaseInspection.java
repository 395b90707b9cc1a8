package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

@ApiStatus.Internal
public abstract class PhpMissingDocCommentBaseInspection extends PhpInspection {

  /**
   * The four fix arrays cover every combination of on-the-fly versus batch mode and of whether a
   * base doc comment is available to copy. Because they are static, every problem shares them.
   */
  private static final LocalQuickFix[] GENERATE_FIX = new LocalQuickFix[]{GeneratePhpDocQuickFix.INSTANCE};
  private static final LocalQuickFix[] GENERATE_FIX_ON_THE_FLY = new LocalQuickFix[]{GeneratePhpDocQuickFix.ON_THE_FLY};
  private static final LocalQuickFix[] GENERATE_AND_COPY_FIXES = new LocalQuickFix[]{GeneratePhpDocQuickFix.INSTANCE,
    PhpAddDocCommentFromBaseQuickFix.INSTANCE};
  private static final LocalQuickFix[] GENERATE_ON_THE_FLY_AND_COPY_FIXES = new LocalQuickFix[]{GeneratePhpDocQuickFix.ON_THE_FLY,
    PhpAddDocCommentFromBaseQuickFix.INSTANCE};

  /**
   * These public fields are the inspection's option state. getOptionsPane binds each checkbox to
   * its field by name, so a field and its checkbox string must be renamed together. By default
   * functions, classes and methods are checked, while constants, fields and class constants are
   * not.
   */
  public boolean CHECK_CONSTANT = false;
  public boolean CHECK_FUNCTION = true;
  public boolean CHECK_CLASS = true;
  public boolean CHECK_METHOD = true;
  public boolean CHECK_FIELD = false;
  public boolean CHECK_CLASS_CONSTANT = false;

  /**
   * Only elements that are class members carry a modifier, so top-level constants and functions
   * are never skipped by this flag.
   */
  public boolean IGNORE_PRIVATE_MEMBERS = false;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpConstant(final Constant constant) {
        if (CHECK_CONSTANT) {
          checkElement(constant, getErrorBatchConstant(), holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpFunction(final Function function) {
        if (CHECK_FUNCTION) {
          checkElement(function, getErrorBatchFunction(), holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpClass(final PhpClass clazz) {
        if (CHECK_CLASS) {
          checkElement(clazz, getErrorBatchClass(), holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpMethod(final Method method) {
        if (CHECK_METHOD) {
          checkElement(method, getErrorBatchMethod(), holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpField(final Field field) {
        // Field covers both properties and class constants. Class constants follow
        // CHECK_CLASS_CONSTANT, and properties follow CHECK_FIELD.
        if (field.isConstant()) {
          if (CHECK_CLASS_CONSTANT) {
            checkElement(field, getErrorBatchClassConstant(), holder, isOnTheFly);
          }
        }
        else {
          if (CHECK_FIELD) {
            // typed_property_implementation
            if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject()) && field.getTypeDeclaration() != null) {
              return;
            }

            checkElement(field, getErrorBatchField(), holder, isOnTheFly);
          }
        }
      }
    };
  }

  /**
   * The order matters: the private filter runs first, then the subclass hook, and only then is the
   * doc comment looked up.
   */
  private void checkElement(@NotNull final PhpNamedElement namedElement,
                            @NotNull @InspectionMessage String batchErrorMessage,
                            @NotNull final ProblemsHolder holder,
                            boolean isOnTheFly) {

    if (IGNORE_PRIVATE_MEMBERS && hasPrivateVisibility(namedElement)) {
      return;
    }

    if (!isDocCommentNeededFor(namedElement)) return;

    // If the only tag in the PhpDoc is @noinspection -> we should warn user that PhpDoc is missing here
    final PhpDocComment comment = namedElement.getDocComment();
    if (comment == null || PhpDocUtil.hasOnlyNoInspectionTag(comment)) {
      ASTNode nameNode = namedElement.getNameNode();
      // The problem is anchored on the name node, so an element without one is never reported.
      if (nameNode != null) {
        PhpDocComment docComment;
        // A non-null base doc comment adds the copy-from-base fix next to the generate fix.
        docComment = PhpAddDocCommentFromBaseQuickFix.getBaseDocComment(namedElement);

        // On-the-fly runs show one generic message, while batch runs use the kind-specific text
        // passed in by the visitor.
        holder.registerProblem(nameNode.getPsi(), isOnTheFly ? getErrorOnTheFly() : batchErrorMessage,
                               getFixes(docComment, isOnTheFly));
      }
    }
  }

  private static boolean hasPrivateVisibility(final @NotNull PhpNamedElement namedElement) {
    final PhpClassMember classMember = ObjectUtils.tryCast(namedElement, PhpClassMember.class);
    // Elements that are not class members count as non-private.
    return classMember != null && classMember.getModifier().isPrivate();
  }

  /**
   * Picks one of the shared fix arrays. For example, on the fly with a base comment returns the
   * generate and copy fixes together.
   */
  private static LocalQuickFix @NotNull [] getFixes(@Nullable PhpDocComment docComment, boolean onTheFly) {
    if (onTheFly) {
      return docComment == null ? GENERATE_FIX_ON_THE_FLY : GENERATE_ON_THE_FLY_AND_COPY_FIXES;
    }
    return docComment == null ? GENERATE_FIX : GENERATE_AND_COPY_FIXES;
  }

  /**
   * Only a Method whose method type is CONSTRUCTOR qualifies; a plain Function always gives false.
   */
  public static boolean isConstructor(final @NotNull Function function) {
    return function instanceof Method && ((Method) function).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  /**
   * By default every element needs a doc comment; subclasses override this to exempt elements.
   */
  protected boolean isDocCommentNeededFor(@NotNull PhpNamedElement element) {
    return true;
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(
      checkbox("IGNORE_PRIVATE_MEMBERS", PhpBundle.message("inspection.missing.doc.comment.options.panel.ignore.private.members")),
      checkbox("CHECK_CONSTANT", PhpBundle.message("inspection.missing.doc.comment.options.panel.constant")),
      checkbox("CHECK_FUNCTION", PhpBundle.message("inspection.missing.doc.comment.options.panel.function")),
      checkbox("CHECK_CLASS", PhpBundle.message("inspection.missing.doc.comment.options.panel.class")),
      checkbox("CHECK_METHOD", PhpBundle.message("inspection.missing.doc.comment.options.panel.method")),
      checkbox("CHECK_FIELD", PhpBundle.message("inspection.missing.doc.comment.options.panel.field")),
      checkbox("CHECK_CLASS_CONSTANT", PhpBundle.message("inspection.missing.doc.comment.options.panel.class.constant"))
    );
  }

  @InspectionMessage
  private static String getErrorOnTheFly() {
    return PhpBundle.message("inspection.missing.doc.comment.problem");
  }

  @InspectionMessage
  private static String getErrorBatchConstant() {
    // Each batch message fills the same template with a word naming the element kind.
    return PhpBundle.message("inspection.missing.doc.comment.problem.batch", "constant");
  }

  @InspectionMessage
  private static String getErrorBatchFunction() {
    return PhpBundle.message("inspection.missing.doc.comment.problem.batch", "function");
  }

  @InspectionMessage
  private static String getErrorBatchClass() {
    return PhpBundle.message("inspection.missing.doc.comment.problem.batch", "class");
  }

  @InspectionMessage
  private static String getErrorBatchMethod() {
    return PhpBundle.message("inspection.missing.doc.comment.problem.batch", "method");
  }

  @InspectionMessage
  private static String getErrorBatchField() {
    return PhpBundle.message("inspection.missing.doc.comment.problem.batch", "field");
  }

  @InspectionMessage
  private static String getErrorBatchClassConstant() {
    return PhpBundle.message("inspection.missing.doc.comment.problem.batch", "class constant");
  }
}
