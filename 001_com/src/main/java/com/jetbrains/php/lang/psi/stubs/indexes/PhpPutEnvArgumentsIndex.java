/*
 * Builds a file-based index from PHP putenv calls, keyed by the variable name being set and
 * holding the assigned value together with the text offsets of the calls. The indexer walks each
 * PHP file's control flow. For every call named putenv, getArgumentText reduces the first argument
 * to static text, and getArgumentNameAndValue splits that text into a name and a value. Each entry
 * is a PhpEnvArgument, which its EXTERNALIZER writes to and reads from disk.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpPutEnvArgumentsIndex extends FileBasedIndexExtension<String, PhpPutEnvArgumentsIndex.PhpEnvArgument> {
  public static final ID<String, PhpEnvArgument> KEY = ID.create("php.putenv.arguments");

  @Override
  public @NotNull ID<String, PhpEnvArgument> getName() {
    return KEY;
  }

  /**
   * Splits at the first '=' only: 'APP_ENV=prod' gives (APP_ENV, prod), 'A=b=c' gives (A, b=c),
   * and 'FOO' gives (FOO, empty value). A missing or non-string argument yields empty text, so the
   * name is empty and the indexer skips the call.
   */
  private static @NotNull Pair<String, String> getArgumentNameAndValue(@NotNull FunctionReference reference) {
    PsiElement parameter = reference.getParameter(0);
    String argumentText = getArgumentText(parameter);
    int indexOfEquals = argumentText.indexOf("=");
    final String argumentName;
    final String argumentValue;

    argumentName = indexOfEquals >= 0 ? argumentText.substring(0, indexOfEquals) : argumentText;
    argumentValue = indexOfEquals >= 0 ? argumentText.substring(indexOfEquals + 1) : "";

    // This matches only when one variable's text is the whole name part, as in "$name=1"; a name
    // like "PRE_$x" is kept as written.
    Variable variable = PsiTreeUtil.findChildOfType(parameter, Variable.class);
    if (variable != null && variable.getText().equals(argumentName)) {
      // The name is an interpolated variable, so it is not known statically
      return Pair.create("", argumentValue);
    }

    return Pair.create(argumentName, argumentValue);
  }

  @Override
  public @NotNull DataIndexer<String, PhpEnvArgument, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, PhpEnvArgument> map(@NotNull FileContent inputData) {
        final Map<String, PhpEnvArgument> map = new HashMap<>();
        final PsiFile file = inputData.getPsiFile();
        // The plain text check avoids the control-flow walk for files that cannot contain the
        // call, and non-PHP files get an empty map.
        if (!(file instanceof PhpFile) || !file.getText().contains("putenv")) {
          return map;
        }
        PhpControlFlowUtil.processFile((PhpFile)file, new PhpControlFlowUtil.PhpRecursiveInstructionProcessor() {
          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            FunctionReference reference = instruction.getFunctionReference();
            // Names are compared ignoring case, as PHP function names are case-insensitive.
            if (StringUtil.equalsIgnoreCase(reference.getName(), "putenv")) {

              Pair<String, String> nameAndValue = getArgumentNameAndValue(reference);
              String argumentName = nameAndValue.getFirst();

              if (StringUtil.isNotEmpty(argumentName)) {
                // Every call for a name adds its offset to the same list, but the stored value
                // comes only from the first call met for that name; values from later calls are
                // dropped.
                map.computeIfAbsent(
                    argumentName,
                    key -> new PhpEnvArgument(new IntArrayList(), nameAndValue.getSecond()))
                  .getPutValueOffsets()
                  .add(reference.getTextOffset());
              }
            }
            // Returning true keeps the walk going so later putenv calls in the file are also seen.
            return true;
          }
        });
        return map;
      }
    };
  }

  /**
   * Reduces an argument to the text it spells statically. Single-quoted literals have backslash
   * escapes undone, double-quoted contents are kept as written, and concatenations join their
   * parts recursively, so 'A' . "=1" gives A=1. Any other expression, including null, contributes
   * empty text.
   */
  private static @NotNull String getArgumentText(PsiElement parameter) {
    if (parameter instanceof StringLiteralExpression literal) {
      String contents = literal.getContents();
      return literal.isSingleQuote() ? StringUtil.unescapeBackSlashes(contents) : contents;
    }
    else if (parameter instanceof BinaryExpression binary &&
             PhpConcatenationStringRepresentationConverter.isConcatenation(parameter)) {
      List<PhpStringPartDescriptor> parts = PhpConcatenationStringRepresentationConverter.INSTANCE.getStringParts(binary);
      return parts.stream().map(descriptor -> getArgumentText(descriptor.getElement())).collect(Collectors.joining());
    }
    return "";
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpEnvArgument> getValueExternalizer() {
    return PhpEnvArgument.EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // The platform rebuilds the index when this number changes, so raise it whenever the keys, the
    // values or their stored form change.
    return 4;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer reads each file's PSI, so entries depend on the file's content.
    return true;
  }

  /**
   * One index value holds the offsets of the putenv calls that set a name plus the value text from
   * the first of them. The offset list is stored as passed, and the indexer appends to it after
   * construction.
   */
  public static class PhpEnvArgument {
    /**
     * The value is written before the offsets, and read must consume them in the same order;
     * writeUTF throws if the encoded value exceeds 65535 bytes.
     */
    private static final DataExternalizer<PhpEnvArgument> EXTERNALIZER =new DataExternalizer<>() {
      @Override
      public void save(@NotNull DataOutput out, PhpEnvArgument value) throws IOException {
        out.writeUTF(value.getValue());
        PhpInvokeCallsOffsetsIndex.IntArrayExternalizer.INSTANCE.save(out, value.getPutValueOffsets());
      }

      @Override
      public PhpEnvArgument read(@NotNull DataInput in) throws IOException {
        String value = in.readUTF();
        IntList intArrayList = PhpInvokeCallsOffsetsIndex.IntArrayExternalizer.INSTANCE.read(in);
        return new PhpEnvArgument(intArrayList, value);
      }
    };

    private final @NotNull IntList myPutValueOffsets;
    private final @NotNull String myValue;

    public PhpEnvArgument(@NotNull IntList putValueOffsets, @NotNull String value) {
      myPutValueOffsets = putValueOffsets;
      this.myValue = value;
    }

    public @NotNull IntList getPutValueOffsets() {
      return myPutValueOffsets;
    }

    public @NotNull String getValue() {
      return myValue;
    }

    /**
     * Two entries are equal only when both the offset lists and the value text match, and hashCode
     * uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpEnvArgument argument = (PhpEnvArgument) o;
      return myPutValueOffsets.equals(argument.myPutValueOffsets) &&
             myValue.equals(argument.myValue);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myPutValueOffsets, myValue);
    }
  }
}
