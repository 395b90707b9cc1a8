package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.text.LineReader;
import com.jetbrains.php.completion.insert.PhpCastTypeInsertHandler;
import com.jetbrains.php.completion.insert.PhpTypeReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {
  public static final String PHP_OPENING_TAG_LOOKUP_STRING = "php";
  private static final PatternCondition<PsiElement> CONSTRUCTOR_PATTERN = new PatternCondition<>("constructor") {
    @Override
    public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
      // Accepts only methods whose type is constructor, passing false to getMethodType.
      return element instanceof Method && ((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    }
  };
  private static final PatternCondition<VirtualFile> META_FILE_PATTERN = new PatternCondition<>("isPhpstormMetaFile") {
    @Override
    public boolean accepts(@NotNull VirtualFile file, ProcessingContext context) {
      return PhpParameterBasedTypeProvider.isMeta(file);
    }
  };
  private static final PhpClassRefCompletionProvider PHP_CLASS_REF_COMPLETION_PROVIDER = new PhpClassRefCompletionProvider();
  private static final PhpFuncRefCompletionProvider PHP_FUNC_REF_COMPLETION_PROVIDER = new PhpFuncRefCompletionProvider();
  @NonNls
  public static final SortedSet<String> PHP_PREDEFINED_FUNCTIONS = new TreeSet<>();
  private static final Condition<PsiElement> CHILD_OF_FOREACH = element -> _lambda$static$0(element);
  /**
   * Orders built-in constants ahead of other strings, because false sorts before true.
   */
  private static final Comparator<String> POSSIBLE_KEYWORD_COMPARATOR =
    Comparator.comparing((String e) -> !PhpLangUtil.isBuiltInConstant(e));
  public static final PatternCondition<FunctionReference> GETENV_FUNCTION_REFERENCE = new PatternCondition<>("withGetEnvFunction") {
    @Override
    public boolean accepts(@NotNull FunctionReference functionReference, ProcessingContext context) {
      // The function name is matched through the class-name comparison, so "GETENV" and "getenv"
      // both match.
      return PhpLangUtil.equalsClassNames("getenv", functionReference.getName());
    }
  };
  /**
   * Matches a token inside a string literal that is a direct argument of a getenv call: the
   * literal, then the parameter list, then the call.
   */
  private static final PsiElementPattern.Capture<PsiElement> INSIDE_GETENV_ARGUMENT =
    PlatformPatterns.psiElement()
      .withParent(StringLiteralExpression.class)
      .withSuperParent(2, ParameterList.class)
      .withSuperParent(3, PlatformPatterns.psiElement(FunctionReference.class).with(GETENV_FUNCTION_REFERENCE));

  private static final PatternCondition<PsiElement> VERSION_COMPARE_ARGUMENT = new PatternCondition<>("phpVersionCompareArgument") {
    @Override
    public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
      return isVersionCompareVersionArgument(element);
    }
  };

  static {
    readFileToSet("functions.txt", PHP_PREDEFINED_FUNCTIONS);
  }

  /**
   * Fills the set with one entry per line of a resource next to this class, decoded as UTF-8; a
   * missing resource leaves the set unchanged.
   */
  private static void readFileToSet(@NotNull final String filename, @NotNull final Set<String> set) {
    InputStream predefined = null;
    try {
      predefined = PhpCompletionContributor.class.getResourceAsStream(filename);
      if (predefined != null) {
        final LineReader
          lineReader = new LineReader(predefined);
        final List<byte[]> list = lineReader.readLines();
        for (byte[] bytes : list) {
          set.add(new String(bytes, StandardCharsets.UTF_8));
        }
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      // Close errors are swallowed so they cannot replace an exception already thrown from the try
      // block.
      if (predefined != null) {
        try {
          predefined.close();
        }
        catch (IOException ignored) {}
      }
    }
  }

  /**
   * Includes the long alias spellings (integer, boolean, double, real) next to the short ones, so
   * both forms are completed.
   */
  private static final String[] castTypesStrings = {
    "int", "integer", "bool", "boolean", "float", "double", "real", "string", "array", "object", "unset",
    "binary"
  };

  private static final String[] typeDeclarationsStrings = {
    "self", "parent", "array", "callable", "bool", "float", "int", "string", "void", "object", "false", "null", "mixed", "static", "never", "true"
  };

  /**
   * Unlike the declaration list this contains "resource" and "$this", which are valid only in doc
   * comments.
   */
  private static final String[] phpDocTypesStrings = {
    "int", "integer", "bool", "boolean", "float", "double", "string", "array", "object", "callable", "true", "false", "null", "mixed", "resource", "void",
    "self", "static", "parent", "$this"
  };

  /**
   * The presentable text shows the cast in parentheses, e.g. "(int)", while the lookup string
   * stays "int" for prefix matching.
   */
  private static void addCastTypes(@NotNull CompletionResultSet result) {
    PhpCastTypeInsertHandler insertHandler = PhpCastTypeInsertHandler.getInstance();
    for (String type : castTypesStrings) {
      result.addElement(LookupElementBuilder.create(type).withPresentableText("(" + type + ")").withInsertHandler(insertHandler));
    }
  }

  private static void addTypeDeclarations(@NotNull Project project,
                                          @NotNull CompletionResultSet result,
                                          @NotNull PhpTypeDeclaration position,
                                          @Nullable PhpClass currentClass,
                                          boolean superClassExists) {
    // In a type code fragment every entry is added without an insert handler; elsewhere the
    // entries carry PhpTypeReferenceInsertHandler.
    boolean isTypeCodeFragment = position.getContainingFile() instanceof PhpTypeCodeFragment;
    // Looks for a Field among the direct children of the declaration's parent; "static" is offered
    // in bold only when that field exists and is not static itself.
    Field field = PhpPsiUtil.getChildByCondition(position.getParent(), Field.class::isInstance);
    if (field != null && !field.getModifier().isStatic()) {
      result.addElement(LookupElementBuilder.create("static").withBoldness(true).withInsertHandler(PhpTypeReferenceInsertHandler.getInstance()));
    }

    for (String declaration : typeDeclarationsStrings) {
      // Inside a type code fragment "self" and "parent" are always offered, since no enclosing
      // class or superclass is checked there.
      if (isTypeCodeFragment && (PhpLangUtil.isReturnTypeHint(declaration, project) ||
                                 PhpUndefinedClassInspection.canBeUsedInTypeDeclaration(position, declaration) ||
                                 "self".equalsIgnoreCase(declaration) ||
                                 "parent".equalsIgnoreCase(declaration))) {
        result.addElement(LookupElementBuilder.create(declaration).withBoldness(true));
      }
      else if (PhpUndefinedClassInspection.isSuitableTypeDeclarationForPosition(project, position, declaration) ||
               PhpUndefinedClassInspection.canBeUsedInTypeDeclaration(position, declaration) ||
               ("self".equalsIgnoreCase(declaration) && currentClass != null) ||
               ("parent".equalsIgnoreCase(declaration) && superClassExists)) {
        result.addElement(LookupElementBuilder.create(declaration).withBoldness(true).withInsertHandler(PhpTypeReferenceInsertHandler.getInstance()));
      }
    }
  }

  public static void addPhpDocTypes(@NotNull CompletionResultSet result) {
    for (String type : phpDocTypesStrings) {
      result.addElement(LookupElementBuilder.create(type).withBoldness(true));
    }
  }

  /**
   * Tags offered on functions; the class, variable and trait lists below are chosen per context,
   * and everywheretags apply to all of them.
   */
  private static final String[] functags = {"@deprecated", "@inheritDoc", "@param", "@return", "@throws", "@codeCoverageIgnore", "@final"};
  private static final String[] classtags = {
    "@deprecated", "@inheritDoc", "@method", "@property", "@property-read", "@property-write", "@mixin", "@codeCoverageIgnore", "@final"
  };
  private static final String[] vartags = {"@deprecated", "@global", "@psalm-trace", "@var"};
  private static final String[] everywheretags =
    {"@api", "@internal", "@author", "@copyright", "@example", "@license", "@package", "@see", "@link", "@uses", "@since", "@version", "@todo"};
  private static final @NlsSafe String[] phpunittags =
    {"@after", "@afterClass", "@backupGlobals", "@backupStaticAttributes", "@before", "@beforeClass", "@codeCoverageIgnore",
      "@covers", "@coversDefaultClass", "@coversNothing", "@dataProvider", "@depends", "@expectedException", "@expectedExceptionCode",
      "@expectedExceptionMessage", "@expectedExceptionMessageRegExp", "@group", "@large", "@medium", "@outputBuffering",
      "@preserveGlobalState", "@requires", "@runTestsInSeparateProcesses", "@runInSeparateProcess", "@small", "@test", "@testdox",
      "@ticket", "@uses"};

  private static final String[] traitSpecificDocTags = new String[]{"@require-extends", "@require-implements"};

  private static final Collection<String> possibleInlineDocTags = CollectionFactory.createCaseInsensitiveStringSet(Arrays.asList("@example", "@internal", "@inheritdoc", "@link", "@see"));
}
