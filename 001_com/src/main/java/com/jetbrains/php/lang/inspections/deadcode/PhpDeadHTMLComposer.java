/*
 * Builds the HTML text of a PHP dead-code inspection result into a StringBuilder that the caller
 * supplies. compose writes an optional page header. For an element that is suspicious and not an
 * entry point, it then writes a synopsis, an optional resolution and reference sections chosen by
 * element kind; for any other element it writes a no-problems note. It always ends with a
 * back-trace tree. The synopsis wording depends on counts gathered by recursive helpers over
 * constructors, subclasses, super methods and overriding methods, and each helper keeps a visited
 * set so cycles and shared paths are counted once.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInspection.ex.DescriptorComposer;
import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.ui.InspectionToolPresentation;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpHTMLComposer;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMemberImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunctionImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethodImpl;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class PhpDeadHTMLComposer extends HTMLComposerImpl {
  /**
   * Used only to collect the quick-fix texts shown in the resolution section.
   */
  private final @NotNull InspectionToolPresentation myToolPresentation;
  /**
   * Resolved once in the constructor and used for the PHP-specific derived-class,
   * extends/implements, derived-method and super-method sections.
   */
  private final @NotNull PhpHTMLComposer myComposer;

  public PhpDeadHTMLComposer(@NotNull InspectionToolPresentation toolPresentation) {
    super();
    myToolPresentation = toolPresentation;
    // The cast throws ClassCastException if the registered extension is not a PhpHTMLComposer, so
    // construction fails instead of a later compose call.
    myComposer = (PhpHTMLComposer) getExtension(PhpHTMLComposer.COMPOSER);
  }

  @Override
  public void compose(@NotNull StringBuilder buf, @NotNull RefEntity refEntity) {
    // Defaults to external HTML, so this form always includes the page header and, for problem
    // elements, the resolution section.
    compose(buf, refEntity, true);
  }

  @Override
  public void compose(@NotNull StringBuilder buf, @NotNull RefEntity refEntity, boolean toExternalHtml) {
    if (toExternalHtml) {
      //noinspection DataFlowIssue
      genPageHeader(buf, refEntity);
    }

    // Entities that are not RefElementImpl get only the optional header and no body.
    if (refEntity instanceof RefElementImpl refElement) {

      // Elements that are entry points or not suspicious go to the no-problems branch; both
      // branches still reach the back-trace list below.
      if (refElement.isSuspicious() && !refElement.isEntry()) {
        appendHeading(buf, AnalysisBundle.message("inspection.problem.synopsis"));
        buf.append("<br>");
        startProblemDescription(buf);
        appendProblemSynopsis(refElement, buf);
        doneProblemDescription(buf);

        // The resolution, built from the tool's quick-fix texts, appears only in external HTML.
        if (toExternalHtml) {
          buf.append("<br>").append("<br>");
          appendResolution(buf, refElement, DescriptorComposer.quickFixTexts(refElement, myToolPresentation));
        }

        // Each override adds the sections for one kind. Classes list instantiation sites and
        // hierarchy, methods list references and the override chain, and fields, functions and
        // constants share the used-from/uses pair.
        refElement.accept(new PhpRefVisitor() {
          @Override
          public void visitRefClass(final PhpRefClass refClass) {
            appendClassInstantiations(buf, refClass);
            // These casts assume every visited class is a PhpRefClassImpl.
            myComposer.appendDerivedClasses(buf, (PhpRefClassImpl)refClass);
            myComposer.appendClassExtendsImplements(buf, (PhpRefClassImpl)refClass);
          }

          @Override
          public void visitRefMethod(final PhpRefMethod refMethod) {
            appendElementInReferences(buf, refMethod);
            appendElementOutReferences(buf, refMethod);

            myComposer.appendDerivedMethods(buf, refMethod);
            myComposer.appendSuperMethods(buf, refMethod);
          }

          @Override
          public void visitRefField(PhpRefField refField) {
            visitStandardRef(refField);
          }

          @Override
          public void visitRefFunction(PhpRefFunction refFunction) {
            visitStandardRef(refFunction);
          }

          @Override
          public void visitRefConstant(PhpRefConstant refConstant) {
            visitStandardRef(refConstant);
          }

          private void visitStandardRef(@NotNull PhpRefElement standardRefElement) {
            appendElementInReferences(buf, standardRefElement);
            appendElementOutReferences(buf, standardRefElement);
          }
        });
      }
      else {
        appendNoProblems(buf);
      }

      // Starts with an empty shared visited set and appendCallees true, so only this top-level
      // call writes the back-trace heading and wrapper.
      appendBackTracesList(refElement, buf, new HashSet<>(), true);
    }
  }

  /**
   * Writes callers under the used-from heading, after narrowing them to project-level PHP
   * elements; writes nothing when none are left.
   */
  public void appendElementInReferences(@NotNull StringBuilder buf, @NotNull RefElement refElement) {
    appendReferences(buf, getProjectLevelReferences(refElement.getInReferences().stream()), "inspection.export.results.used.from");
  }

  public void appendElementOutReferences(@NotNull StringBuilder buf, @NotNull RefElement refElement) {
    appendReferences(buf, getProjectLevelReferences(refElement.getOutReferences().stream()), "inspection.export.results.uses");
  }

  /**
   * The stream is consumed once by toList. The heading and list are written only when elements
   * remain, so an empty group leaves no trace in the output.
   */
  protected void appendReferences(@NotNull StringBuilder buf,
                                  @NotNull Stream<PhpRefElementImpl> references,
                                  @PropertyKey (resourceBundle = "messages.AnalysisBundle") @NotNull String s) {
    Collection<PhpRefElementImpl> refElements = references.toList();

    if (!refElements.isEmpty()) {
      appendHeading(buf, AnalysisBundle.message(s));
      startList(buf);
      refElements.forEach(caller -> appendListItem(buf, caller));
      doneList(buf);
    }
  }

  /**
   * Appends a usage note after each list item. A class gets a message chosen by its kind and
   * suspicion, with its instantiation count. Any other element gets its in-reference count, and a
   * method also adds the references of its overrides. Example: a method with 2 callers whose
   * override has 3 callers shows 5.
   */
  @Override
  protected void appendAdditionalListItemInfo(@NotNull StringBuilder buf, @NotNull RefElement refElement) {
    buf.append("<br>");

    // Anonymous is tested before interface/abstract, and those before trait, so this order decides
    // which message wins when flags overlap.
    if (refElement instanceof PhpRefClassImpl refClass) {

      if (refClass.isSuspicious()) {
        if (refClass.isAnonymous()) {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis9.suspicious", getInstantiationsCount(refClass)));
        }
        else if (refClass.isInterface() || refClass.isAbstract()) {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis8.suspicious", getInstantiationsCount(refClass)));
        }
        else if (refClass.isTrait()) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.trait.additional.unreachable"));
        }
        else {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis7.suspicious", getInstantiationsCount(refClass)));
        }
      }
      else {
        if (refClass.isAnonymous()) {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis9", getInstantiationsCount(refClass)));
        }
        else if (refClass.isInterface() || refClass.isAbstract()) {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis8", getInstantiationsCount(refClass)));
        }
        else if (refClass.isTrait()) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.trait.additional.reachable"));
        }
        else {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis7", getInstantiationsCount(refClass)));
        }
      }
    }
    else {
      int nUsageCount = refElement.getInReferences().size();

      if (refElement instanceof PhpRefMethod) {
        nUsageCount += getDerivedRefsCount((PhpRefMethod)refElement);
      }

      // The cast assumes every non-class element passed here is a RefElementImpl.
      if (((RefElementImpl)refElement).isSuspicious()) {
        buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis6.suspicious", nUsageCount));
      }
      else {
        buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis6", nUsageCount));
      }
    }
  }

  /**
   * Interfaces, abstract classes and traits get no instantiation section. For the rest, the
   * heading is always followed by a list: the constructor's callers, or a single no-instantiations
   * item.
   */
  private void appendClassInstantiations(@NotNull StringBuilder buf, @NotNull PhpRefClass refClass) {
    if (refClass.isInterface() || refClass.isAbstract() || refClass.isTrait()) {
      return;
    }

    boolean found = false;

    appendHeading(buf, AnalysisBundle.message("inspection.dead.code.export.results.instantiated.from.heading"));

    startList(buf);

    final PhpRefMethod refConstructor = refClass.getConstructor();

    if (refConstructor != null) {
      for (RefElement refCaller : refConstructor.getInReferences()) {
        appendListItem(buf, refCaller);
        found = true;
      }
    }

    // Reached with found false both when there is no constructor and when it has no callers.
    if (!found) {
      startListItem(buf);
      buf.append(AnalysisBundle.message("inspection.dead.code.export.results.no.instantiations.found"));
      doneListItem(buf);
    }

    doneList(buf);
  }

  /**
   * Writes the tree of suspicious classes and functions that reference the element.
   * mentionedElements is shared by the whole recursion, so each element appears once and reference
   * cycles end. Nested calls pass appendCallees false, so only the top call adds the heading and
   * problem-description wrapper.
   */
  private void appendBackTracesList(@NotNull RefElement element,
                                    @NotNull StringBuilder buf,
                                    @NotNull Set<? super RefElement> mentionedElements,
                                    boolean appendCallees) {
    Set<? extends RefElement> possibleChildren = getPossibleChildren(element);
    if (!possibleChildren.isEmpty()) {
      if (appendCallees) {
        appendHeading(buf, PhpBundle.message("inspection.export.results.back.traces"));
        startProblemDescription(buf);
      }

      // Children go into a separate builder so that the list tags are written only if at least one
      // child is new.
      StringBuilder childrenStringBuilder = new StringBuilder();
      for (RefElement refElement : possibleChildren) {
        // add returns false for an element already shown anywhere in the tree, which skips both
        // its item and its own subtree.
        if (mentionedElements.add(refElement)) {
          startListItem(childrenStringBuilder);
          appendElementReference(childrenStringBuilder, refElement, true);
          doneListItem(childrenStringBuilder);
          // The subtree is written into the same child builder right after its item, so it nests
          // inside the parent's list.
          appendBackTracesList(refElement, childrenStringBuilder, mentionedElements, false);
        }
      }

      // When every child was already mentioned, no empty list is emitted, though the heading may
      // still have been written.
      if (!childrenStringBuilder.isEmpty()) {
        startList(buf);
        buf.append(childrenStringBuilder);
        doneList(buf);
      }

      if (appendCallees) {
        doneProblemDescription(buf);
      }
    }
  }

  /**
   * Non-PHP references become null through tryCast and are dropped. The rest are kept only if they
   * are not from common and were traversed. The stream stays lazy until appendReferences collects
   * it.
   */
  private static @NotNull Stream<PhpRefElementImpl> getProjectLevelReferences(@NotNull Stream<RefElement> references) {
    return references
      .map(r -> ObjectUtils.tryCast(r, PhpRefElementImpl.class))
      .filter(Objects::nonNull)
      .filter(r -> !r.isFromCommon())
      .filter(r -> r.isTraversed());
  }

  /**
   * Static, so it needs no composer instance. It appends one kind-specific synopsis message; a
   * reachable constant or a constant-like field appends nothing.
   */
  public static void appendProblemSynopsis(@NotNull RefElement refElement, @NotNull StringBuilder buf) {
    refElement.accept(new PhpRefVisitor() {
      @Override
      public void visitRefConstant(PhpRefConstant refConstant) {
        visitRefConstantElement(refConstant);
      }

      private void visitRefConstantElement(PhpRefElement phpRefElement) {
        if (phpRefElement.isReachable()) {
          return;
        }

        // Zero, one and many usages pick different messages, and only the many form takes the
        // count.
        int usages = phpRefElement.getInReferences().size();
        if (usages == 0) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.empty.constant.synopsis"));
        }
        else if (usages == 1) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.single.constant.synopsis"));
        }
        else {
          buf.append(PhpBundle.message("inspection.dead.code.problem.multiple.constant.synopsis", usages));
        }
      }

      @Override
      public void visitRefField(PhpRefField refField) {
        // Fields flagged as constants take the constant path, including its reachability check.
        if (refField.isConstant()) {
          visitRefConstantElement(refField);
          return;
        }

        // Read-only and write-only fields get fixed messages; write-only ones are split by whether
        // they are assigned only in the initializer. Fields both read and written, or neither,
        // fall to the usage count.
        if (refField.isForReading() && !refField.isForWriting()) {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis"));
        }
        else if (!refField.isForReading() && refField.isForWriting()) {
          if (refField.isOnlyAssignedInInitializer()) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis1"));
          }
          else {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis2"));
          }
        }
        else {
          // References to duplicates count too. Example: 1 own reference plus 2 on a duplicate
          // gives 3, which selects the many-usages message with 3.
          int nUsages = refField.getInReferences().size() + getInReferencesCountSum(refField.getDuplicates());
          if (nUsages == 0) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis1"));
          }
          else if (nUsages == 1) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis3"));
          }
          else {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis4", nUsages));
          }
        }
      }

      @Override
      public void visitRefClass(PhpRefClass refClass) {
        // Computed before branching, although the anonymous and trait branches do not use it.
        String classOrInterface = PhpHTMLComposer.getClassOrInterface(refClass, true);
        if (refClass.isAnonymous()) {
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis10"));
        }
        else if (refClass.isInterface() || refClass.isAbstract()) {
          // Counts concrete subclasses at any depth below the class or interface.
          int nDerived = getImplementationsCount((PhpRefClassImpl)refClass);
          if (nDerived == 0) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis23", classOrInterface));
          }
          else if (nDerived == 1) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis24", classOrInterface));
          }
          else {
            buf.append(PhpBundle.message("inspection.dead.code.problem.class.abstract.several.implementations", classOrInterface, nDerived));
          }
        }
        else if (refClass.isTrait()) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.trait.synopsis"));
        }
        else {
          // When nothing instantiates the class, existing concrete subclasses are reported first,
          // then a class with only static methods or constants, then plain non-instantiation.
          int nInstantiationsCount = getInstantiationsCount((PhpRefClassImpl)refClass);
          if (nInstantiationsCount == 0) {
            int nImplementations = getImplementationsCount((PhpRefClassImpl)refClass);
            if (nImplementations != 0) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis19", nImplementations));
            }
            else if (refClass.hasOnlyStaticMethodsOrConstants()) {
              buf.append(PhpBundle.message("inspection.dead.code.problem.class.nousages.synopsis"));
            }
            else {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis13", classOrInterface));
            }
          }
          else if (nInstantiationsCount == 1) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis12", classOrInterface));
          }
          else {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis20", nInstantiationsCount, classOrInterface));
          }
        }
      }

      @Override
      public void visitRefMethod(PhpRefMethod refMethod) {
        PhpRefClass refClass = refMethod.getOwnerClass();
        // Checks run in this order: external override, static or constructor, method in a
        // suspicious class, then the general case.
        if (refMethod.isExternalOverride()) {
          String classOrInterface = PhpHTMLComposer.getClassOrInterface(refClass, false);
          buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis22", classOrInterface));
        }
        else if (refMethod.isStatic() || refMethod.isConstructor()) {
          Collection<PhpRefClassMember> duplicates = refMethod.getDuplicates();
          // Counts the method's own references plus those of its duplicates.
          int nRefs = refMethod.getInReferences().size() + getInReferencesCountSum(duplicates);
          if (refMethod.isConstructor()) {
            if (nRefs == 0) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis26.constructor"));
            }
            else if (((PhpRefMethodImpl)refMethod).isSuspiciousRecursive()) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis27.constructor"));
            }
            else if (nRefs == 1) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis28.constructor"));
            }
            else {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis29.constructor", nRefs));
            }
          }
          else {
            if (nRefs == 0) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis26.method"));
            }
            else if (((PhpRefMethodImpl)refMethod).isSuspiciousRecursive()) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis27.method"));
            }
            else if (nRefs == 1) {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis28.method"));
            }
            else {
              buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis29.method", nRefs));
            }
          }
        }
        else if (refClass instanceof PhpRefClassImpl && ((PhpRefClassImpl)refClass).isSuspicious()) {
          if (refMethod.isAbstract()) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis14"));
          }
          else {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis15"));
          }
        }
        else {
          Collection<PhpRefClassMember> duplicates = refMethod.getDuplicates();
          int nOwnRefs = refMethod.getInReferences().size() + getInReferencesCountSum(duplicates);
          int nSuperRefs = getSuperRefsCount(refMethod);
          // Derived references include those reached through the duplicates' overrides.
          int nDerivedRefs = getDerivedRefsCount(refMethod) + getDerivedRefsCountSum(duplicates);

          // Example: 0 own, 0 super and 2 derived references skips this message and reports the
          // method as used only through overrides.
          if (nOwnRefs == 0 && nSuperRefs == 0 && nDerivedRefs == 0) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis16"));
          }
          else if (nDerivedRefs > 0 && nSuperRefs == 0 && nOwnRefs == 0) {
            // refClass can be null here, in which case an empty string fills the message.
            String classOrInterface = refClass == null ? "" : PhpHTMLComposer.getClassOrInterface(refClass, false);
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis21", classOrInterface));
          }
          else if (((PhpRefMethodImpl)refMethod).isSuspiciousRecursive()) {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis17"));
          }
          else {
            buf.append(AnalysisBundle.message("inspection.dead.code.problem.synopsis18"));
          }
        }
      }

      // Sums the in-reference counts of duplicates that are PhpRefClassMemberImpl; others are
      // skipped, and an empty collection gives 0.
      private static int getInReferencesCountSum(@NotNull Collection<PhpRefClassMember> duplicates) {
        return StreamEx.of(duplicates)
          .select(PhpRefClassMemberImpl.class)
          .map(RefElementImpl::getInReferences)
          .map(Collection::size)
          .reduce(0, Integer::sum);
      }

      // Sums the transitive override references of duplicates that are PhpRefMethodImpl; an empty
      // collection gives 0.
      private static int getDerivedRefsCountSum(@NotNull Collection<PhpRefClassMember> duplicates) {
        return StreamEx.of(duplicates)
          .select(PhpRefMethodImpl.class)
          .map(PhpDeadHTMLComposer::getDerivedRefsCount)
          .reduce(0, Integer::sum);
      }

      @Override
      public void visitRefFunction(PhpRefFunction refFunction) {
        // Functions are reported as unused, suspicious recursive or suspicious, in that order of
        // checks.
        int nOwnRefs = refFunction.getInReferences().size();

        if (nOwnRefs == 0) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.empty.function.synopsis"));
        }
        else if (((PhpRefFunctionImpl)refFunction).isSuspiciousRecursive()) {
          buf.append(PhpBundle.message("inspection.dead.code.problem.recursive.suspicious.function.synopsis"));
        }
        else {
          buf.append(PhpBundle.message("inspection.dead.code.problem.suspicious.function.synopsis"));
        }
      }
    });
  }

  /**
   * Totals the in-references of all overriding methods at any depth. Example: m is overridden by a
   * with 2 callers, and a is overridden by b with 1 caller; the result is 3.
   */
  private static int getDerivedRefsCount(@NotNull PhpRefMethod refMethod) {
    return getDerivedRefsCountInternal(refMethod, new HashSet<>());
  }

  private static int getDerivedRefsCountInternal(@NotNull PhpRefMethod refMethod, @NotNull Set<PhpRefMethod> usedMethods) {
    // A method already visited adds 0, so an override reachable by several paths counts once and
    // cycles end.
    if (!usedMethods.add(refMethod)) {
      return 0;
    }

    int count = 0;

    for (PhpRefMethod refDerived : refMethod.getDerivedMethods()) {
      count += refDerived.getInReferences().size() + getDerivedRefsCountInternal(refDerived, usedMethods);
    }

    return count;
  }

  /**
   * Does the same walk upward through super methods, counting each at most once.
   */
  private static int getSuperRefsCount(@NotNull PhpRefMethod refMethod) {
    return getSuperRefsCountInternal(refMethod, new HashSet<>());
  }

  private static int getSuperRefsCountInternal(@NotNull PhpRefMethod refMethod, @NotNull Set<PhpRefMethod> usedMethods) {
    if (!usedMethods.add(refMethod)) {
      return 0;
    }

    int count = 0;

    for (PhpRefMethod refSuper : refMethod.getSuperMethods()) {
      count += refSuper.getInReferences().size() + getSuperRefsCountInternal(refSuper, usedMethods);
    }

    return count;
  }

  /**
   * Counts constructor callers of the class and its subclasses, with one subtracted per subclass
   * that has its own constructor. Example: a constructor with 2 callers and one subclass whose
   * constructor has 1 caller gives 2 + 1 - 1 = 2.
   */
  private static int getInstantiationsCount(@NotNull PhpRefClassImpl aClass) {
    return getInstantiationsCountInternal(aClass, new HashSet<>());
  }

  private static int getInstantiationsCountInternal(@NotNull PhpRefClassImpl aClass, @NotNull Set<PhpRefClassImpl> refClasses) {
    // A class seen before adds 0, which stops cycles in the subclass graph.
    if (!refClasses.add(aClass)) {
      return 0;
    }

    // An anonymous class counts as exactly one instantiation, without looking at its constructor
    // or subclasses.
    if (aClass.isAnonymous()) {
      return 1;
    }
    else {
      int count = 0;
      PhpRefMethod constructor = aClass.getConstructor();

      if (constructor != null) {
        // Without a constructor, only subclasses add to the count.
        count += constructor.getInReferences().size();
      }

      for (PhpRefClass subClass : aClass.getSubClasses()) {
        count += getInstantiationsCountInternal((PhpRefClassImpl)subClass, refClasses);

        // a subclass with its own constructor is counted one less
        PhpRefMethod subClassConstructor = subClass.getConstructor();
        if (subClassConstructor != null) {
          count--;
        }
      }

      return count;
    }
  }

  /**
   * Counts non-interface, non-abstract subclasses at any depth. Example: interface I, abstract A
   * extends I, concrete B extends A gives 1.
   */
  private static int getImplementationsCount(@NotNull PhpRefClassImpl refClass) {
    return getImplementationsCountInternal(refClass, new HashSet<>());
  }

  private static int getImplementationsCountInternal(PhpRefClassImpl refClass, Set<PhpRefClassImpl> refClasses) {
    if (!refClasses.add(refClass)) {
      return 0;
    }

    int count = 0;

    for (PhpRefClass subClass : refClass.getSubClasses()) {
      // Interfaces and abstract subclasses are not counted themselves, but their own subclasses
      // are still walked.
      if (!subClass.isInterface() && !subClass.isAbstract()) {
        count++;
      }

      // The cast assumes every subclass is a PhpRefClassImpl.
      count += getImplementationsCountInternal((PhpRefClassImpl)subClass, refClasses);
    }

    return count;
  }

  /**
   * An invalid element has no children. Otherwise its PHP callers that pass
   * isAcceptedToPresentation are collected into a set, which removes duplicates.
   */
  private static @NotNull Set<? extends RefElement> getPossibleChildren(@NotNull RefElement refElement) {
    return refElement.isValid() ? StreamEx.of(refElement.getInReferences()).select(PhpRefElementImpl.class)
      .filter(PhpDeadHTMLComposer::isAcceptedToPresentation)
      .toSet() : Collections.emptySet();
  }

  /**
   * Only suspicious classes and functions that are not from common and were traversed appear in
   * the back-trace tree.
   */
  private static boolean isAcceptedToPresentation(@NotNull PhpRefElementImpl phpRefCaller) {
    return (phpRefCaller instanceof PhpRefClass || phpRefCaller instanceof PhpRefFunction) &&
           phpRefCaller.isSuspicious() && !phpRefCaller.isFromCommon() && phpRefCaller.isTraversed();
  }

}
