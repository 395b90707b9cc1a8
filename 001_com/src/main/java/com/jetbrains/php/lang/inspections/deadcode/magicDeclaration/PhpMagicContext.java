/*
 * Serves as the shared entry point for magic-method dead-code tracking: it holds the bit flags
 * that handlers return and finds the PhpMagicHandler extension responsible for a method name or a
 * usage site. For a usage site, getMagicMethodContext walks up to a context node and a handler is
 * chosen for it. markMagicDeclarations then stores the resulting hash on every class that the
 * expression's type resolves to. A declaration's own hash is later tested against the hash stored
 * on its class.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicContext {
  @NotNull
  private static final Set<String> MAGIC_SEARCHABLE_METHODS = Set.of("__invoke", "__construct");
  /**
   * Parent node types that end the upward search in getMagicMethodContext: calls, new,
   * assignments, output, casts, isset/unset, use lists and control-flow statements.
   */
  @NotNull
  public static final TokenSet classExpressionContextToken =
    TokenSet.orSet(
      PhpElementTypes.UNARY_EXPRESSIONS,
      TokenSet.create(
        PhpElementTypes.NEW_EXPRESSION,
        PhpElementTypes.FUNCTION_CALL, PhpElementTypes.ASSIGNMENT_EXPRESSION,
        PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION, PhpElementTypes.PRINT_EXPRESSION,
        PhpElementTypes.ECHO,
        PhpElementTypes.CAST_EXPRESSION,
        PhpStubElementTypes.USE_LIST,
        PhpElementTypes.UNSET,
        PhpElementTypes.ISSET_EXPRESSION,
        PhpElementTypes.IF, PhpElementTypes.ELSE_IF,
        PhpElementTypes.FOREACH, PhpElementTypes.FOR, PhpElementTypes.SWITCH,
        PhpElementTypes.WHILE, PhpElementTypes.TRY, PhpElementTypes.CATCH,
        PhpElementTypes.RETURN, PhpElementTypes.YIELD
      )
    );

  // see PhpMagicHandler so plugins can specify own handlers

  public final static int IS_MAGIC_CREATION_REFERENCED = 0x1;
  /**
   * Each flag is a power of two so handlers can combine them with OR; for example, $o->p++ gives
   * 0x8 | 0x10 = 0x18.
   */
  public final static int IS_MAGIC_CALL_REFERENCED = 0x2;
  public final static int IS_MAGIC_STATIC_CALL_REFERENCED = 0x4;
  public final static int IS_MAGIC_GET_REFERENCED = 0x8;
  public final static int IS_MAGIC_SET_REFERENCED = 0x10;
  public final static int IS_MAGIC_ISSET_REFERENCED = 0x20;
  public final static int IS_MAGIC_UNSET_REFERENCED = 0x40;
  public final static int IS_MAGIC_SERIALIZATION_REFERENCED = 0x80;
  public final static int IS_MAGIC_OUTPUT_REFERENCED = 0x100;

  public final static int IS_MAGIC_INVOKE_REFERENCED = 0x200;
  /**
   * This flag shares 0x200 with the invoke flag, so a bit recorded for either one passes the test
   * for both.
   */
  public final static int IS_MAGIC_SET_STATE_REFERENCED = IS_MAGIC_INVOKE_REFERENCED;
  public final static int IS_MAGIC_CLONE_REFERENCED = 0x400;
  public final static int IS_MAGIC_DEBUG_REFERENCED = 0x800;
  public final static int IS_MAGIC_UNSERIALIZE_REFERENCED = 0x1000;

  /**
   * refManager must be a RefManagerImpl, or the cast throws. Each FQN in the global type may
   * resolve to several classes through getAnyByFQN, and every one that yields a PhpRefClass
   * receives the hash.
   */
  public static void markMagicDeclarations(final int magicMethodHash, @NotNull final PhpExpression phpExpression, @NotNull final RefManager refManager) {
    final Project project = phpExpression.getProject();
    final PhpIndex phpIndex = PhpIndex.getInstance(project);
    StreamEx.of(phpExpression.getGlobalType().getTypes())
      .flatMap(fqn -> StreamEx.of(phpIndex.getAnyByFQN(fqn)))
      .map(phpClass -> PhpRefUtil.getReferenceEx(phpClass, (RefManagerImpl)refManager))
      .select(PhpRefClass.class)
      .forEach(refElement -> refElement.setMagicMethodReferenced(magicMethodHash));
  }

  public static boolean isMagicDeclarationReferenced(@NotNull final String refMethod, final int magicMethodsHash) {
    final PhpMagicHandler provider = getMagicProvider(refMethod);
    if (provider == null) {
      return false;
    }
    // The AND is positive exactly when the two hashes share a bit; __get (0x8) against a class
    // hash of 0x18 gives 0x8, so the result is true.
    return (provider.getReferencedHash(refMethod) & magicMethodsHash) > 0;
  }

  public static int getMagicDeclarationHash(@NotNull final String refMethod) {
    final PhpMagicHandler provider = getMagicProvider(refMethod);
    if (provider == null) {
      return 0;
    }
    return provider.getReferencedHash(refMethod);
  }

  @Nullable
  public static PhpMagicHandler getMagicProvider(@NotNull String magicName) {
    // Non-magic names never reach the extensions. Otherwise the first registered handler whose
    // accept returns true wins, so registration order settles any overlap.
    if (!PhpLangUtil.isMagicMethod(magicName)) {
      return null;
    }
    return ContainerUtil.find(PhpMagicHandler.EP_NAME.getExtensions(), handler -> handler.accept(magicName));
  }

  @Nullable
  public static PhpMagicHandler getMagicProvider(@NotNull final PhpExpression classExpression, PhpPsiElement magicContext, @Nullable Collection<PhpRefMethod> functionDeclarations) {
    return ContainerUtil.find(PhpMagicHandler.EP_NAME.getExtensions(), handler -> handler.accept(magicContext, classExpression, functionDeclarations));
  }

  @Nullable
  public static PhpPsiElement getMagicMethodContext(@NotNull PhpPsiElement classExpression) {
    return getMagicMethodContext(classExpression, classExpressionContextToken);
  }

  @Nullable
  public static PhpPsiElement getMagicMethodContext(@NotNull PhpPsiElement classExpression, @NotNull TokenSet tokenSet) {
    // Walks up from the expression to the nearest ancestor whose type is in the set; the stop
    // condition keeps the search inside the enclosing class or scope holder.
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(
      classExpression,
      element -> PhpPsiUtil.isOfType(element, tokenSet),
      element -> element instanceof PhpClass || element instanceof PhpScopeHolder
    );
  }

  public static boolean isMagicMethodReferenced(@NotNull PhpRefMethod refMethod, @NotNull String methodName) {
    PhpMagicHandler magicHandler = getMagicProvider(methodName);
    if (magicHandler != null) {
      // Delegates to the handler with the declaration's own hash; a name that no handler claims
      // gives false.
      return magicHandler.isReferencedByMagic(refMethod, magicHandler.getReferencedHash(refMethod));
    }
    return false;
  }

  public static boolean canHaveExternalReferences(@NotNull PhpRefMethod refMethod) {
    String name = refMethod.getName();
    // Non-magic methods are always searchable. Among magic methods only __invoke and __construct
    // are, and only while no magic usage covers them; for example, __get gives false and an
    // unreferenced __construct gives true.
    return !PhpLangUtil.isMagicMethod(name)
           || (MAGIC_SEARCHABLE_METHODS.contains(name) && !isMagicMethodReferenced(refMethod, name));
  }
}
