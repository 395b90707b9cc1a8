/*
 * Resolves a PHP doc link string, such as Foo::bar(), Foo->$x, function f, Foo[] or a bare name,
 * into PSI elements as seen from a context element. The static resolve method first splits the
 * link into an optional class part and one of a function, field or unqualified name. Without a
 * class part it searches the enclosing class and the project index; with one it looks the name up
 * as a member of every class that the class part resolves to. The lookup helpers share one order:
 * a fully qualified name built from a namespace reference, then matching use imports, then
 * short-name index lookups.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocLinkResolver {
  private final String myLink;
  private final PsiElement myContext;

  public PhpDocLinkResolver(@NotNull String link, @NotNull PsiElement context) {
    myLink = link;
    myContext = context;
  }

  /**
   * Holds either a standalone element or a class paired with one of its members; getPhpClass is
   * null for standalone results that are not classes, such as functions or namespaces.
   */
  public static final class Result {
    private final PsiElement myElement;
    private final PhpClassMember myMember;

    private Result(@NotNull PsiElement element) {
      myElement = element;
      myMember = null;
    }

    private Result(@NotNull PhpClass phpClass, @NotNull PhpClassMember member) {
      myElement = phpClass;
      myMember = member;
    }

    @NotNull
    public PsiElement getElement() {
      // The member wins, so a result for Foo::bar() points at the method rather than at its owning
      // class.
      return myMember != null ? myMember : myElement;
    }

    @Nullable
    public PhpClass getPhpClass() {
      return myElement instanceof PhpClass ? (PhpClass)myElement : null;
    }

    @Nullable
    public PhpClassMember getMember() {
      return myMember;
    }
  }


  @NotNull
  public static Collection<Result> resolve(@NotNull String myLink, @NotNull PsiElement myContext) {
    final List<Result> result = new SmartList<>();

    String className = null;
    String functionName = null;
    String fieldName = null;
    String unqualifiedName = null;


    // Only a "::" after position zero counts, so "Foo::bar()" gives className "Foo".
    int doubleColIndex = myLink.indexOf("::");
    if (doubleColIndex > 0) {
      className = myLink.substring(0, doubleColIndex);
    }

    // Checked after "::", so when both separators occur the prefix before "->" becomes the class
    // name.
    int arrowIndex = myLink.indexOf("->");
    if (arrowIndex > 0) {
      className = myLink.substring(0, arrowIndex);
    }

    // Checked last, so this prefix overrides both separators: "Foo[]" gives className "Foo".
    int bracketIndex = myLink.indexOf("[]"); // class name may carry an array suffix, e.g. Foo[]
    if (bracketIndex > 0) {
      className = myLink.substring(0, bracketIndex);
    }

    if (myLink.endsWith("()")) {
      /// looks like a function/method
      functionName = myLink.substring(doubleColIndex > 0 ? (doubleColIndex + 2) : 0, myLink.indexOf("()", doubleColIndex));

      arrowIndex = myLink.indexOf("->");
      if (arrowIndex > 0) {
        // With no "::" the name starts at zero, so the arrow index in the link is also valid here:
        // "Foo->bar" with arrowIndex 3 becomes substring(5) = "bar".
        functionName = functionName.substring(arrowIndex + 2);
      }
    }

    if (myLink.startsWith("function ")) {
      // Overrides any name from the "()" branch: "function strlen" becomes "strlen" once trim
      // drops the space.
      functionName = myLink.substring("function".length()).trim();
    }
    else if (myLink.contains("$")) {
      int nameStart = myLink.indexOf("$") + 1;
      if (nameStart <= myLink.length()) {
        // "Foo::$bar" gives "bar"; a trailing "$" gives an empty field name.
        fieldName = myLink.substring(nameStart);
      }
    }
    else {
      // "Foo::BAR" gives "BAR"; a link ending in "()" also lands here with the parentheses kept,
      // e.g. "bar()".
      unqualifiedName = myLink.substring(doubleColIndex > 0 ? (doubleColIndex + 2) : 0);

      arrowIndex = unqualifiedName.indexOf("->");
      if (arrowIndex > 0) {
        // arrowIndex is reassigned here to a position within unqualifiedName, and this is the
        // value the class branch later tests: "Foo->bar" gives 3 and becomes "bar".
        unqualifiedName = unqualifiedName.substring(arrowIndex + 2);
      }
    }

    if (className == null) {
      // clazz is the enclosing class found from the context, or null when there is none.
      final PhpClass clazz = (PhpClass)PhpPsiUtil.getParentByCondition(myContext, false, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
      if (functionName != null) {
        // A global function of the same name takes precedence over a method of the enclosing
        // class.
        addAll(result, findFunctions(functionName, myContext));
        if (result.isEmpty() && clazz != null) {
          addIfNotNull(result, clazz, clazz.findMethodByName(functionName));
        }
      }
      else if (fieldName != null) {
        addAll(result, findVariable(fieldName, myContext));
        if (result.isEmpty() && clazz != null) {
          addIfNotNull(result, clazz, clazz.findFieldByName(fieldName, false));
        }
      }
      else if (unqualifiedName != null) {
        // For a bare name the order is: method of the enclosing class, field (flag false), class,
        // function with "()" trimmed, then field (flag true) together with constants.
        if (clazz != null) {
          addIfNotNull(result, clazz, clazz.findMethodByName(unqualifiedName));

          if (result.isEmpty()) {
            addIfNotNull(result, clazz, clazz.findFieldByName(unqualifiedName, false));
          }
        }

        if (result.isEmpty()) {
          addAll(result, findClasses(unqualifiedName, myContext));
        }
        if (result.isEmpty()) {
          addAll(result, findFunctions(StringUtil.trimEnd(unqualifiedName, "()"), myContext));
        }
        if (result.isEmpty()) {
          if (clazz != null) {
            // Here the flag-true field and the constants are both collected, not one or the other.
            addIfNotNull(result, clazz, clazz.findFieldByName(unqualifiedName, true));
          }

          addAll(result, findConstants(unqualifiedName, myContext));
        }
      }

      if (result.isEmpty()) {
        // Only reached without a class part; the whole link text is used as a namespace name.
        addAll(result, findNamespace(myLink, myContext));
      }
    }
    else {
      final PhpIndex index = PhpIndex.getInstance(myContext.getProject());
      // Candidates come from resolveClassTypeFromSpecialName types, signed as class signatures and
      // looked up in the index, plus findClasses; the set removes duplicates.
      final Collection<PhpClass> classes =
        StreamEx.of(ClassReferenceImpl.resolveClassTypeFromSpecialName(myContext, className).getTypes())
          .map(PhpTypeSignatureKey.CLASS::signIfUnsigned).flatMap(fqn -> index.getBySignature(fqn).stream())
          .select(PhpClass.class).append(findClasses(className, myContext)).collect(Collectors.toSet());

      for (PhpClass clazz : classes) {
        // The field name is fieldName when the link had "$", otherwise unqualifiedName.
        String name = fieldName == null ? unqualifiedName : fieldName;

        // Per class, the first non-null of method, field (false), enum case (enums only) and field
        // (true) is kept, so each class adds at most one result.
        PhpClassMember resolved = clazz.findMethodByName(functionName == null ? unqualifiedName : functionName);
        if (resolved == null) {
          resolved = clazz.findFieldByName(name, false);
        }
        if (clazz.isEnum() && resolved == null) {
          resolved = ContainerUtil.find(clazz.getEnumCases(), c -> name.equals(c.getName()));
        }
        if (resolved == null) {
          resolved = clazz.findFieldByName(name, true);
        }
        addIfNotNull(result, clazz, resolved);
      }

      // If no member matched and the link has no "->", the classes themselves are returned, e.g.
      // "Foo::missing" or "Foo[]" still yields Foo.
      if (result.isEmpty() && arrowIndex < 0) {
        addAll(result, classes);
      }
    }

    return result;
  }

  private static void addAll(@NotNull Collection<Result> result, @NotNull Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      result.add(new Result(element));
    }
  }

  private static void addIfNotNull(@NotNull Collection<Result> result, @NotNull PhpClass phpClass, @Nullable PhpClassMember member) {
    if (member != null) {
      result.add(new Result(phpClass, member));
    }
  }


  /**
   * Unqualified names try the namespace-reference FQN, then class imports, then classes,
   * interfaces and traits by short name; fully qualified names go straight to getAnyByFQN.
   */
  private static Collection<PhpClass> findClasses(@NotNull String name, @NotNull PsiElement myContext) {
    final PhpIndex myIndex = PhpIndex.getInstance(myContext.getProject());

    boolean qualified = PhpLangUtil.isFqn(name);
    if (!qualified) {
      final Collection<PhpClass> classesByResolvedFqn = getElementsByResolvedFqn(name, myContext.getParent(), myIndex::getAnyByFQN);
      if (!classesByResolvedFqn.isEmpty()) {
        return classesByResolvedFqn;
      }

      final Collection<PhpClass> phpClasses = findInImports(name, myContext, false, false).select(PhpClass.class).toList();
      if (!phpClasses.isEmpty()) {
        return phpClasses;
      }

      final List<PhpClass> result = new SmartList<>();
      result.addAll(myIndex.getClassesByName(name));
      result.addAll(myIndex.getInterfacesByName(name));
      result.addAll(myIndex.getTraitsByName(name));
      return result;
    }
    else {
      return myIndex.getAnyByFQN(name);
    }
  }

  @NotNull
  private static <T> Collection<T> getElementsByResolvedFqn(String name,
                                                            PsiElement docRef,
                                                            Function<String, Collection<T>> elementsSupplier) {
    // Applies only when docRef has a namespace reference child; its resolved namespace is joined
    // with the short form of name. Otherwise the result is an empty list.
    PhpNamespaceReference namespace = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(docRef, PhpNamespaceReference.INSTANCEOF);
    if (namespace != null) {
      String fqn = PhpLangUtil.concat(PhpReferenceImpl.findNamespaceName(namespace.getFullName(), docRef), PhpLangUtil.toShortName(name));
      return elementsSupplier.apply(fqn);
    }

    return ContainerUtil.emptyList();
  }

  private static Collection<com.jetbrains.php.lang.psi.elements.Function> findFunctions(@NotNull String name, @NotNull PsiElement context) {
    boolean qualified = PhpLangUtil.isFqn(name);

    PhpIndex index = PhpIndex.getInstance(context.getProject());
    if (!qualified) {
      // Same chain as findClasses, but imports are limited to function uses.
      final Collection<com.jetbrains.php.lang.psi.elements.Function> classesByResolvedFqn =
        getElementsByResolvedFqn(name, context.getParent(), index::getFunctionsByFQN);
      if (!classesByResolvedFqn.isEmpty()) {
        return classesByResolvedFqn;
      }

      List<com.jetbrains.php.lang.psi.elements.Function> functions =
        findInImports(name, context, true, false).select(com.jetbrains.php.lang.psi.elements.Function.class).toList();
      return !functions.isEmpty() ? functions : index.getFunctionsByName(name);
    }

    return index.getFunctionsByFQN(name);
  }

  private static Collection<Variable> findVariable(@NotNull String name, @NotNull PsiElement context) {
    // Project-wide lookup by name; the context supplies only the project.
    return PhpIndex.getInstance(context.getProject()).getVariablesByName(name);
  }

  private static Collection<PhpNamespace> findNamespace(@NotNull String name, @NotNull PsiElement context) {
    // A trailing backslash is dropped, so "App\Models\" looks up "App\Models".
    return PhpIndex.getInstance(context.getProject()).getNamespacesByName(StringUtil.trimEnd(name, "\\"));
  }

  private static Collection<Constant> findConstants(@NotNull String name, @NotNull PsiElement context) {
    boolean qualified = PhpLangUtil.isFqn(name);

    PhpIndex index = PhpIndex.getInstance(context.getProject());
    Collection<Constant> constants;
    if (!qualified) {
      final Collection<Constant> classesByResolvedFqn = getElementsByResolvedFqn(name, context.getParent(), index::getConstantsByFQN);
      if (!classesByResolvedFqn.isEmpty()) {
        return classesByResolvedFqn;
      }

      // Imports are limited to const uses, which findInImports matches by exact case.
      constants = findInImports(name, context, false, true).select(Constant.class).toList();
      if (!constants.isEmpty()) {
        return constants;
      }

      constants = index.getConstantsByName(name);
    }
    else {
      constants = index.getConstantsByFQN(name);
    }

    List<Constant> result = new SmartList<>();
    for (Constant constant : constants) {
      // Keeps case-insensitive constants, or those whose name equals the link's short name
      // exactly; link "foo" drops a case-sensitive constant named "FOO".
      if (!constant.isCaseSensitive() || PhpLangUtil.toShortName(name).equals(constant.getName())) {
        result.add(constant);
      }
    }
    return result;
  }

  private static StreamEx<PsiElement> findInImports(@NotNull String name, @NotNull PsiElement myContext, boolean function, boolean constant) {
    // Without a scope that holds use statements the stream is empty.
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(myContext);
    if (scope != null) {
      // Use names match case-insensitively except for constants. Each target reference is
      // multi-resolved and every resolved element is returned untyped, so callers select the type
      // they need.
      return StreamEx
        .of(PhpCodeInsightUtil.collectImports(scope))
        .map(PhpUseList::getDeclarations)
        .flatMap(Arrays::stream)
        .filter(use -> (!function || PhpUseImpl.isOfFunction(use)) && (!constant || PhpUseImpl.isOfConst(use)))
        .filter(use -> constant ? name.equals(use.getName()) : name.equalsIgnoreCase(use.getName()))
        .<PhpReference>map(PhpUse::getTargetReference)
        .nonNull()
        .map(reference -> reference.multiResolve(false))
        .flatMap(Arrays::stream)
        .map(ResolveResult::getElement);
    }

    return StreamEx.empty();
  }
}
