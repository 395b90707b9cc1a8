/*
 * Types prophesize() calls as ObjectProphecy parametrised by the prophesized class, and holds the
 * two static helpers that the willImplement/willExtend provider reuses. getType builds a payload
 * of the receiver's signature parts followed by the argument's signature, signs it with KEY, and
 * unions it with the argument's own type. complete splits that payload back apart: the last entry
 * is the class and every earlier entry is a receiver signature. A result comes only if one of
 * those receivers resolves to \Prophecy\Prophet.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class ProphecyProphesizeTypeProvider implements PhpTypeProvider4 {

  public static final PhpCharBasedTypeKey KEY = new PhpCharBasedTypeKey() {
    @Override
    public char getKey() {
      return '\u2541';
    }
  };
  private static final String PROPHET_FQN = "\\Prophecy\\Prophet";
  public static final String OBJECT_PROPHECY_FQN = "\\Prophecy\\Prophecy\\ObjectProphecy";

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof MethodReference && PhpLangUtil.equalsMethodNames(((MethodReference)element).getName(), "prophesize")) {
      String fqn = PhpUnitMockBuilderTP.getParameterSignature(((MethodReference)element).getParameter(0));
      if (fqn == null) {
        return null;
      }
      // The union keeps the argument's own type alongside the signed payload that complete
      // resolves later.
      return PhpType.or(encodeClassReferencePayloadWithFQN((MethodReference)element, fqn, KEY),
                        PhpType.from(fqn));
    }
    return null;
  }

  public static @Nullable PhpType encodeClassReferencePayloadWithFQN(MethodReference element,
                                                                     String fqn, PhpCharBasedTypeKey key) {
    // The payload needs the receiver's signature parts; a receiver that is not a PhpReference
    // yields null and no signed type.
    PhpReference reference = ObjectUtils.tryCast(element.getClassReference(), PhpReference.class);
    if (reference == null) return null;

    // The argument goes last because resolveParametrisedProphecyObject reads the final entry as
    // the type parameter and treats all earlier ones as receivers; e.g. parts [r1, r2] plus
    // argument a give [r1, r2, a].
    List<String> payload = ContainerUtil.append(reference.getSignatureParts().stream().toList(), fqn);
    return PhpType.from(key.sign(PhpParameterBasedTypeProvider.wrapTypes(payload)));
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return resolveParametrisedProphecyObject(project, PhpType.from(PROPHET_FQN), expression);
  }

  public static @Nullable PhpType resolveParametrisedProphecyObject(Project project, PhpType base,
                                                                    String expression) {
    List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);
    List<String> classReferenceSignatures = signatures.subList(0, signatures.size() - 1);
    // One matching receiver signature is enough; each one is resolved globally and intersected
    // with base, which is Prophet for prophesize and ObjectProphecy for willImplement/willExtend.
    if (ContainerUtil.exists(classReferenceSignatures,
                             signature -> PhpType.intersects(PhpType.global(project, signature), base))) {
      return PhpType.createParametrized(OBJECT_PROPHECY_FQN, ContainerUtil.getLastItem(signatures));
    }
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
