/*
 * Builds a file-based index from the signature of a PHP function, method, parameter, field or
 * constant to the shape entries declared for it. Entries come from ArrayShape and ObjectShape
 * attributes, from parameter doc tags, and from the keys of array literals assigned to constants.
 * The indexer walks each PHP file's top-level definitions and turns attribute arguments into
 * PhpShapeEntry trees through createShapes. It stores each tree under the key built by
 * getSignature, and MY_EXTERNALIZER writes the trees recursively. At query time getArrayShapes and
 * getObjectShapes look the signature up across all scope, split the entries by their object flag
 * and expand placeholder entries that point at constants.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keys are signature strings from getSignature; each value is the list of top-level entries found
 * for one element in one file.
 */
public final class PhpShapeEntriesIndex extends FileBasedIndexExtension<String, Collection<PhpShapeEntriesIndex.PhpShapeEntry>> {
  /**
   * Attribute read by getArrayShapes(owner); its first argument holds the shape literal or a
   * constant reference.
   */
  public static final String ARRAY_SHAPE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\ArrayShape";
  public static final String OBJECT_SHAPE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\ObjectShape";
  @NonNls
  private static final ID<String, Collection<PhpShapeEntry>> KEY = ID.create("php.array.shapes.entries");

  @Override
  public @NotNull ID<String, Collection<PhpShapeEntry>> getName() {
    return KEY;
  }

  /**
   * One key of a shape: its expected-argument key, its value type and the nested entries when the
   * value is itself an array literal.
   */
  public static class PhpShapeEntry {
    private final Collection<PhpShapeEntry> myChildren;
    private final @NotNull PhpExpectedFunctionArgument myKey;
    private final @NotNull PhpType myType;
    private final boolean myIsObjectShape;
    private final boolean myIsUnsealedShape;
    /**
     * True for entries parsed from attributes by createShapes; entries built from constant array
     * literals by processArrayValue use the short constructor and stay false.
     */
    private final boolean myIsExplicitlyDeclared;
    private final boolean myIsOptional;

    /**
     * Shorthand constructor: no children and every flag false, as used for the MIXED-typed keys of
     * constant arrays.
     */
    public PhpShapeEntry(final @NotNull PhpExpectedFunctionArgument key, final @NotNull PhpType type) {
      this(key, type, Collections.emptyList());
    }

    public PhpShapeEntry(final @NotNull PhpExpectedFunctionArgument key, final @NotNull PhpType type,
                         @NonNls Collection<PhpShapeEntry> children) {
      this(key, type, children, false, false, false, false);
    }

    public PhpShapeEntry(final @NotNull PhpExpectedFunctionArgument key, final @NotNull PhpType type,
                         @NonNls Collection<PhpShapeEntry> children, final boolean isObjectShape) {
      this(key, type, children, isObjectShape, false, false, false);
    }

    public PhpShapeEntry(final @NotNull PhpExpectedFunctionArgument key, final @NotNull PhpType type,
                         @NonNls Collection<PhpShapeEntry> children, final boolean isObjectShape, final boolean isUnsealedShape,
                         final boolean isExplicitlyDeclared, final boolean isOptional) {
      this.myKey = key;
      this.myType = type;
      this.myChildren = children;
      this.myIsObjectShape = isObjectShape;
      this.myIsUnsealedShape = isUnsealedShape;
      this.myIsExplicitlyDeclared = isExplicitlyDeclared;
      this.myIsOptional = isOptional;
    }

    public @NotNull PhpExpectedFunctionArgument getKey() {
      return this.myKey;
    }

    public @NotNull PhpType getType() {
      return this.myType;
    }

    public Collection<PhpShapeEntry> getChildren() {
      return this.myChildren;
    }

    public boolean isObjectShape() {
      return this.myIsObjectShape;
    }

    public boolean isUnsealedShape() {
      return myIsUnsealedShape;
    }

    public boolean isExplicitlyDeclared() {
      return myIsExplicitlyDeclared;
    }

    public boolean isOptional() {
      return myIsOptional;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpShapeEntry that = (PhpShapeEntry)o;
      // Equality is structural and recurses into the children, so two trees are equal only when
      // every nested entry and flag matches in the same collection order.
      return myChildren.equals(that.myChildren) &&
             this.myKey.equals(that.myKey) &&
             this.myType.equals(that.myType) &&
             this.myIsObjectShape == that.myIsObjectShape &&
             this.myIsUnsealedShape == that.myIsUnsealedShape &&
             this.myIsExplicitlyDeclared == that.isExplicitlyDeclared() &&
             this.myIsOptional == that.myIsOptional;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myChildren, this.myKey, this.myType, this.myIsObjectShape, this.myIsUnsealedShape, this.myIsExplicitlyDeclared,
                          this.myIsOptional);
    }

    @Override
    public String toString() {
      // Prints the key value, then "?" for optional or "!" for required in angle brackets, then
      // the type, then the children's own strings joined by commas inside square brackets.
      return String.format("%s<%s>%s[%s]", myKey.getValue(), myIsOptional ? "?" : "!", myType,
                           getChildren().stream().map(x -> x.toString()).collect(Collectors.joining(", ")));
    }
  }

  /**
   * Each entry is written as key, type, the four flags in a fixed order, then its children as a
   * nested collection with its own count; read must mirror this order exactly.
   */
  public static final DataExternalizer<Collection<PhpShapeEntry>> MY_EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(final @NotNull DataOutput out, final Collection<PhpShapeEntry> values) throws IOException {
      out.writeInt(values.size());
      for (PhpShapeEntry value : values) {
        PhpExpectedFunctionArgumentsIndex.EXTERNALIZER.save(out, value.myKey);
        PhpGeneratorsOperandsTypeIndex.saveType(out, value.myType);
        out.writeBoolean(value.myIsObjectShape);
        out.writeBoolean(value.myIsUnsealedShape);
        out.writeBoolean(value.myIsExplicitlyDeclared);
        out.writeBoolean(value.myIsOptional);
        // Recursion through the same externalizer: an entry without children writes only a count
        // of zero, which read turns back into an empty list.
        PhpShapeEntriesIndex.MY_EXTERNALIZER.save(out, value.myChildren);
      }
    }

    @Override
    public Collection<PhpShapeEntry> read(final @NotNull DataInput in) throws IOException {
      int size = in.readInt();
      Collection<PhpShapeEntry> res = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        final PhpExpectedFunctionArgument key = PhpExpectedFunctionArgumentsIndex.EXTERNALIZER.read(in);
        final PhpType type = PhpGeneratorsOperandsTypeIndex.readType(in);
        final boolean isObjectShape = in.readBoolean();
        final boolean isUnsealedShape = in.readBoolean();
        final boolean isExplicitlyDeclared = in.readBoolean();
        final boolean isOptional = in.readBoolean();
        final Collection<PhpShapeEntry> children = PhpShapeEntriesIndex.MY_EXTERNALIZER.read(in);
        res.add(new PhpShapeEntry(key, type, children, isObjectShape, isUnsealedShape, isExplicitlyDeclared, isOptional));
      }
      return res;
    }
  };

  @Override
  public @NotNull DataIndexer<String, Collection<PhpShapeEntry>, FileContent> getIndexer() {
    // Files whose PSI is not a PhpFile contribute nothing; otherwise each matching element adds at
    // most one map entry under its signature.
    return inputData -> {
      final PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      if (file == null) return Collections.emptyMap();
      final Map<String, Collection<PhpShapeEntry>> map = new HashMap<>();

      // Only definitions returned by getTopLevelDefs are visited; methods and fields are reached
      // through their classes.
      for (PhpNamedElement def : file.getTopLevelDefs().values()) {
        if (def instanceof Function) {
          processFunction(map, (Function)def);
        }
        else if (def instanceof PhpClass) {
          for (Field field : ((PhpClass)def).getOwnFields()) {
            process(map, field);
            // For a class constant, process and processArrayValue use the same signature, so when
            // both find entries the later put keeps only the array-literal keys.
            if (field.isConstant()) {
              processArrayValue(map, field.getDefaultValue(), field);
            }
          }

          for (Method method : ((PhpClass)def).getOwnMethods()) {
            processFunction(map, method);
          }
        }
        else if (def instanceof Constant) {
          processArrayValue(map, ((Constant)def).getValue(), def);
        }
      }

      return map;
    };
  }

  /**
   * Records each key of a key => value pair in a constant's array literal as a MIXED-typed entry.
   * Plain values without a key are skipped by select, and keys that createShapeKey cannot turn
   * into an argument are dropped by nonNull. Because limit comes after nonNull, the
   * MAX_ARRAY_VALUES cap counts only kept entries. For ['a' => 1, 2], only the pair with key 'a'
   * is considered. An empty result leaves the map untouched.
   */
  private static void processArrayValue(final Map<String, Collection<PhpShapeEntry>> map, final PsiElement value, final PhpNamedElement element) {
    if (value instanceof ArrayCreationExpression) {
      List<PhpShapeEntry> arguments = StreamEx.of(ArrayCreationExpressionImpl.children(((ArrayCreationExpression)value)).iterator())
        .select(ArrayHashElement.class)
        .map(e -> PhpShapeEntriesIndex.createShapeKey(e))
        .nonNull()
        .map(key -> new PhpShapeEntry(key, PhpType.MIXED))
        .limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES)
        .toList();
      if (!arguments.isEmpty()) {
        map.put(getSignature(element), arguments);
      }
    }
  }

  /**
   * The function and each parameter are stored separately; parameter signatures get the parameter
   * name appended, so they do not collide with the function's key.
   */
  private static void processFunction(final Map<String, Collection<PhpShapeEntry>> map, final Function function) {
    process(map, function);
    for (Parameter parameter : function.getParameters()) {
      process(map, parameter);
    }
  }

  /**
   * getValues returns one collection per file that indexed this signature; they are flattened,
   * object-shape entries are removed and constant placeholders are expanded. A null element yields
   * an empty list.
   */
  public static List<PhpShapeEntry> getArrayShapes(final Project project, PhpNamedElement element) {
    if (element == null) {
      return Collections.emptyList();
    }
    return FileBasedIndex.getInstance().getValues(KEY, getSignature(element), GlobalSearchScope.allScope(project))
                         .stream()
                         .flatMap(Collection::stream)
                         .filter(s -> !s.isObjectShape())
                         .flatMap(e -> inlineConstants(project, e))
                         .collect(Collectors.toList());
  }

  private static List<PhpShapeEntry> getObjectShapes(final Project project, PhpNamedElement element) {
    if (element == null) {
      return Collections.emptyList();
    }
    return FileBasedIndex.getInstance().getValues(KEY, getSignature(element), GlobalSearchScope.allScope(project))
                         .stream()
                         .flatMap(Collection::stream)
                         .filter(s -> s.isObjectShape())
                         .flatMap(e -> inlineConstants(project, e))
                         .collect(Collectors.toList());
  }

  /**
   * A placeholder whose constant no longer resolves to an element is dropped rather than kept as
   * an untyped entry.
   */
  private static Stream<PhpShapeEntry> inlineConstants(final Project project, final PhpShapeEntry entry) {
    if (isConstantToBeInlined(entry)) {
      PhpNamedElement element = entry.getKey().getNamedElement(project);
      if (element == null) return Stream.empty();
      return PhpConstantsArrayShapesDefaultValuesIndex.shapes(project, element);
    }
    return Stream.of(entry);
  }

  // An untyped entry keyed by a (class) constant stands for the shape held in that constant
  public static boolean isConstantToBeInlined(final @NotNull PhpShapeEntry entry) {
    final PhpExpectedFunctionArgument key = entry.getKey();
    return (key instanceof PhpExpectedFunctionClassConstantArgument || key instanceof PhpExpectedFunctionConstantArgument)
           && entry.getType().isEmpty();
  }

  /**
   * Array and object attribute shapes are merged into one list, and their object flags keep them
   * apart at query time; parameters also add shapes parsed from their doc tag.
   */
  private static void process(final Map<String, Collection<PhpShapeEntry>> map, PhpNamedElement element) {
    Collection<PhpShapeEntry> shapes = getArrayShapes((PhpAttributesOwner)element);
    shapes.addAll(getObjectShapes((PhpAttributesOwner)element));

    if (element instanceof Parameter) {
      PhpDocTag docTag = ((Parameter)element).getDocTag();
      shapes.addAll(PhpDocArrayShapeProvider.getArrayShapesFromDoc(docTag));
    }

    if (!shapes.isEmpty()) {
      map.put(getSignature(element), shapes);
    }
  }

  /**
   * Each ArrayShape attribute contributes the entries parsed from its first argument. When that
   * argument is missing, getParameter returns null, and createShapes(PsiElement, boolean) yields
   * nothing for it.
   */
  public static List<PhpShapeEntry> getArrayShapes(final @Nullable PhpAttributesOwner owner) {
    if (owner == null) {
      return Collections.emptyList();
    }
    return owner.getAttributes(ARRAY_SHAPE_ATTRIBUTE_FQN)
                .stream()
                .map(attr -> attr.getParameter(0))
                .flatMap(array -> createShapes(array, false))
                .collect(Collectors.toList());
  }

  public static List<PhpShapeEntry> getObjectShapes(final @Nullable PhpAttributesOwner owner) {
    if (owner == null) {
      return Collections.emptyList();
    }
    return owner.getAttributes(OBJECT_SHAPE_ATTRIBUTE_FQN)
                .stream()
                .map(attr -> attr.getParameter(0))
                .flatMap(array -> createShapes(array, true))
                .collect(Collectors.toList());
  }

  /**
   * Walks the literal's children in order. Each key comes from the element's key, or for array
   * shapes from its position when there is no usable key. The value's kind selects the type: a
   * string literal is parsed as a type, X::class becomes that class, and a nested array becomes
   * ARRAY with child entries.
   */
  public static Stream<PhpShapeEntry> createShapes(final ArrayCreationExpression array,
                                                   final boolean isObjectShape,
                                                   final boolean isExplicitlyDeclared) {
    List<PhpShapeEntry> res = new ArrayList<>();
    // Position counter for children without a usable key; since an unsupported value ends the loop
    // early, i matches the child's index. For ['int', 'string'] the keys are "0" and "1".
    int i = 0;
    for (PhpPsiElement child : ArrayCreationExpressionImpl.children(array)) {
      final PhpExpectedFunctionArgument key =
        isObjectShape ? createKeyForObjectShape(child) : PhpShapeEntriesIndex.createShapeKeyFromArrayChild(child, i);
      // Plain list elements have no ArrayHashElement wrapper, so their first PSI child is taken as
      // the value.
      PsiElement value = child instanceof ArrayHashElement ? ((ArrayHashElement)child).getValue() : child.getFirstPsiChild();
      final boolean isOptional = parseAttributeOptionalFlag(child);
      // The 1000 limit is measured on the literal's full text range, quotes included; longer
      // strings fall to the final branch and discard the shape.
      if (value instanceof StringLiteralExpression && value.getTextRange().getLength() < 1000) {
        PhpType type = PhpStringLiteralTypeParser.parse((StringLiteralExpression)value);
        res.add(new PhpShapeEntry(key, type, Collections.emptyList(), isObjectShape, false, isExplicitlyDeclared, isOptional));
      }
      else if (value instanceof ClassConstantReference && PhpLangUtil.equalsConstantNames(((ClassConstantReference)value).getName(), "class")) {
        ClassReference classReference = ObjectUtils.tryCast(((ClassConstantReference)value).getClassReference(), ClassReference.class);
        if (classReference != null) {
          res.add(new PhpShapeEntry(key, new PhpType().add(classReference), Collections.emptyList(), isObjectShape, false,
                                    isExplicitlyDeclared, isOptional));
        }
      }
      else if (value instanceof ArrayCreationExpression) {
        // If the nested literal fails, the recursive call returns nothing and this entry keeps an
        // empty child list; the outer shape is not discarded.
        List<PhpShapeEntry> shapes =
          PhpShapeEntriesIndex.createShapes((ArrayCreationExpression)value, isObjectShape, isExplicitlyDeclared).collect(Collectors.toList());
        // The nested entry itself is stored with the object flag false, while its children inherit
        // the caller's flag.
        res.add(new PhpShapeEntry(key, PhpType.ARRAY, shapes, false, false, isExplicitlyDeclared, isOptional));
      }
      else {
        // One unsupported value discards the whole array, including entries already collected for
        // earlier children.
        return Stream.empty();
      }

      i++;
    }
    return res.stream();
  }

  // A "?" right after the key marks the entry as optional
  private static boolean parseAttributeOptionalFlag(final PhpPsiElement psiElement) {
    if (psiElement instanceof ArrayHashElement) {
      final ArrayHashElement hashElement = (ArrayHashElement)psiElement;
      if (hashElement.getKey() != null) {
        // getNextSibling gives the element directly after the key, so any element between the key
        // and "?" makes the flag false.
        final PsiElement prevSibling = hashElement.getKey().getNextSibling();
        if (prevSibling != null && "?".equals(prevSibling.getText())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Falls back to a scalar key typed \int holding the position when the child has no key or its
   * key yields no argument. For example, the third plain element gets key "2".
   */
  public static @NotNull PhpExpectedFunctionArgument createShapeKeyFromArrayChild(final PhpPsiElement child, final int i) {
    if (child instanceof ArrayHashElement) {
      final PhpExpectedFunctionArgument key = PhpShapeEntriesIndex.createShapeKey((ArrayHashElement)child);
      if (key != null) return key;
    }
    return new PhpExpectedFunctionScalarArgument(String.valueOf(i), 0, 0, null, false, "\\int", true);
  }

  /**
   * Returns null for elements without a key; otherwise the key is converted with zero offsets by
   * getExpectedArgument.
   */
  public static @Nullable PhpExpectedFunctionArgument createShapeKey(final ArrayHashElement child) {
    PhpPsiElement key = child.getKey();
    return key != null ? PhpExpectedFunctionArgumentsIndex.getExpectedArgument(key, 0, 0, null, false) : null;
  }

  /**
   * Uses the element's key when present, otherwise the element itself, so a plain list element is
   * keyed by its own value.
   */
  public static PhpExpectedFunctionArgument createKeyForObjectShape(@NotNull PhpPsiElement child) {
    if (child instanceof ArrayHashElement) {
      PhpPsiElement keyValue = ((ArrayHashElement)child).getKey();
      if (keyValue != null) {
        child = keyValue;
      }
    }

    return PhpExpectedFunctionArgumentsIndex.getExpectedArgument(child, 0, 0, null, false, false, true);
  }

  /**
   * A literal is parsed with isExplicitlyDeclared true. A constant or class constant reference
   * becomes one placeholder entry with an EMPTY type, which isConstantToBeInlined later recognises
   * and inlineConstants expands. Anything else, null included, gives no entries.
   */
  private static Stream<PhpShapeEntry> createShapes(final PsiElement array, final boolean isObjectShape) {
    if (array instanceof ArrayCreationExpression) {
      return PhpShapeEntriesIndex.createShapes((ArrayCreationExpression)array, isObjectShape, true);
    }
    else if (array instanceof ConstantReference || array instanceof ClassConstantReference) {
      PhpExpectedFunctionArgument argument =
        PhpExpectedFunctionArgumentsIndex.getExpectedArgument(array, 0, 0, null, false);
      return Stream.of(new PhpShapeEntry(argument, PhpType.EMPTY, Collections.emptyList(), isObjectShape, false, true, false));
    }
    return Stream.empty();
  }

  /**
   * The prefix encodes the element kind, so a constant field, a field and a function with the same
   * FQN get distinct keys. Anything not matched here, functions and methods included, is signed as
   * a function.
   */
  private static String getSignature(PhpNamedElement element) {
    String fqn = element.getFQN();

    if (element instanceof Field) {
      if (((Field)element).isConstant()) return PhpTypeSignatureKey.CLASS_CONSTANT.sign(fqn);
      return PhpTypeSignatureKey.FIELD.sign(fqn);
    }
    else if (element instanceof Parameter) {
      // The parameter's name is appended to its FQN signature after a dot, so each parameter of
      // one function gets its own key.
      return PhpTypeSignatureKey.PARAMETER.sign(fqn) + "." + element.getName();
    }
    else if (element instanceof Constant) {
      return PhpTypeSignatureKey.CONSTANT.sign(fqn);
    }

    return PhpTypeSignatureKey.FUNCTION.sign(fqn);
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Keys are stored through a string enumerator, one entry per distinct signature.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpShapeEntry>> getValueExternalizer() {
    return MY_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Must change whenever the externalizer layout or the indexed content changes, so that stored
    // data is rebuilt rather than misread.
    return 11;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Reuses the PHP file filter of the constant-name index, so only files that filter accepts
    // reach the indexer.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer parses each file's PSI, so the index has to be rebuilt when file content
    // changes.
    return true;
  }
}
