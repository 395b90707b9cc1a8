/*
 * Builds a file-based index from each function's fully qualified name to a map of parameter name
 * to a matcher for that parameter's default value. Supported defaults are string literals, null,
 * numbers, constant references and small arrays of these. The indexer takes the functions returned
 * by findTopLevelFunctions, converts each optional parameter's default through
 * createDefaultValueMatcher, and drops functions that end up with no matchers. Stored maps are
 * written by MyExternalizer, which hands each matcher to MyDefaultValueMatcherExternalizer as a
 * tag string plus payload. At query time getParameterDefaultValuesMatchers fetches the maps for a
 * function, and a matcher's matches converts an argument with the same rules and compares by
 * equality; constant matchers also accept references that resolve to the same constants.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.util.PhpStringUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This index stores information about default values of parameters of functions with a limited and statically known set of possible values.
 * For example:
 * <pre>
 *   function foo($p1, $p2 = 1, $p3 = "foo") {...}
 * </pre>
 * function will be stored with the following data:
 * <pre>
 *   p2 -> number("1"),
 *   p3 -> stringLiteral("foo")
 * </pre>
 * Parameters whose default values have no matcher are not stored.
 */
public final class PhpParametersDefaultValueMatchersIndex extends
                                                          FileBasedIndexExtension<String, Map<String, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> {
  /**
   * Identifier the platform stores this index under; getParameterDefaultValuesMatchers queries
   * with the same KEY.
   */
  @NonNls
  private static final ID<String, Map<String, PhpParameterDefaultValueMatcher>> KEY = ID.create("php.parameters.default.value.matchers");
  /**
   * Serializer for a single matcher, used by EXTERNALIZER for each map value and recursively for
   * array elements.
   */
  public static final MyDefaultValueMatcherExternalizer MATCHER_EXTERNALIZER = new MyDefaultValueMatcherExternalizer();
  public static final MyExternalizer EXTERNALIZER = new MyExternalizer();
  /**
   * Largest element count an array default may have and still get a matcher; an array with 11 or
   * more elements gets none.
   */
  public static final int ARRAY_ELEMENTS_MATCHER_SIZE = 10;

  @Override
  public @NotNull ID<String, Map<String, PhpParameterDefaultValueMatcher>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Map<String, PhpParameterDefaultValueMatcher>, FileContent> getIndexer() {
    // Functions whose parameters give no matcher map to an empty map and are filtered out, so they
    // add no entry; distinctKeys keeps one entry per fully qualified name so that toMap receives
    // unique keys when a file declares the same name twice.
    return inputData -> PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile()).mapToEntry(
      PhpNamedElement::getFQN,
      e -> getDefaultValueMatchers(FunctionImpl.getParametersForAllLanguageLevels(e))
    ).filterValues(e -> !e.isEmpty()).distinctKeys().toMap();
  }

  /**
   * Returns parameter name to matcher only for parameters whose default produced a matcher; if two
   * parameters share a name, the later one overwrites the earlier.
   */
  private static @NotNull Map<String, PhpParameterDefaultValueMatcher> getDefaultValueMatchers(Parameter @NotNull [] parameters) {
    Map<String, PhpParameterDefaultValueMatcher> res = new HashMap<>();

    for (Parameter parameter : parameters) {
      // Required parameters are passed null instead of a default value.
      PsiElement defaultValue = parameter.isOptional() ? parameter.getDefaultValue() : null;
      PhpParameterDefaultValueMatcher matcher = createDefaultValueMatcher(defaultValue);

      if (matcher != null) {
        res.put(parameter.getName(), matcher);
      }
    }
    return res;
  }

  /**
   * Chooses a matcher by element kind, checked in order: string literal, null, number, constant
   * reference, array; any other element gives null. The same function converts call arguments in
   * matches, so stored defaults and arguments follow identical rules.
   */
  static @Nullable PhpParameterDefaultValueMatcher createDefaultValueMatcher(@Nullable PsiElement parameter) {
    if (parameter instanceof StringLiteralExpression stringLiteral) {
      // Strings are kept as their unescaped text, so two literals spelled with different escapes
      // but the same resulting text produce equal matchers.
      String text = PhpStringUtil.unescapeText(stringLiteral);
      // too long strings are not indexed
      return text.length() > 1000 ? null : new PhpParameterStringDefaultValueMatcher(text);
    }
    if (PhpLangUtil.isNull(parameter)) {
      return PhpParameterNullDefaultValueMatcher.INSTANCE;
    }
    if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
      // Numbers keep their source text, so for example 1 and 1.0 produce different matchers even
      // though the values are numerically equal.
      return new PhpParameterNumberDefaultValueMatcher(parameter.getText());
    }
    // Accepts plain constant references, and class constant references only when their qualifier
    // is a ClassReference.
    if (parameter instanceof ConstantReference ||
        (parameter instanceof ClassConstantReference refr && refr.getClassReference() instanceof ClassReference)) {
      // The signature is later resolved through PhpIndex.getBySignature in
      // isReferenceToSameConstant.
      return new PhpParameterConstantDefaultValueMatcher(((PhpReference)parameter).getSignature());
    }
    if (parameter instanceof ArrayCreationExpression arrayCreation) {
      // Limiting the stream to 11 elements is enough to detect an oversized array without
      // converting every element of it.
      List<Pair<PhpParameterDefaultValueMatcher, PhpParameterDefaultValueMatcher>> arrayElements =
        ArrayCreationExpressionImpl.children(arrayCreation).stream()
                                   .map(PhpParametersDefaultValueMatchersIndex::createKeyValueMatchers)
                                   .limit(ARRAY_ELEMENTS_MATCHER_SIZE + 1).collect(Collectors.toList());
      // A single element whose value has no matcher rejects the whole array; a null key is
      // allowed. Example: an array of 11 supported literals yields a list of size 11, which
      // exceeds 10, so null is returned.
      if (ContainerUtil.exists(arrayElements, p -> p.getSecond() == null) ||
          arrayElements.size() > ARRAY_ELEMENTS_MATCHER_SIZE) { // too large elements' count in array - no matcher created
        return null;
      }
      // Element order is kept, and equality later compares the pair lists in that order.
      return new PhpParameterArrayDefaultValueMatcher(arrayElements);
    }
    return null;
  }

  /**
   * A hash element yields key and value matchers; any other element is treated as a positional
   * value taken from its first PSI child, with a null key.
   */
  private static @NotNull Pair<PhpParameterDefaultValueMatcher, PhpParameterDefaultValueMatcher> createKeyValueMatchers(PhpPsiElement e) {
    if (e instanceof ArrayHashElement hash) {
      return Pair.create(createDefaultValueMatcher(hash.getKey()),
                         createDefaultValueMatcher(hash.getValue()));
    }
    return Pair.create(null, createDefaultValueMatcher(e.getFirstPsiChild()));
  }

  private static @NotNull Pair<PhpParameterDefaultValueMatcher, PhpParameterDefaultValueMatcher> createMatcherFromArrayHashElement(ArrayHashElement e) {
    return Pair.create(createDefaultValueMatcher(e.getKey()), createDefaultValueMatcher(e.getValue()));
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Keys are fully qualified function names.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Map<String, PhpParameterDefaultValueMatcher>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // The platform rebuilds the index when this number changes, so it must be raised whenever the
    // indexing rules or the serialized format change.
    return 3;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Files are accepted by the same filter PhpConstantNameIndex uses.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Implementations must define equals consistently, because the default matches relies on it.
   */
  public interface PhpParameterDefaultValueMatcher {
    @NotNull
    String getValue();

    /**
     * An argument of an unsupported kind yields no matcher and therefore never matches.
     */
    default boolean matches(@Nullable PsiElement argument) {
      PhpParameterDefaultValueMatcher matcher = createDefaultValueMatcher(argument);
      return matcher != null && matcher.equals(this);
    }
  }

  private static class PhpParameterStringDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    /**
     * Holds the unescaped content, not the literal's source text with quotes.
     */
    private final @NotNull String myStringUnescapedText;

    private PhpParameterStringDefaultValueMatcher(@NotNull String text) {
      myStringUnescapedText = text;
    }

    @Override
    public @NotNull String getValue() {
      return myStringUnescapedText;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpParameterStringDefaultValueMatcher matcher = (PhpParameterStringDefaultValueMatcher)o;
      return myStringUnescapedText.equals(matcher.myStringUnescapedText);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myStringUnescapedText);
    }
  }

  private static class PhpParameterNumberDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    private final @NotNull String myText;

    private PhpParameterNumberDefaultValueMatcher(@NotNull String text) {
      myText = text;
    }

    @Override
    public @NotNull String getValue() {
      return myText;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpParameterNumberDefaultValueMatcher matcher = (PhpParameterNumberDefaultValueMatcher)o;
      return myText.equals(matcher.myText);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myText);
    }
  }

  /**
   * The only public matcher type; it widens matching beyond equal signatures.
   */
  public static class PhpParameterConstantDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    private final @NotNull String mySignature;

    private PhpParameterConstantDefaultValueMatcher(@NotNull String signature) {
      mySignature = signature;
    }

    @Override
    public @NotNull String getValue() {
      return mySignature;
    }

    @Override
    public boolean matches(@Nullable PsiElement argument) {
      // Compares signatures first, which needs no resolution.
      if (PhpParameterDefaultValueMatcher.super.matches(argument)) {
        return true;
      }
      // Signatures can differ while the referenced constants coincide, so both sides are resolved
      // and compared.
      if (argument instanceof PhpReference) { // a reference resolving to the same constants matches too
        return isReferenceToSameConstant(argument.getProject(), (PhpReference)argument, this);
      }
      return false;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpParameterConstantDefaultValueMatcher matcher = (PhpParameterConstantDefaultValueMatcher)o;
      return mySignature.equals(matcher.mySignature);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mySignature);
    }
  }

  /**
   * Does not override equals, so equality is identity; this works because creation and read both
   * return INSTANCE.
   */
  private static class PhpParameterNullDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    private static final PhpParameterNullDefaultValueMatcher INSTANCE = new PhpParameterNullDefaultValueMatcher();

    @Override
    public @NotNull String getValue() {
      return "null";
    }
  }

  /**
   * Equality compares the key/value pairs in order, which relies on each element matcher's equals.
   */
  private static class PhpParameterArrayDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    private final List<Pair<@Nullable PhpParameterDefaultValueMatcher, @NotNull PhpParameterDefaultValueMatcher>> myArrayElementMatchers;

    private PhpParameterArrayDefaultValueMatcher(List<Pair<@Nullable PhpParameterDefaultValueMatcher, @NotNull PhpParameterDefaultValueMatcher>> matchers) {
      myArrayElementMatchers = matchers;
    }

    @Override
    public @NotNull String getValue() {
      return "";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpParameterArrayDefaultValueMatcher matcher = (PhpParameterArrayDefaultValueMatcher)o;
      return myArrayElementMatchers.equals(matcher.myArrayElementMatchers);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myArrayElementMatchers);
    }
  }

  /**
   * Writes a tag ("string", "null", "num", "const" or "array") followed by the payload; read must
   * recognise exactly these tags in the same layout.
   */
  static class MyDefaultValueMatcherExternalizer implements DataExternalizer<PhpParameterDefaultValueMatcher> {
    private MyDefaultValueMatcherExternalizer() {
    }

    @Override
    public void save(@NotNull DataOutput out, PhpParameterDefaultValueMatcher value) throws IOException {
      if (value instanceof PhpParameterStringDefaultValueMatcher stringMatcher) {
        out.writeUTF("string");
        out.writeUTF(stringMatcher.myStringUnescapedText);
      }
      else if (value == PhpParameterNullDefaultValueMatcher.INSTANCE) {
        out.writeUTF("null");
      }
      else if (value instanceof PhpParameterNumberDefaultValueMatcher) {
        out.writeUTF("num");
        out.writeUTF(((PhpParameterNumberDefaultValueMatcher)value).myText);
      }
      else if (value instanceof PhpParameterConstantDefaultValueMatcher) {
        out.writeUTF("const");
        out.writeUTF(((PhpParameterConstantDefaultValueMatcher)value).mySignature);
      }
      else if (value instanceof PhpParameterArrayDefaultValueMatcher arrayMatcher) {
        out.writeUTF("array");
        List<Pair<@Nullable PhpParameterDefaultValueMatcher, @NotNull PhpParameterDefaultValueMatcher>> matchers =
          arrayMatcher.myArrayElementMatchers;
        int size = matchers.size();
        // Array layout: element count, then for each element a flag for key presence, the key if
        // present, then the value, each written recursively. Example: ['a' => 1] is written as
        // "array", 1, true, "string", "a", "num", "1".
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
          Pair<PhpParameterDefaultValueMatcher, PhpParameterDefaultValueMatcher> p = matchers.get(i);
          if (p.getFirst() != null) {
            out.writeBoolean(true);
            save(out, p.getFirst());
          }
          else {
            out.writeBoolean(false);
          }
          save(out, p.getSecond());
        }
      }
      else {
        // Any matcher type without a branch here cannot be stored and fails indexing.
        throw new IllegalStateException(value.getClass().toString());
      }
    }

    @Override
    public PhpParameterDefaultValueMatcher read(@NotNull DataInput in) throws IOException {
      // Reads the tag first and then mirrors the payload layout written by save for that tag.
      String s = in.readUTF();
      if ("string".equals(s)) {
        return new PhpParameterStringDefaultValueMatcher(in.readUTF());
      }
      if ("null".equals(s)) {
        return PhpParameterNullDefaultValueMatcher.INSTANCE;
      }
      if ("num".equals(s)) {
        return new PhpParameterNumberDefaultValueMatcher(in.readUTF());
      }
      if ("const".equals(s)) {
        return new PhpParameterConstantDefaultValueMatcher(in.readUTF());
      }
      if ("array".equals(s)) {
        int size = in.readInt();
        List<Pair<@Nullable PhpParameterDefaultValueMatcher, @NotNull PhpParameterDefaultValueMatcher>> elements = new ArrayList<>();
        for (int i = 0; i < size; i++) {
          // A key matcher is read only when its presence flag is set; otherwise the key stays
          // null, as it was when saved.
          PhpParameterDefaultValueMatcher key = in.readBoolean() ? read(in) : null;
          PhpParameterDefaultValueMatcher value = read(in);
          elements.add(Pair.create(key, value));
        }
        return new PhpParameterArrayDefaultValueMatcher(elements);
      }

      // An unknown tag means the stream does not follow the save layout.
      throw new IllegalStateException(s);
    }
  }

  /**
   * Layout: entry count, then each parameter name followed by its matcher.
   */
  private static class MyExternalizer implements DataExternalizer<Map<String, PhpParameterDefaultValueMatcher>> {
    @Override
    public void save(@NotNull DataOutput out, Map<String, PhpParameterDefaultValueMatcher> value) throws IOException {
      out.writeInt(value.size());

      for (Map.Entry<String, PhpParameterDefaultValueMatcher> e : value.entrySet()) {
        out.writeUTF(e.getKey());
        MATCHER_EXTERNALIZER.save(out, e.getValue());
      }
    }

    @Override
    public Map<String, PhpParameterDefaultValueMatcher> read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      Map<String, PhpParameterDefaultValueMatcher> map = new HashMap<>(size);

      for (int i = 0; i < size; i++) {
        String name = in.readUTF();
        PhpParameterDefaultValueMatcher matcher = MATCHER_EXTERNALIZER.read(in);
        map.put(name, matcher);
      }
      return map;
    }
  }

  /**
   * Returns one map per indexed file that holds a function with this name anywhere in allScope, so
   * the list can hold several maps or be empty.
   */
  public static @NotNull List<Map<String, PhpParameterDefaultValueMatcher>> getParameterDefaultValuesMatchers(@NotNull Function function) {
    Project project = function.getProject();
    return FileBasedIndex.getInstance().getValues(KEY, function.getFQN(), GlobalSearchScope.allScope(project));
  }

  /**
   * Collects global constants and class constant fields found by the matcher's signature, resolves
   * the argument strictly, and reports a match only when both collections are non-empty and hold
   * the same elements. Example: default resolves to {A} and the argument to {A} gives true; an
   * argument resolving to {A, B} gives false.
   */
  private static boolean isReferenceToSameConstant(@NotNull Project project,
                                                   @NotNull PhpReference defaultValue,
                                                   @NotNull PhpParameterConstantDefaultValueMatcher matcher) {
    Collection<PhpNamedElement> constants =
      ContainerUtil.filter(PhpIndex.getInstance(project).getBySignature(matcher.getValue()),
                           e -> e instanceof Constant || (e instanceof Field && ((Field)e).isConstant()));
    if (constants.isEmpty()) {
      return false;
    }
    Collection<PhpNamedElement> resolved = defaultValue.multiResolveStrict(PhpNamedElement.class);
    if (resolved.isEmpty()) {
      return false;
    }
    // Comparing sets ignores order and duplicates on either side.
    return new HashSet<>(resolved).equals(new HashSet<>(constants));
  }
}
