/*
 * Writes each stub through its serializer into an in-memory byte stream, reads it back with the
 * same serializer, and checks what the copy reports. For use stubs it also passes the copy to
 * indexStub with a recording IndexSink, to see which index keys the stub hands out.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PhpStubSerializersTest {
  /**
   * Lets a lambda that throws IOException do the writing.
   */
  private interface Writer {
    void write(StubOutputStream out) throws IOException;
  }

  private static StubInputStream roundTrip(Writer writer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StubOutputStream out = new StubOutputStream(bytes);
    writer.write(out);
    // The flush pushes every written byte into the array before toByteArray copies it for the
    // reading stream.
    out.flush();
    return new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  void useStubIsReadBackAndIndexedByItsShortNameInLowerCase() throws IOException {
    PhpUseStubSerializer serializer = new PhpUseStubSerializer();
    // Arguments after the element type are the short name, the fully qualified name, the alias,
    // and a short value passed as zero.
    PhpUseStub stub = new PhpUseStubImpl(null, PhpElementTypes.USE, StringRef.fromString("Bar"), StringRef.fromString("\\Foo\\Bar"),
                                         StringRef.fromString("Baz"), (short)0);
    // Deserialized with a null parent stub.
    PhpUseStub read = serializer.deserialize(roundTrip(out -> serializer.serialize(stub, out)), null);
    assertEquals("Bar", read.getName());
    assertEquals("\\Foo\\Bar", read.getFQN());
    assertEquals("Baz", read.getAliasName());

    List<Object> keys = new ArrayList<>();
    serializer.indexStub(read, new IndexSink() {
      @Override
      public <Psi extends PsiElement, K> void occurrence(StubIndexKey<K, Psi> indexKey, K value) {
        assertEquals(PhpUseReferenceNameIndex.KEY, indexKey);
        keys.add(value);
      }
    });
    // Exactly one key: the short name "Bar" in lower case, not the FQN or the alias.
    assertEquals(List.of("bar"), keys);
  }

  @Test
  void traitRuleKeepsItsTypeAndNamesAndCutsNameListsAt127() throws IOException {
    PhpTraitUseRuleStubSerializer serializer = new PhpTraitUseRuleStubSerializer();
    // 200 names, above the limit of 127 that the test checks.
    String[] many = Collections.nCopies(200, "\\T").toArray(new String[0]);
    PhpTraitUseRuleStub stub = new PhpTraitUseRuleStubImpl(null, PhpElementTypes.TRAIT_USE_RULE, StringRef.fromString("m"), (short)0,
                                                           PhpType.from("\\int", "#C\\Foo"), new String[]{"\\A", null}, many);
    PhpTraitUseRuleStub read = serializer.deserialize(roundTrip(out -> serializer.serialize(stub, out)), null);
    assertEquals("m", read.getName());
    // Types are compared through getTypesWithParametrisedParts rather than by PhpType equality.
    assertEquals(stub.getType().getTypesWithParametrisedParts(), read.getType().getTypesWithParametrisedParts());
    // A null name in an array reads back as an empty string.
    assertArrayEquals(new String[]{"\\A", ""}, read.getTraitNames());
    // Of the 200 overridden method names, only 127 are read back.
    assertEquals(127, read.getOverriddenMethodFQNs().length);
  }

  @Test
  void fileStubKeepsItsName() throws IOException {
    PhpFileStubSerializer serializer = new PhpFileStubSerializer();
    PhpFileStub read = serializer.deserialize(roundTrip(out -> serializer.serialize(new PhpFileStubImpl("a.php"), out)), null);
    assertEquals("a.php", read.getName());
    // A stub read back from bytes has no PSI.
    assertNull(read.getPsi());
  }
}
