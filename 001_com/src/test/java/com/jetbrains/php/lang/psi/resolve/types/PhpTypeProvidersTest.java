package com.jetbrains.php.lang.psi.resolve.types;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpTypeProvidersTest {
  @Test
  void nullOrFalseBecomesArray() {
    PhpType type = PhpReplaceNullFalseWithArrayTypeProvider.replaceNullFalseWithArray(PhpType.from("\\string", "\\null"));
    assertEquals(Set.of("\\string", "\\array"), type.getTypes());
    PhpType withFalse = PhpReplaceNullFalseWithArrayTypeProvider.replaceNullFalseWithArray(PhpType.from("\\int", "\\false"));
    assertEquals(Set.of("\\int", "\\array"), withFalse.getTypes());
  }

  @Test
  void unresolvedTypeIsSignedAgainForLaterReplacement() {
    PhpType type = PhpReplaceNullFalseWithArrayTypeProvider.replaceNullFalseWithArray(PhpType.from("#C\\Foo", "\\string"));
    assertEquals(Set.of(PhpReplaceNullFalseWithArrayTypeProvider.KEY.sign("#C\\Foo"), "\\string"), type.getTypes());
  }

  @Test
  void intRangeIsGeneralisedToInt() {
    String signature = PhpGeneraliseIntRangeTypeProvider.KEY.sign("\\int<0,5>");
    PhpType completed = new PhpGeneraliseIntRangeTypeProvider().complete(signature, null);
    assertEquals(Set.of("\\int"), completed.getTypesWithParametrisedParts());
    assertEquals("\\int<0,5>", PhpGeneraliseIntRangeTypeProvider.signUnresolved("\\int<0,5>"));
  }
}
