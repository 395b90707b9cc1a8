/*
 * Flags PHP references (class references, doc types, function calls, callables and constants)
 * whose every resolve target lies in a runtime extension stub that the governing composer.json
 * does not declare, and offers quick fixes that edit that JSON. buildVisitor reads the config's
 * require, require-dev and suggest sections once per pass and builds a map from "ext-…" package
 * keys to stub library roots. Each visited reference is then resolved and checked against both.
 * References already proven defined by the data-flow checks of the undefined-class, -function and
 * -constant inspections are skipped. References guarded by extension_loaded are skipped too.
 */
package com.jetbrains.php.lang.inspections.stubs;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.PhpExtensionsManager;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpSimpleFunctionDefinedDFAnalyzer;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedConstantInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedFunctionInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.pane;
import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.PhpBundle.message;

public final class PhpComposerExtensionStubsInspection extends PhpInspection {
    /**
     * When true, only CORE extensions are exempt, so bundled extensions must also be declared;
     * when false, bundled ones are exempt as well.
     */
    public boolean REQUIRE_BUNDLED_EXTENSIONS = true;

    @Override
    public @NotNull OptPane getOptionsPane() {
        return pane(OptPane.checkbox("REQUIRE_BUNDLED_EXTENSIONS", message("inspection.missing.ext.require.bundled")));
    }

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The categories whose stub roots are left out of extensionMap; references into them can
        // never be reported.
        Set<PhpExtensionsManager.ExtensionCategory> excludedCategories = REQUIRE_BUNDLED_EXTENSIONS ? ContainerUtil.newHashSet(PhpExtensionsManager.ExtensionCategory.CORE) :
                                                                         ContainerUtil.newHashSet(PhpExtensionsManager.ExtensionCategory.CORE,
                                                                                                  PhpExtensionsManager.ExtensionCategory.BUNDLED);
        ComposerDataService dataService = ComposerDataService.getInstance(holder.getProject());
        // Without Composer data for the project, no checks run for this file.
        if (dataService == null) return PsiElementVisitor.EMPTY_VISITOR;

        // The config is looked up for the inspected file, so a file governed by a nested
        // composer.json is checked against that config.
        VirtualFile config = ComposerConfigManager.getInstance(holder.getProject()).getConfig(holder.getFile());
        if (config == null) return PsiElementVisitor.EMPTY_VISITOR;
        // An unsaved config document is saved later through invokeLater, not during this visitor
        // build.
        saveLaterIfNeeded(config);
        // Null when the file's own config yields no extension set for some section; in that case
        // nothing is reported.
        EnumMap<DependencyContext, Set<String>> extensions = getExtensions(holder.getProject(), config);
        if (extensions == null) {
            return PsiElementVisitor.EMPTY_VISITOR;
        }
        final Map<String, PhpExtensionsManager.ExtensionCategory> extensionToCategory = PhpProjectConfigurableForm.getExtensionToCategory();
        // Keys follow Composer's platform package form: the library name lowercased with spaces
        // turned into dashes, so a root named "Zend OPcache" becomes "ext-zend-opcache". A name
        // missing from the category map gives null, which is not in the excluded set, so that root
        // is kept.
        @SuppressWarnings("SpellCheckingInspection")
        final Map<String, VirtualFile> extensionMap = PhpRuntimeLibraryRootsProvider.getLibraryRoots(holder.getProject())
                .stream()
                .filter(ext -> !excludedCategories.contains(extensionToCategory.get(ext.getName())))
                .collect(Collectors.toMap(ext -> "ext-" + StringUtil.toLowerCase(ext.getName()).replace(' ', '-'), Function.identity()));
        // All five visited element kinds funnel into inspect; the set of extensions and the stub
        // map are captured once and shared by every call.
        return new PhpElementVisitor() {
            @Override
            public void visitPhpClassReference(ClassReference classReference) {
                inspect(classReference);
            }

            @Override
            public void visitPhpDocType(PhpDocType phpDocType) {
                inspect(phpDocType);
            }

            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
                inspect(reference);
            }

            @Override
            public void visitPhpCallableFunction(PhpCallableFunction reference) {
                inspect(reference);
            }

            @Override
            public void visitPhpConstantReference(ConstantReference reference) {
                inspect(reference);
            }

            private void inspect(@NotNull PhpReference reference) {
                // A reference whose definition data flow already proves present is not reported.
                if (isDfaReachable(reference)) return;
                // Collects, per undeclared extension key, one stub file for each resolve target.
                MultiMap<String, VirtualFile> missedExtensions = MultiMap.create();
                // References in test sources count as dev code, so require-dev entries satisfy
                // them and the fixes target require-dev.
                boolean dev = ProjectRootManager.getInstance(reference.getProject()).getFileIndex().isInTestSourceContent(reference.getContainingFile().getVirtualFile());
                // A single target that is unresolved, or that lies outside every undeclared
                // extension's stub root, ends the check, so a report needs all targets to come
                // from undeclared stubs.
                for (ResolveResult result : reference.multiResolve(false)) {
                    PsiElement element = result.getElement();
                    if (element == null) return;
                    VirtualFile file = element.getContainingFile().getVirtualFile();
                    // ContainerUtil.find returns the first key that matches, so each target is
                    // attributed to one extension only.
                    String missedExtension = ContainerUtil.find(extensionMap.keySet(),
                                                                knownExt -> missedExtension(knownExt, file, dev ? DependencyContext.DEV : DependencyContext.ALL));
                    if (missedExtension == null) return;
                    missedExtensions.putValue(missedExtension, file);
                }
                // Empty only when multiResolve returned no results.
                if (missedExtensions.size() == 0) return;
                assert missedExtensions.size() == 1;
                String missedExtension = ContainerUtil.getFirstItem(missedExtensions.keySet());
                // The value count equals the number of resolve targets, so a function with two
                // stub declarations gives two values and is skipped; only single-target references
                // are reported.
                if (missedExtensions.get(missedExtension).size() != 1) return;
                // Skips references guarded by an extension_loaded check for this extension.
                if (isExtensionDfaReachable(missedExtension, reference)) return;
                VirtualFile missedExtensionFile = ContainerUtil.getFirstItem(missedExtensions.get(missedExtension));
                // This branch fires only for non-test code: in test code the DEV check already
                // passed in the loop. Here the extension is missing from require but listed in
                // require-dev.
                if (!missedExtension(missedExtension, missedExtensionFile, DependencyContext.DEV)) {
                    String message = message("inspection.ext.is.specified.in.require.dev.but.used.outside.tests", missedExtension);
                    LocalQuickFix moveToRequireFix = MoveFromDevToRequireQuickFix.getInstance(missedExtension, DependencyContext.DEV, DependencyContext.ALL);
                    holder.registerProblem(reference, message, ProblemHighlightType.WEAK_WARNING, reference.getRangeInElement(), moveToRequireFix);
                } else if (!missedExtension(missedExtension, missedExtensionFile, DependencyContext.SUGGEST)) {
                    String message = message("inspection.ext.is.specified.in.suggest", missedExtension);
                    LocalQuickFix moveToRequireFix = MoveFromDevToRequireQuickFix.getInstance(missedExtension, DependencyContext.SUGGEST, DependencyContext.ALL);
                    LocalQuickFix moveToDevFix = MoveFromDevToRequireQuickFix.getInstance(missedExtension, DependencyContext.SUGGEST, DependencyContext.DEV);
                    LocalQuickFix[] fixes = dev ? new LocalQuickFix[]{moveToRequireFix, moveToDevFix} : new LocalQuickFix[]{moveToRequireFix};
                    holder.registerProblem(reference, message, ProblemHighlightType.WEAK_WARNING, reference.getRangeInElement(), fixes);
                }
                else {
                    String message = message("inspection.missing.ext.composer.json", missedExtension);
                    holder.registerProblem(reference, reference.getRangeInElement(), message, AddToComposerJsonQuickFix.getInstance(missedExtension, isOnTheFly, dev));
                }
            }

            // True when ext is absent from require and from the given section and the file sits
            // under that extension's stub root. ext-json is never reported at PHP 8.0 or later,
            // where the json extension is always present.
            private boolean missedExtension(String ext, VirtualFile file, DependencyContext require) {
                if ("ext-json".equals(ext) && PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) return false;
                return !extensions.get(DependencyContext.ALL).contains(ext) &&
                       !extensions.get(require).contains(ext) &&
                       VfsUtilCore.isAncestor(extensionMap.get(ext), file, false);
            }
        };
    }

    /**
     * Maps each dependency context to its composer.json section key; ALL stands for the plain
     * "require" section.
     */
    public enum DependencyContext {
        ALL {
            @Override
            public @NotNull String getSectionName() {
                return "require";
            }
        },
        DEV{
            @Override
            public @NotNull String getSectionName() {
                return "require-dev";
            }
        },
        SUGGEST {
            @Override
            public @NotNull String getSectionName() {
                return "suggest";
            }
        };

        public abstract @NotNull String getSectionName();
    }

    /**
     * For each context, unites the main config's entries with the given config's entries. The main
     * config is read only when it differs from the given one, and a null result from it is
     * ignored. A null result from the given config makes the whole method return null.
     */
    private static @Nullable EnumMap<DependencyContext, Set<String>> getExtensions(@NotNull Project project, @NotNull VirtualFile config) {
        EnumMap<DependencyContext, Set<String>> res = new EnumMap<>(DependencyContext.class);
        VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
        for (DependencyContext context : DependencyContext.values()) {
            Set<String> extensions = new HashSet<>();
            if (mainConfig != null && !mainConfig.equals(config)) {
                Set<String> extensionsFromMain = ComposerConfigUtils.getExtensions(mainConfig, context);
                if (extensionsFromMain != null) extensions.addAll(extensionsFromMain);
            }
            Set<String> currentConfigExtensions = ComposerConfigUtils.getExtensions(config, context);
            if (currentConfigExtensions == null) return null;
            extensions.addAll(currentConfigExtensions);
            res.put(context, extensions);
        }
        return res;
    }

    /**
     * Strips the "ext-" prefix, so "ext-mbstring" becomes "mbstring". It then runs reaching
     * definitions for extension_loaded calls on that name from the nearest instruction. True only
     * if some path defines it and no path leaves it undefined; with no instruction both flags stay
     * false and the result is false.
     */
    private static boolean isExtensionDfaReachable(String extensionName, PhpReference reference) {
        PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(reference);
        Ref<Boolean> canBeDefined = Ref.create(false);
        Ref<Boolean> canBeUndefined = Ref.create(false);
        if (instruction != null) {
            PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, StringUtil.trimStart(extensionName, "ext-"), new PhpSimpleFunctionDefinedDFAnalyzer("extension_loaded"));
        }
        return canBeDefined.get() && !canBeUndefined.get();
    }

    /**
     * Delegates to the matching undefined-element inspection; kinds matching none of the checks
     * fall through to false and are always inspected.
     */
    private static boolean isDfaReachable(PsiElement reference) {
        if (reference instanceof ClassReference) {
            Ref<Boolean> canBeDefined = Ref.create(false);
            Ref<Boolean> canBeUndefined = Ref.create(false);
            PhpUndefinedClassInspection.processDfaReachability((ClassReference)reference, canBeDefined, canBeUndefined);
            return canBeDefined.get() && !canBeUndefined.get();
        }
        if (reference instanceof FunctionReference || reference instanceof PhpCallableFunction) {
            // Comparing with Boolean.TRUE treats a null or false result as not reachable.
            return PhpUndefinedFunctionInspection.isDfaReachable((PhpReference)reference) == Boolean.TRUE;
        }
        if (reference instanceof ConstantReference) {
            return PhpUndefinedConstantInspection.isDfaReachable((ConstantReference)reference) == Boolean.TRUE;
        }
        return false;
    }

    private static void saveLaterIfNeeded(@NotNull VirtualFile config) {
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        Document document = documentManager.getDocument(config);
        if (document != null && documentManager.isDocumentUnsaved(document)) {
            ApplicationManager.getApplication().invokeLater(() -> documentManager.saveDocument(document));
        }
    }

    /**
     * Adds the extension with value "*" to require or require-dev of the composer.json that
     * governs the element.
     */
    private final static class AddToComposerJsonQuickFix extends PsiUpdateModCommandQuickFix {
        /**
         * Instances are shared per extension, on-the-fly flag and dev flag; a concurrent set lets
         * getInstance run from several threads.
         */
        private static final Set<AddToComposerJsonQuickFix> fixCache = ConcurrentCollectionFactory.createConcurrentSet();
        private final @NotNull String myExtension;
        private final boolean myOnTheFly;
        private final boolean myDev;

        private AddToComposerJsonQuickFix(@NotNull String extension, boolean onTheFly, boolean dev) {
            myExtension = extension;
            myOnTheFly = onTheFly;
            myDev = dev;
        }

        @Override
        @Nls(capitalization = Nls.Capitalization.Sentence)
        public @NotNull String getFamilyName() {
            return message("add.to.composer.json.quick.fix", myExtension);
        }

        @Override
        protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
            VirtualFile file = getComposerJsonFile(element);
            if (file == null) return;
            // Test code writes into require-dev, other code into require; the section is created
            // when absent.
            JsonObject requireSectionValue = findRequireSectionValue(project, updater, PsiManager.getInstance(project).findFile(file), myDev ? DependencyContext.DEV : DependencyContext.ALL);
            if (requireSectionValue == null) return;

            //noinspection DataFlowIssue
            requireSectionValue = updater.getWritable(requireSectionValue);
            // An existing property is returned unchanged, so applying twice only moves the caret
            // to the entry.
            JsonProperty property = findOrCreateProperty(project, requireSectionValue, myExtension, "\"*\"");
            updater.moveCaretTo(property);
        }

        /**
         * refreshAndFindFileByPath lets a config present on disk but not yet known to the VFS
         * still be found.
         */
        static @Nullable VirtualFile getComposerJsonFile(@NotNull PsiElement context) {
            String path = ComposerConfigManager.getInstance(context.getProject()).getConfigPath(context);
            return path != null ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path) : null;
        }

        /**
         * Cancels the fix with a message naming the configured path when no PSI file exists.
         * Returns null when the file is not JSON or its top level is not an object.
         */
        private static @Nullable JsonObject findRequireSectionValue(@NotNull Project project, @NotNull ModPsiUpdater updater, PsiFile psiFile, DependencyContext context) {
            String path = ComposerDataService.getInstance(project).getConfigPath();
            if (psiFile == null) {
                updater.cancel(message("action.detect.composer.json.not.found", path));
                return null;
            }
            JsonFile jsonFile = updater.getWritable(tryCast(psiFile, JsonFile.class));
            if (jsonFile == null) return null;
            JsonValue value = jsonFile.getTopLevelValue();
            // An empty file first gets "{}" as its top-level value so a section can be added.
            if (value == null) {
                jsonFile.add(new JsonElementGenerator(project).createValue("{}"));
            }
            JsonObject topObject = tryCast(jsonFile.getTopLevelValue(), JsonObject.class);
            if (topObject == null) return null;
            // A missing section is created with "{}" as its value, then its value is cast to an
            // object.
            JsonProperty requireSection = findOrCreateProperty(project, topObject, context.getSectionName(), "{}");
            return (JsonObject)requireSection.getValue();
        }

        /**
         * Returns the existing property of that name; otherwise the new property is appended after
         * the last one, with a comma.
         */
        private static JsonProperty findOrCreateProperty(@NotNull Project project,
                                                         @NotNull JsonObject parent,
                                                         @NotNull String propertyName,
                                                         @NotNull String propertyValue) {
            JsonProperty property = parent.findProperty(propertyName);
            if (property != null) return property;
            JsonElementGenerator generator = new JsonElementGenerator(project);
            property = generator.createProperty(propertyName, propertyValue);
            List<JsonProperty> list = parent.getPropertyList();
            // addAfter needs an anchor, so an empty object is replaced with a new object holding
            // just the property. For example {} plus "require" with "{}" gives {"require": {}};
            // the property is then looked up in that new object.
            if (list.isEmpty()) { // this case is for creating composer.json from scratch
                //noinspection ConstantConditions
                parent = (JsonObject)parent.replace(generator.createObject(property.getText()));
                return parent.findProperty(propertyName);
            }
            // The comma goes in first, then the property after it, keeping the object valid JSON.
            PsiElement comma = parent.addAfter(generator.createComma(), ContainerUtil.getLastItem(list));
            return (JsonProperty)parent.addAfter(property, comma);
        }

        /**
         * Reuses any cached fix with the same extension and both flags; otherwise creates one and
         * caches it.
         */
        public static LocalQuickFix getInstance(@NotNull String extension, boolean onTheFly, boolean dev) {
            AddToComposerJsonQuickFix fix =
                    ContainerUtil.find(fixCache, existing -> existing.myExtension.equals(extension) && existing.myDev == dev && existing.myOnTheFly == onTheFly);
            if (fix == null) {
                fix = new AddToComposerJsonQuickFix(extension, onTheFly, dev);
                fixCache.add(fix);
            }
            return fix;
        }
    }

    /**
     * Moves an extension entry from one section to another. It is used for require-dev to require,
     * suggest to require and suggest to require-dev.
     */
    private static final class MoveFromDevToRequireQuickFix extends PsiUpdateModCommandQuickFix {
        private final String myExtension;
        private final DependencyContext myFrom;
        private final DependencyContext myTo;

        private MoveFromDevToRequireQuickFix(String extension, DependencyContext from, DependencyContext to) {
            myExtension = extension;
            myFrom = from;
            myTo = to;
        }

        @Override
        public @NotNull String getFamilyName() {
            return message("intention.family.name.move.from.to.composer.json.section", myExtension, myFrom.getSectionName(), myTo.getSectionName());
        }

        @Override
        protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
            VirtualFile file = AddToComposerJsonQuickFix.getComposerJsonFile(element);
            if (file == null) return;
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            JsonProperty extensionFrom = findExtensionToMoveFrom(project, updater, psiFile);
            if (extensionFrom == null) return;
            extensionFrom = updater.getWritable(extensionFrom);
            // Held before removal so the original version text, such as "1.5.0", can be copied to
            // the target.
            JsonValue extensionInDevValue = extensionFrom.getValue();
            if (extensionInDevValue == null) return;
            // the logic below needs to make the following transformation
            //"require": {
            //"php" : "8.2",
            //}
            //
            //"require-dev": {
            //"php-ds" : "1.5.0",
            //}
            //=>
            //"require": {
            //"php" : "8.2",
            //"php-ds" : "1.5.0",
            //}
            //
            //"require-dev": {
            //}
            PhpCodeEditUtil.removeStatementWithDelivery(extensionFrom, TokenSet.create(PsiUtilCore.getElementType(new JsonElementGenerator(project).createComma())), false);
            JsonProperty property = moveExtensionTo(project, updater, psiFile, extensionFrom, extensionInDevValue);
            if (property != null) updater.moveCaretTo(property);
        }

        private @Nullable JsonProperty moveExtensionTo(@NotNull Project project,
                                                       @NotNull ModPsiUpdater updater, @Nullable PsiFile file,
                                                       JsonProperty extensionInDev, JsonValue extensionInDevValue) {
            if (file == null) return null;
            JsonObject requireSection = AddToComposerJsonQuickFix.findRequireSectionValue(project, updater, file, myTo);
            // The value is copied as text, quotes included, under the same property name.
            return requireSection != null ? AddToComposerJsonQuickFix.findOrCreateProperty(project,
                                                                                           requireSection, extensionInDev.getName(), extensionInDevValue.getText()) : null;
        }

        /**
         * Looking up the source section also creates it as an empty object when absent, in which
         * case no property is found and null is returned.
         */
        private @Nullable JsonProperty findExtensionToMoveFrom(@NotNull Project project, @NotNull ModPsiUpdater updater, @Nullable PsiFile file) {
            if (file == null) return null;
            JsonObject requireDevSection = AddToComposerJsonQuickFix.findRequireSectionValue(project, updater, file, myFrom);
            return requireDevSection != null ? requireDevSection.findProperty(myExtension) : null;
        }

        /**
         * Unlike AddToComposerJsonQuickFix, a new instance is created on every call.
         */
        private static LocalQuickFix getInstance(String extension, DependencyContext from, DependencyContext to) {
            return new MoveFromDevToRequireQuickFix(extension, from, to);
        }
    }
}
