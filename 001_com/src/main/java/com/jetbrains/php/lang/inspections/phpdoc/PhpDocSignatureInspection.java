package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpDocSignatureInspection extends PhpInspection {
  /**
   * Single shared fix instances, reused by every problem this inspection registers.
   */
  static final UpdatePhpDocQuickFix UPDATE_PHP_DOC_QUICK_FIX = new UpdatePhpDocQuickFix();
  static final LocalQuickFix UPDATE_SIGNATURE_QUICK_FIX = new PhpUpdateSignatureFromPhpDocQuickFix();

  /**
   * FIXES offers only the doc update; FIXES_WITH_SIGNATURE also offers rewriting the signature
   * from the doc.
   */
  private static final LocalQuickFix[] FIXES = {UPDATE_PHP_DOC_QUICK_FIX};
  private static final LocalQuickFix[] FIXES_WITH_SIGNATURE = {UPDATE_PHP_DOC_QUICK_FIX, UPDATE_SIGNATURE_QUICK_FIX};
  /**
   * Literal true and false doc types, used so that a doc type of true or false is accepted against
   * a declared bool and the reverse.
   */
  private static final PhpType TRUE_FALSE = PhpType.builder().add("true").add("false").build();
  /**
   * When either the declared or the tag return type intersects void or never, returnTypesMatch
   * demands exact equality instead of a compatibility check.
   */
  private static final @NotNull PhpType VOID_NEVER = PhpType.or(PhpType.VOID, PhpType.NEVER);
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(@NotNull final Function function) {
        PhpDocComment docComment = function.getDocComment();

        if (docComment == null || docComment.hasInheritDocTag() || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }

        checkSignature(docComment, function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(@NotNull final Method method) {
        // Method is a Function, so methods take exactly the same path as plain functions.
        visitPhpFunction(method);
      }
    };
  }

  /**
   * Order of checks: duplicate tags are reported while collecting tags, then each named parameter
   * is checked, then tags without a matching parameter, then the return tag last.
   */
  private static void checkSignature(@NotNull PhpDocComment comment, @NotNull Function function, ProblemsHolder holder, boolean isOnTheFly) {
    Parameter[] parameters = function.getParameters();

    // Keyed by resolved parameter name in doc order, so leftover-tag reports follow the order of
    // the comment.
    Map<String, PhpDocParamTag> paramTags = getNonGlobalTags(comment, function, holder);
    Map<String, Parameter> parameterMap = new LinkedHashMap<>();

    for (Parameter parameter : parameters) {
      final String paramName = parameter.getName();

      // Parameters with an empty name are neither mapped nor checked, and get no hint.
      if (!StringUtil.isEmpty(paramName)) {
        parameterMap.put(paramName, parameter);

        if (paramTags.containsKey(paramName)) {
          final PhpDocParamTag paramTag = paramTags.get(paramName);
          final PhpType docType = PhpDocUtil.getParamType(paramTag, function);

          // The doc gives a type but the parameter declares none: only an informational hint
          // offering to copy the doc type into the signature, and only on the fly.
          if (!docType.isEmpty() && parameter.getTypeDeclaration() == null) {
            if (isOnTheFly) {
              holder.registerProblem(
                paramTag,
                PhpBundle.message("inspection.php.doc.signature.description5"),
                ProblemHighlightType.INFORMATION,
                UPDATE_SIGNATURE_QUICK_FIX
              );
            }
          }
          else if (paramTag.getTagValue().isEmpty() && paramTag.getType().isEmpty() && parameter.getTypeDeclaration() != null) {
            // The tag has neither a type nor a value while the parameter declares a type, so the
            // tag is offered for update or removal.
            holder.registerProblem(paramTag, PhpBundle.message("inspection.php.doc.signature.description5"), UPDATE_PHP_DOC_QUICK_FIX,
                                   RemovePhpDocTagQuickFix.REMOVE_PARAM_TAG);
            if (isOnTheFly) {
              addUpdateDocCommentQuickFixForParameter(parameter, holder);
            }
          }
          else if (!typesMatch(parameter, paramTag, docType)) {
            // The signature fix is offered only when a parameter type string can be built from
            // this tag.
            LocalQuickFix[] fixes = PhpUpdateSignatureFromPhpDocQuickFix.getParameterTypeString(function, paramTag) != null
                                    ? FIXES_WITH_SIGNATURE : FIXES;
            holder.registerProblem(paramTag, PhpBundle.message("inspection.php.doc.signature.description5"), fixes);
            if (isOnTheFly) {
              addUpdateDocCommentQuickFixForParameter(parameter, holder);
            }
          }
        }
        else if (isOnTheFly) {
          // A parameter that has no @param tag gets an informational hint on the parameter itself,
          // on the fly only.
          addUpdateDocCommentQuickFixForParameter(parameter, holder);
        }
      }
    }

    // A tag whose name matches no parameter is reported with both fixes.
    for (String name : paramTags.keySet()) {
      if (!parameterMap.containsKey(name)) {
        holder.registerProblem(paramTags.get(name), PhpBundle.message("inspection.php.doc.signature.description3"), FIXES_WITH_SIGNATURE);
      }
    }

    final PhpDocReturnTag returnTag = comment.getReturnTag();

    if (returnTag != null) {
      // The tag states a type but the function declares no return type, which is only an
      // informational hint.
      if (!returnTag.getType().isEmpty() && function.getTypeDeclaration() == null) {
        if (!isOnTheFly) {
          // Returning here ends the whole check; this is harmless because the return tag is the
          // last thing examined.
          return;
        }
        holder.registerProblem(returnTag, PhpBundle.message("inspection.php.doc.signature.description2"),
                               ProblemHighlightType.INFORMATION, UPDATE_SIGNATURE_QUICK_FIX);
      }
      else if (!returnTypesMatch(returnTag, function)) {
        // A completely empty return tag gets the remove fix instead of the signature fix, since
        // there is no type to copy into the signature.
        holder.registerProblem(returnTag, PhpBundle.message("inspection.php.doc.signature.description2"),
                               returnTag.getType().isEmpty() && returnTag.getTagValue().isEmpty() ?
                               new LocalQuickFix[] {UPDATE_PHP_DOC_QUICK_FIX, RemovePhpDocTagQuickFix.REMOVE_RETURN_TAG}
                               : FIXES_WITH_SIGNATURE);
        if (isOnTheFly) {
          addUpdateDocCommentQuickFixForReturnType(function, holder);
        }
      }
    }
  }

  /**
   * Attaching the hint to the parameter makes the doc-update fix reachable from the signature as
   * well as from the tag.
   */
  private static void addUpdateDocCommentQuickFixForParameter(@NotNull final Parameter parameter, @NotNull final ProblemsHolder holder) {
    holder.registerProblem(parameter, PhpBundle.message("inspection.php.doc.signature.description5"),
                           ProblemHighlightType.INFORMATION, UPDATE_PHP_DOC_QUICK_FIX);
  }


  private static void addUpdateDocCommentQuickFixForReturnType(@NotNull final Function function, @NotNull final ProblemsHolder holder) {
    // The declared type of a function is cast to PhpReturnType; without a return type there is
    // nothing to attach the hint to.
    PhpReturnType typeDeclaration = (PhpReturnType)function.getTypeDeclaration();
    if (typeDeclaration == null) {
      return;
    }
    holder.registerProblem(typeDeclaration, PhpBundle.message("inspection.php.doc.signature.description2"),
                           ProblemHighlightType.INFORMATION, UPDATE_PHP_DOC_QUICK_FIX);
  }

  /**
   * A variadic doc tag with no type of its own matches only a parameter with no declared type;
   * otherwise the resolved doc type is compared with the parameter type in strict mode.
   */
  public static boolean typesMatch(final Parameter parameter, final PhpDocParamTag paramTag, final PhpType paramDocType) {
    final boolean emptyPhpDocTagVariadic = paramTag.isVariadic() && PhpDocTagImpl.getTypeFromDeclaration(paramTag).isEmpty();

    return (!emptyPhpDocTagVariadic || ParameterImpl.getTypeFromDeclaration(parameter).isEmpty()) &&
           typesMatch(parameter.getProject(), paramDocType, PhpDocUtil.getParameterType(parameter));
  }

  private static Map<String, PhpDocParamTag> getNonGlobalTags(PhpDocComment comment, Function function, ProblemsHolder holder) {
    Map<String, PhpDocParamTag> nonGlobalTags = new LinkedHashMap<>();

    int paramIndex = 0;

    for (PhpDocParamTag paramTag : comment.getParamTags()) {
      if (!paramTag.getName().equals("@global")) {
        String paramName = PhpDocUtil.getParamName(paramTag, function);

        if (paramName == null) {
          Parameter parameter = function.getParameter(paramIndex);
          paramName = parameter != null ? parameter.getName() : null;
        }

        // put returns the earlier tag for a repeated name, so each later duplicate is reported and
        // replaces the earlier one in the map.
        if (paramName != null && nonGlobalTags.put(paramName, paramTag) != null) {
          holder.registerProblem(paramTag, PhpBundle.message("inspection.php.doc.signature.description"), FIXES);
        }

        // Advanced for every non-global tag, named or not, so the positional fallback stays
        // aligned with the tag order.
        paramIndex++;
      }
    }

    return nonGlobalTags;
   }

  /**
   * Public callers always get strict mode, which does not accept a doc type that is merely a
   * subtype of the parameter type.
   */
  public static boolean typesMatch(Project project, PhpType docType, PhpType paramType) {
    return typesMatch(project, docType, paramType, PhpIndex.getInstance(project), true);
  }

  private static boolean typesMatch(@NotNull Project project, @NotNull PhpType docType, @NotNull PhpType paramType, PhpIndex index, boolean strict) {
    // Unknown types are dropped, and so is null when the project's language level has no nullable
    // types.
    paramType = paramType.filterUnknown();

    if (!PhpLanguageFeature.NULLABLES.isSupported(project)) {
      paramType = paramType.filterNull();
    }

    boolean isUnionTypesSupported = PhpLanguageFeature.UNION_TYPES.isSupported(project);

    // special cases '@param true $param' or '@param false $param'
    if (docType.equals(PhpType.FALSE) && paramType.equals(PhpType.TRUE) || docType.equals(PhpType.TRUE) && paramType.equals(PhpType.FALSE)) {
      return false;
    }
    // An empty parameter type or mixed on either side always matches. Without union types, a
    // parameter type that is a subtype of the doc type is accepted, and non-strict mode also
    // accepts the reverse direction. Array element compatibility is tried in both directions, then
    // true/false against bool both ways, iterable, class-string against string, and finally class
    // hierarchy.
    return paramType.isEmpty() ||
           PhpType.intersects(PhpType.MIXED, paramType) ||
           PhpType.intersects(PhpType.MIXED, docType) ||
           docType.equals(paramType) ||
           (!isUnionTypesSupported && PhpType.isSubType(paramType, docType)) ||
           (!strict && PhpType.isSubType(docType, paramType)) ||
           areCompatibleAsArrayTypes(project, paramType, docType, index, strict) ||
           areCompatibleAsArrayTypes(project, docType, paramType, index, strict) ||
           PhpType.intersects(TRUE_FALSE, docType) && PhpType.intersects(PhpType.BOOLEAN, paramType) ||
           PhpType.intersects(PhpType.BOOLEAN, docType) && PhpType.intersects(TRUE_FALSE, paramType) ||
           PhpType.ITERABLE.equals(paramType) && PhpType.ITERABLE.isConvertibleFrom(docType, index) ||
           PhpType.intersects(PhpType.CLASS_STRING, docType) && PhpType.intersects(PhpType.STRING, paramType) ||
           isCompatibleByHierarchy(project, paramType, docType);
  }

  /**
   * Returns true if every subtype of {@code declaredType} is related by hierarchy to some subtype of {@code docType}
   */
  public static boolean isCompatibleByHierarchy(@NotNull Project project, @NotNull PhpType declaredType, @NotNull PhpType docType) {
    // With union types the member counts must agree, so a declared \A|\B never matches a doc type
    // of \A alone.
    if (PhpLanguageFeature.UNION_TYPES.isSupported(project) && declaredType.size() != docType.size()) {
      return false;
    }
    Set<String> superTypes = declaredType.getTypes();
    Set<String> types = docType.global(project).getTypes();
    PhpIndex index = PhpIndex.getInstance(project);
    // Each declared member needs at least one member of the globalized doc type related to it
    // through findSuper.
    return ContainerUtil.and(superTypes, s -> types.stream().anyMatch(c -> PhpType.findSuper(s, c, index)));
  }

  private static boolean areCompatibleAsArrayTypes(@NotNull Project project, @NotNull PhpType type, PhpType docType, PhpIndex index, boolean strict) {
    for (String t1 : type.getTypes()) {
      for (String t2 : docType.getTypes()) {
        // The first plural doc member decides: an array member in type matches immediately, and a
        // plural member in type returns the result of comparing element types, even when that
        // result is false.
        if (PhpType.isPluralType(t2)) {
          if (PhpType.isArray(t1)) {
            return true;
          }

          if (PhpType.isPluralType(t1)) {
            return typesMatch(project, new PhpType().add(docType).elementType(), new PhpType().add(t1).elementType(), index, strict);
          }
        }
      }
    }

    return false;
  }

  public static boolean returnTypesMatch(@NotNull PhpDocReturnTag tag, @NotNull Function function) {
    PhpType tagType = tag.getGlobalType();
    // An empty tag type always counts as a mismatch, which is what lets checkSignature offer
    // removal of an empty return tag.
    if (tagType.isEmpty()) {
      return false;
    }

    Project project = function.getProject();
    // Types that the project's language level cannot express as a return hint are accepted without
    // any comparison.
    if (!isReturnTypeSupported(tagType, project)) {
      // Checking of such type hints is not supported yet
      return true;
    }

    PhpType declaredType = function.getDeclaredType().globalLocationAware(function);
    PhpIndex index = PhpIndex.getInstance(project);
    if (!declaredType.isEmpty()) {
      // There is an explicit return type hint declared, so it's only possible to match that type
      if (!numberSubtypesMatch(project, declaredType, tagType)) {
        return false;
      }

      // For non-extendable primitive tag types, the non-strict comparison is used, so subtypes are
      // accepted in both directions.
      if (tagType.isNotExtendablePrimitiveType()) {
        // compare "exact" simple types
        if (PhpType.intersects(declaredType, VOID_NEVER) || PhpType.intersects(tagType, VOID_NEVER)) {
          // declared return type cannot be compared to a tag type if any of them is 'void' or 'never'
          return declaredType.equals(tagType);
        }
        return typesMatch(project, tagType, declaredType, index, false);
      }
      // Any other tag type matches when the declared type is convertible from it.
      return declaredType.isConvertibleFrom(tagType, PhpIndex.getInstance(project));
    }
    else {
      // Without a declared type, the tag is compared with the inferred type, and convertibility in
      // either direction is enough.
      PhpType inferredType = function.getInferredType().globalLocationAware(function);
      return tagType.isConvertibleFrom(inferredType, index) || inferredType.isConvertibleFrom(tagType, index);
    }
  }

  /**
   * Checks that {@code declaredType} and {@code tagType} have the same number of subtypes, plural types being counted as array.
   */
  private static boolean numberSubtypesMatch(Project project, PhpType declaredType, PhpType tagType) {
    // We could not check if subtypes are compatible. If we need to compare two types like \int|array and \string|\array we should
    // compare array elements as well. Until we have a such ability, we have to check that number of subtypes matches.

    if (!PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
      // Without union types there are no subtypes to compare.
      return true;
    }

    // A declared type containing mixed places no constraint on the count.
    if (PhpType.intersects(PhpType.MIXED, declaredType)) {
      return true;
    }

    // Example: declared \int|\array against tag \int|\string[] — the plural \string[] is mapped to
    // \array, so both sides have a size of 2 and the counts match.
    return declaredType.size() == tagType.map(t -> PhpType.isPluralType(t) ? "\\array" : t).size();
  }

  public static boolean isReturnTypeSupported(@NotNull PhpType type, @NotNull Project project) {
    // A type is unsupported when it mentions object, iterable, null, void or a union that the
    // project's language level lacks, and resource is always unsupported.
    return !(PhpType.intersects(type, PhpType.OBJECT) && !PhpLanguageFeature.OBJECT_TYPE_HINT.isSupported(project) ||
             PhpType.intersects(type, PhpType.ITERABLE) && !PhpLanguageFeature.ITERABLE_TYPE_HINT.isSupported(project) ||
             PhpType.intersects(type, PhpType.NULL) && !PhpLanguageFeature.NULLABLES.isSupported(project) ||
             PhpType.intersects(type, PhpType.VOID) && !PhpLanguageFeature.RETURN_VOID.isSupported(project) ||
             isTypeUnion(type, project) && !PhpLanguageFeature.UNION_TYPES.isSupported(project) ||
             PhpType.intersects(type, PhpType.RESOURCE));
  }

  /**
   * A non-null type is treated as a union when no single type hint can be produced for it at the
   * current language level; a type that is only null never counts as a union.
   */
  private static boolean isTypeUnion(@NotNull PhpType type, @NotNull Project project) {
    final PhpType nonNullableType = type.filterNull();

    return !nonNullableType.isEmpty() &&
           PhpAddMethodDeclarationQuickFix.createTypeHint(PhpLanguageLevel.current(project), nonNullableType, null,
                                                          false, false).isEmpty();
  }

  public static class RemovePhpDocTagQuickFix extends PsiUpdateModCommandQuickFix implements LowPriorityAction {
    public static final RemovePhpDocTagQuickFix REMOVE_PARAM_TAG = new RemovePhpDocTagQuickFix(PhpDocParamTag.class);
    public static final RemovePhpDocTagQuickFix REMOVE_RETURN_TAG = new RemovePhpDocTagQuickFix(PhpDocReturnTag.class);

    private final Class<? extends PhpDocTag> myTagClass;

    private RemovePhpDocTagQuickFix(Class<? extends PhpDocTag> tagClass) {
      myTagClass = tagClass;
    }

    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      if (myTagClass == PhpDocParamTag.class) {
        return PhpBundle.message("quickfix.remove.phpdoc.param.tag");
      }
      else {
        return PhpBundle.message("quickfix.remove.phpdoc.return.tag");
      }
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpDocTag docTag = ObjectUtils.tryCast(element, PhpDocTag.class);

      // The fix is registered only on PhpDoc tags, and those always have an enclosing doc comment.
      assert docTag != null;

      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(docTag, PhpDocComment.class);

      assert docComment != null;

      ((PhpDocTagImpl)docTag).deleteWithLeadingAsterisk();

      // If removing the tag leaves the doc comment empty, the whole comment is deleted as well.
      if (PhpDocSignatureIsNotCompleteInspection.RemovePhpDocSignatureTagsQuickFix.isEmptyPhpDoc(docComment)) {
        docComment.delete();
      }
    }
  }
}
