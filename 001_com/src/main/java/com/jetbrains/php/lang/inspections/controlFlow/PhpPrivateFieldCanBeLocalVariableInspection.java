/*
 * Finds private instance fields of a PHP class that act like locals and offers to turn them into
 * locals. A field qualifies if the constructor does not touch it, it is used in just one other
 * method, it is not reached through $this inside a closure, and every read of it is preceded on
 * all paths by a write. getCandidateFields builds the starting set.
 * collectFieldReadInstructionsInsideOnlyOneMethod walks each method's control flow, shrinking that
 * set, recording which method uses each field and gathering its read instructions. The visitor
 * keeps fields whose reads all pass findPreviousAlwaysAccessibleWriteInstruction and attaches a
 * quick fix. The fix runs introduce-variable on the field's uses in that method and then deletes
 * the field.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpDeprecationInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import static com.intellij.util.ObjectUtils.tryCast;

/**
 * Reports private non-static fields that are used in only one method and whose every read there
 * is preceded by an always reachable write.
 *
 * @see PhpReplaceWithLocalVariableQuickFix
 */
public final class PhpPrivateFieldCanBeLocalVariableInspection extends PhpDeprecationInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // The returned set is mutable, and the collector below removes disqualified fields from it
        // in place.
        final Collection<Field> candidateFields = getCandidateFields(clazz);
        // Each candidate is seeded with null so that the collector's put call returns null on a
        // field's first use. This lets it tell a first use apart from a use in a second method.
        final Map<Field, Method> fieldsWithMethodUsage = new HashMap<>();
        for (Field field : candidateFields) {
          fieldsWithMethodUsage.put(field, null);
        }
        final Map<Field, Collection<PhpAccessFieldByVariableInstruction>> candidateFieldsReadInstructions =
          collectFieldReadInstructionsInsideOnlyOneMethod(clazz, candidateFields, fieldsWithMethodUsage);
        // Only fields with at least one read instruction appear in this map, so a field that is
        // only written, or never used, is not reported.
        candidateFieldsReadInstructions.entrySet()
          .stream()
          .filter(entry -> allInstructionHasPreviousWriteAccessInSameControlStatement(entry.getValue()))
          .map(Map.Entry::getKey)
          .forEach(candidate -> holder
            .registerProblem(ObjectUtils.notNull(candidate.getNameIdentifier(), candidate),
                             PhpBundle.message("inspection.php.private.field.can.be.local.variable.description"),
                             new PhpReplaceWithLocalVariableQuickFix(candidate, fieldsWithMethodUsage.get(candidate))));
      }
    };
  }

  /**
   * Walks the control flow of every own method except the constructor. It fills
   * fieldNamesWithMethod with the single method that uses each field and returns each surviving
   * candidate's read instructions. It also mutates candidateFields, dropping any field that is
   * used in a second method, accessed through a class other than clazz, or reached via $this in a
   * closure.
   */
  private static @NotNull Map<Field, Collection<PhpAccessFieldByVariableInstruction>> collectFieldReadInstructionsInsideOnlyOneMethod(
    final PhpClass clazz,
    final Collection<Field> candidateFields,
    final Map<Field, Method> fieldNamesWithMethod) {
    final Map<Field, Collection<PhpAccessFieldByVariableInstruction>> fieldReadInstructions = new HashMap<>();

    // The shared candidate set only shrinks, so once it is empty no later method can add anything
    // and the loop returns early.
    for (Method currentMethod : clazz.getOwnMethods()) {
      if (candidateFields.isEmpty()) {
        return fieldReadInstructions;
      }

      if (currentMethod.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        // fields used in the constructor were already dropped by getCandidateFields
        continue;
      }

      PhpControlFlowUtil.processFlow(currentMethod.getControlFlow(), new PhpInstructionProcessor() {
        @Override
        public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
          final FieldReference fieldReference = instruction.getFieldReference();
          if (fieldReference == null) {
            return true;
          }
          // A reference whose class part is not a PhpReference is skipped entirely. It neither
          // adds a read nor disqualifies the field.
          final PhpReference classReference = tryCast(fieldReference.getClassReference(), PhpReference.class);
          if (classReference == null) {
            return true;
          }
          // A reference can resolve to several fields, and each resolved candidate is handled on
          // its own.
          for (final ResolveResult result : fieldReference.multiResolve(false)) {
            final Field field = tryCast(result.getElement(), Field.class);
            if (field == null || !candidateFields.contains(field)) {
              continue;
            }
            // put returns the method recorded before. For example, a field first seen in foo()
            // returns null, but a later use in bar() returns foo, which differs from bar and
            // disqualifies the field.
            final Method previousMethod = fieldNamesWithMethod.put(field, currentMethod);

            // && binds tighter than ||, so the field is dropped when the class part resolves
            // elsewhere or when an earlier, different method already used it.
            if (classReference.resolve() != clazz || previousMethod != null && previousMethod != currentMethod) {
              // field is used as compound variable of the different classes or is used in more than one method
              candidateFields.remove(field);
              fieldReadInstructions.remove(field);
            }
            else if (isReadInstruction(instruction)) {
              // Writes are not stored here; for each stored read, a write is searched for later
              // through the control flow.
              fieldReadInstructions.computeIfAbsent(field, key -> new HashSet<>())
                .add(instruction);
            }
          }
          // Returning false once no candidates remain ends the walk of this method early.
          return !candidateFields.isEmpty();
        }

        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // closure can access fields of the $this through local variable $this or directly
          if (PhpLangUtil.isThisReference(instruction.getVariableName())) {
            final PhpPsiElement anchor = instruction.getAnchor();
            final Function function = tryCast(PhpPsiUtil.getScopeHolder(anchor), Function.class);
            // $this access inside closure
            if (function != null && function.isClosure()) {
              removeFieldReferencesUsedInClosureFromCandidates(function);
            }
          }
          return true;
        }

        private void removeFieldReferencesUsedInClosureFromCandidates(Function closure) {
          // drop every field accessed through $this inside the closure body
          final Collection<String> removedFieldReferencesNames = CollectionFactory.createCaseInsensitiveStringSet();
          PsiTreeUtil.processElements(closure, element -> {
            if (element instanceof FieldReference &&
                PhpLangUtil.isThisReference(((FieldReference)element).getClassReference()) &&
                removedFieldReferencesNames.add(((FieldReference)element).getName())) {
              StreamEx.of(((FieldReference)element).multiResolve(false)).map(ResolveResult::getElement).select(Field.class).forEach(f -> {
                candidateFields.remove(f);
                fieldReadInstructions.remove(f);
              });
            }
            // Returning false stops the tree walk once every candidate has been dropped.
            return !candidateFields.isEmpty();
          });
        }
      });
    }

    return fieldReadInstructions;
  }

  /**
   * True only if every read has an always-reachable write before it. The collection is never empty
   * here, because collection creates an entry only when adding a read.
   */
  private static boolean allInstructionHasPreviousWriteAccessInSameControlStatement(Collection<PhpAccessFieldByVariableInstruction> instructions) {
    // The predicate makes the backward search accept only writes through the same field reference
    // as the read.
    return !ContainerUtil.exists(instructions, instruction -> findPreviousAlwaysAccessibleWriteInstruction(instruction, instruction::isSameFieldReference).isNull());
  }

  /**
   * Walks predecessors of startInstruction backwards, ignoring loop back edges, looking for a
   * write that shouldProcess accepts. It returns an empty Ref if none was found, or if the walk
   * reached the method's entry point.
   */
  public static @NotNull Ref<PhpAccessFieldByVariableInstruction> findPreviousAlwaysAccessibleWriteInstruction(
    PhpInstruction startInstruction, Predicate<PhpAccessFieldByVariableInstruction> shouldProcess) {
    final Ref<PhpAccessFieldByVariableInstruction> writeInstruction = new Ref<>();
    final Ref<Boolean> writeAccessCanBeUnreachable = new Ref<>(Boolean.FALSE);

    PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(startInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction writeFieldReference) {
        // Reads, light reads and read-ref accesses are not counted as writes; only a plain write
        // that passes the predicate ends this branch of the search.
        if (!isReadInstruction(writeFieldReference) && !writeFieldReference.getAccess().isReadRef() &&
            shouldProcess.test(writeFieldReference)) {
          writeInstruction.set(writeFieldReference);
          return false;
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means some path from the method's start leads to the read; the
        // flag is checked after the walk.
        writeAccessCanBeUnreachable.set(Boolean.TRUE);
        return true;
      }
    });

    // the entry point is reachable without passing a write, so no write is always accessible
    if (writeAccessCanBeUnreachable.get()) {
      writeInstruction.set(null);
    }
    return writeInstruction;
  }

  /**
   * Starts from the class's own fields that are private and not static, then removes those the
   * constructor accesses.
   */
  private static @NotNull Collection<Field> getCandidateFields(PhpClass clazz) {
    final Collection<Field> candidateFields = Arrays.stream(clazz.getOwnFields())
      .filter(field -> field.getModifier().isPrivate() && !field.getModifier().isStatic())
      .collect(Collectors.toCollection(HashSet::new));

    removeFieldsUsedInConstructor(clazz, candidateFields);

    return candidateFields;
  }

  /**
   * Light reads count as reads both when collecting reads and when skipping them in the backward
   * write search.
   */
  static boolean isReadInstruction(final @NotNull PhpAccessInstruction instruction) {
    final PhpAccessInstruction.Access access = instruction.getAccess();
    return access.isRead() || access.isLightRead();
  }

  /**
   * A constructor access through a class reference that resolves to clazz removes the field. So
   * does an access with no PhpReference class part, as long as the reference resolves to a field.
   */
  private static void removeFieldsUsedInConstructor(PhpClass clazz, Collection<Field> fields) {
    final Method constructor = clazz.getOwnConstructor();
    if (constructor == null) {
      return;
    }

    PhpControlFlowUtil.processFlow(constructor.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        final FieldReference fieldReference = instruction.getFieldReference();
        if (fieldReference == null) {
          return true;
        }
        final PhpReference classReference = tryCast(fieldReference.getClassReference(), PhpReference.class);
        final Field resolvedField = tryCast(fieldReference.resolve(), Field.class);

        if (resolvedField != null && (classReference == null || classReference.resolve() == clazz && fields.contains(resolvedField))) {
          fields.remove(resolvedField);
        }
        // Stops walking the constructor once no fields remain.
        return !fields.isEmpty();
      }
    });
  }

  /**
   * The field and its single using method are stored as the start and end elements, and invoke
   * receives them back as field and method.
   */
  private static final class PhpReplaceWithLocalVariableQuickFix extends LocalQuickFixOnPsiElement {
    private PhpReplaceWithLocalVariableQuickFix(Field field, Method method) {
      super(field, method);
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull PsiElement field, @NotNull PsiElement method) {
      // The fix anchors on the first reference found in the method that resolves to the field.
      // Without one it does nothing and the field is left untouched.
      final FieldReference firstTargetReference = ContainerUtil.find(PsiTreeUtil.findChildrenOfAnyType(method, FieldReference.class), reference -> reference.resolve() == field);
      if (firstTargetReference == null) return;
      final PhpIntroduceVariableHandler handler = new PhpIntroduceVariableHandler();
      try {
        // A null editor is passed, so the introduce context is built from the reference alone.
        final PhpIntroduceContext context = handler.getIntroduceContext(null, firstTargetReference);
        final PhpIntroduceVariableSettings settings = getIntroduceVariableSettings(firstTargetReference, context);
        final PsiElement expressionForOriginalElement = PhpIntroduceVariableHandler.getNewExpressionForOriginalElement(context, settings);
        PsiElement anchor = PhpIntroduceVariableHandler.replaceAnchor(context, expressionForOriginalElement,
                                                                      PhpIntroduceVariableHandler.findAnchor(context, settings.getReplaceChoice()));
        final PsiElement defaultValue = ((Field)field).getDefaultValue();
        // A declaration is inserted only when the first reference is not a local write and the
        // field has a default. For example, given private $n = 5 and a first use that reads
        // $this->n, a declaration using the text 5 is put before the anchor.
        if (anchor != null && !VariableImpl.isLocalWriteAccess(firstTargetReference) && defaultValue != null) {
          PhpCodeEditUtil.putStatementBefore(anchor,
                                             PhpIntroduceVariableHandler.getVariableDeclaration(context, settings, defaultValue.getText()));
        }
        // Every occurrence in the context is replaced, as the settings choose ReplaceChoice.ALL.
        PhpIntroduceVariableHandler.replaceOccurrences(context, settings, expressionForOriginalElement);
      }
      catch (PhpIntroduceBaseHandler.RefactoringErrorException ignored) {
        return;
      }
      // The field and its PhpDoc are removed only after the refactoring succeeds; after a caught
      // refactoring error the field is kept.
      PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field)field);
    }

    private static @NotNull PhpIntroduceVariableSettings getIntroduceVariableSettings(FieldReference firstTargetReference,
                                                                                      PhpIntroduceContext context) {
      return new PhpIntroduceVariableSettings() {
        @Override
        public OccurrencesChooser.BaseReplaceChoice getReplaceChoice() {
          // ALL makes the refactoring replace every occurrence rather than asking which ones.
          return OccurrencesChooser.ReplaceChoice.ALL;
        }

        @Override
        public boolean isEmbedVariable() {
          // False keeps the new variable as a separate variable rather than embedding it.
          return false;
        }

        @Override
        public String getName() {
          // Takes the first name from MyNameSuggestionProvider, whose suggest adds only the
          // field's name.
          return ArrayUtil.getFirstElement(new MyNameSuggestionProvider(firstTargetReference.getName(), context).getSuggestedNames());
        }
      };
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.with.local.variable.quick.fix.family.name");
    }
  }

  /**
   * Narrows name suggestions to the field's own name. Names already taken in the introduce context
   * are passed to the base provider through getOccupiedElements.
   */
  private static final class MyNameSuggestionProvider extends PhpIntroduceVariableNameSuggestionProvider {
    private final String myFieldName;

    private MyNameSuggestionProvider(String fieldName, PhpIntroduceContext introduceContext) {
      super(introduceContext, PhpIntroduceVariableHandler.getOccupiedElements(introduceContext));
      myFieldName = fieldName;
    }

    @Override
    protected void suggest() {
      // myManager is inherited from the base provider; the field name is added with weight 1 as
      // the only suggestion.
      myManager.add(myFieldName, 1);
    }
  }
}
