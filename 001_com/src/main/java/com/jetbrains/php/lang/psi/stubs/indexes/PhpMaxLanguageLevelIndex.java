/*
 * Indexes, for each PHP file, the newest PHP language level introduced by any feature the file
 * uses, stored under the single key TRUE. The indexer runs a feature usage visitor over a
 * depth-limited walk of the PSI tree that skips doc comments and caps how many array literal
 * children it descends into. It collects the features into a set and then maps that set to one
 * level. getMaxUsedLanguageLevel combines the per-file values across the project scope by taking
 * the highest enum ordinal.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpLanguageFeatureUsageVisitor;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexes the maximum language level used in the project.
 */
public final class PhpMaxLanguageLevelIndex extends FileBasedIndexExtension<Boolean, PhpLanguageLevel> {
  @NonNls
  private static final ID<Boolean, PhpLanguageLevel> KEY = ID.create("php.max.language.level");

  @Override
  public @NotNull ID<Boolean, PhpLanguageLevel> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<Boolean, PhpLanguageLevel, FileContent> getIndexer() {
    DataIndexer<Boolean, PhpLanguageLevel, FileContent> indexer = inputData -> {
      final EnumSet<PhpLanguageFeature> usedFeatures = EnumSet.noneOf(PhpLanguageFeature.class);

      final PhpLanguageFeatureUsageVisitor visitor = new PhpLanguageFeatureUsageVisitor(false) {
        @Override
        public void visitPhpParameter(Parameter parameter) {
          // Type hints are converted to a fully qualified form before checkScalarTypeHint inspects
          // them; the default parameter handling still runs afterwards.
          PhpTypeDeclaration typeDeclaration = parameter.getTypeDeclaration();
          if (typeDeclaration != null) {
            String typeHint = PhpLangUtil.toFQN(typeDeclaration.getText());
            checkScalarTypeHint(parameter, typeHint);
          }
          super.visitPhpParameter(parameter);
        }

        @Override
        protected void checkFeature(@NotNull PhpLanguageFeature languageFeature,
                                    @NotNull String errorMessage,
                                    @NotNull PsiElement psiElement,
                                    @Nullable TextRange rangeInElement) {
          // Instead of reporting a problem, each detected feature is only recorded; the message,
          // element and range are ignored.
          usedFeatures.add(languageFeature);
        }
      };

      inputData.getPsiFile().accept(new PhpDepthLimitedRecursiveElementVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          if (element instanceof PhpDocComment) {
            return; // Skip any language features in documentation
          }

          element.accept(visitor);

          // Only the first MAX_ARRAY_VALUES children of an array literal are descended into, which
          // bounds the work on large literals; later entries are not examined.
          if (element instanceof ArrayCreationExpression array) {
            ArrayCreationExpressionImpl.children(array)
              .limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES)
              .forEach(child -> super.visitElement(child));
          } else {
            super.visitElement(element);
          }
        }
      });

      final PhpLanguageLevel maxUsedLevel = findMaxLanguageLevelWithFeature(usedFeatures);
      // A file that uses no level-specific feature contributes no entry at all rather than an
      // entry with a null value.
      if (maxUsedLevel == null) {
        return Collections.emptyMap();
      }

      final Map<Boolean, PhpLanguageLevel> map = new HashMap<>();
      map.put(Boolean.TRUE, maxUsedLevel);
      return map;
    };
    return indexer;
  }

  @Nullable
  private static PhpLanguageLevel findMaxLanguageLevelWithFeature(EnumSet<PhpLanguageFeature> features) {
    PhpLanguageLevel[] values = PhpLanguageLevel.values();
    for (int i = values.length - 1; i > 0; i--) {
      int index = i;
      if (ContainerUtil.exists(features, languageFeature -> values[index].hasFeature(languageFeature) && !values[index - 1].hasFeature(languageFeature))) {
        return values[i];
      }
    }
    return null;
  }

  @Override
  public @NotNull KeyDescriptor<Boolean> getKeyDescriptor() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpLanguageLevel> getValueExternalizer() {
    return new DataExternalizer<>() {
      @Override
      public void save(@NotNull DataOutput out, PhpLanguageLevel value) throws IOException {
        // The level is stored as its version string rather than its ordinal, so stored entries do
        // not depend on the position of the enum constants.
        out.writeUTF(value.getVersionString());
      }

      @Override
      public PhpLanguageLevel read(@NotNull DataInput in) throws IOException {
        String versionString = in.readUTF();
        // The level is found by matching its version string; a string that matches no current
        // level reads back as null.
        return ContainerUtil.find(PhpLanguageLevel.values(), level -> level.getVersionString().equals(versionString));
      }
    };
  }

  @Override
  public int getVersion() {
    // Changing this number makes the platform discard and rebuild the stored data for this index.
    return 5;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Nullable
  public static PhpLanguageLevel getMaxUsedLanguageLevel(Project project) {
    // Picks the level with the highest ordinal among all files in the project scope, relying on
    // the same oldest-to-newest enum order as findMaxLanguageLevelWithFeature; returns null when
    // no file recorded a level.
    return FileBasedIndex.getInstance().getValues(KEY, Boolean.TRUE, GlobalSearchScope.projectScope(project)).stream()
      .max(Comparator.comparingLong(Enum::ordinal))
      .orElse(null);
  }
}
