/*
 * Type helpers shared by the Mockery reference code. They turn a mock's PHP type into the user
 * classes it mocks, and tell Mockery names apart by their leading "\Mockery" prefix.
 */
package com.jetbrains.php.mockery;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpMockeryTypeInferenceUtil {
  @NonNls
  public static final String MOCKERY_NAMESPACE = "\\Mockery";
  @NonNls
  public static final String MOCKERY_EXPECTATION_FQN = MOCKERY_NAMESPACE + "\\ExpectationInterface";
  public static final @NotNull PhpType MOCKERY_EXPECTATION_INTERFACE = PhpType.from(MOCKERY_EXPECTATION_FQN);
  @NonNls
  public static final String MOCKERY_MOCK_FQN = MOCKERY_NAMESPACE + "\\MockInterface";
  public static final @NotNull PhpType MOCKERY_MOCK = PhpType.from(MOCKERY_MOCK_FQN);


  /**
   * The class-reference type is made global for the project before its mocked classes are
   * extracted and unknown types are removed. Each remaining class is then prefixed with mockType
   * and "&", so a mocked \App\Foo with mockType "\Mockery\MockInterface" becomes
   * "\Mockery\MockInterface&\App\Foo".
   */
  public static @NotNull PhpType getMockedType(final Project project, final PhpType classRefType, final String mockType) {
    return getMockedType(classRefType.global(project)).filterUnknown().map(s -> mockType + "&" + s);
  }

  /**
   * Only intersection groups that contain a Mockery type contribute; their primitive and Mockery
   * members are dropped, and the rest are unioned. For "\Mockery\MockInterface&\App\Foo|\Bar", the
   * first group yields \App\Foo and \Bar is discarded, giving \App\Foo. When nothing is left, the
   * result is PhpType.EMPTY.
   */
  public static @NotNull PhpType getMockedType(final PhpType classRefType) {
    return classRefType.getTypesIntersections().stream()
      .flatMap(PhpMockeryTypeInferenceUtil::unwrapIntersectionWithMockeryTypes)
      .filter(Predicate.not(PhpType::isPrimitiveType))
      .filter(Predicate.not(PhpMockeryTypeInferenceUtil::isMockeryNamespace))
      .map(PhpType::from)
      .reduce(PhpType::add).orElse(PhpType.EMPTY);
  }

  private static Stream<@NlsSafe String> unwrapIntersectionWithMockeryTypes(final Collection<@NlsSafe String> types) {
    return ContainerUtil.exists(types, PhpMockeryTypeInferenceUtil::isMockeryNamespace) ? types.stream() : Stream.empty();
  }

  /**
   * A plain string-prefix test on the fully qualified name, so a name written without the leading
   * backslash does not match.
   */
  public static boolean isMockeryNamespace(String fqn) {
    return StringUtil.startsWith(fqn, MOCKERY_NAMESPACE);
  }
}
