/*
 * Indexes, for each PHP file, the set of custom doc tag names used on its top-level definitions
 * and on the own methods and fields of each class in the file. Values are stored with the shared
 * string-set externalizer under the ID "php.doctag.user.name".
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Conditions;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpDocTagNameIndex extends PhpFlatCollectionIndexBase<Set<String>> {
  @NonNls
  public static final ID<Boolean, Set<String>> KEY = ID.create("php.doctag.user.name");

  @Override
  protected Set<String> collectValues(@NotNull PhpFile file) {
    Set<String> userTagNames = new HashSet<>();
    // Methods and fields come first, then top-level definitions. Collecting into a HashSet drops
    // repeats, so each name appears once per file however many elements carry it.
    StreamEx
      .of(methodsAndFields(file))
      .append(file.getTopLevelDefs().values())
      .flatMap(namedElement -> PhpUnusedDeclarationPresentation.getCustomDocTags(namedElement).stream())
      .forEach(userTagNames::add);

    return userTagNames;
  }

  private static @NotNull Stream<PhpNamedElement> methodsAndFields(@NotNull PhpFile file) {
    return StreamEx
      .of(PhpPsiUtil.findClasses(file, Conditions.alwaysTrue()))
      .select(PhpClassImpl.class)
      .flatMap(PhpDocTagNameIndex::getClassMethodsAndFields);
  }

  @Override
  public @NotNull ID<Boolean, Set<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataExternalizer<Set<String>> getValueExternalizer() {
    return StringSetDataExternalizer.INSTANCE;
  }

  private static Stream<PhpNamedElement> getClassMethodsAndFields(PhpClassImpl myClass) {
    return Stream.concat(myClass.getOwnMethodsInternal(false).values().stream(), Arrays.stream(myClass.getOwnFields()));
  }

  @Override
  public int getVersion() {
    // The indexing framework rebuilds stored data when this number changes, so it must be raised
    // whenever the collected values or their format change.
    return 6;
  }
}
