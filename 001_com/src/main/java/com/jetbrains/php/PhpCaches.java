/*
 * Holds per-project caches of PHP lookup results: types, named elements, classes, interfaces,
 * traits, aliases, constants, functions, global variables, subclass names and shape entries, keyed
 * by strings or by PSI elements. The constructor registers a low-memory callback and subscribes to
 * PSI modification events, and both call clearCaches. clearCaches swaps each non-empty map for a
 * new one, so callers must read a field each time rather than keep a map reference across changes.
 * dispose stops the low-memory watcher and clears once more, and getInstance returns the project's
 * single service instance.
 */
package com.jetbrains.php;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class PhpCaches implements Disposable {
    public static final int TYPE_CACHE_SIZE = 7000;
    /**
     * The cache fields are volatile so that a map swapped in by clearCaches on one thread is seen
     * by readers on other threads; a reader still holding the old map keeps its old entries.
     */
    public volatile Map<String, PhpType> TYPE_COMPLETION_CACHE = new ConcurrentHashMap();
    public volatile Map<String, Collection<? extends PhpNamedElement>> SIGNATURES_CACHE = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClass>> subclassCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClass>> directSubclassesCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClass>> classCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClass>> interfaceCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClass>> traitCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<Variable>> globalVariablesCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClassAlias>> aliasesClassCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClassAlias>> aliasesInterfaceCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClassAlias>> aliasesTraitCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<PhpClassAlias>> allAliasesCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<Constant>> caseSensitiveConstantsCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<Constant>> caseInsensitiveConstantsCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<Function>> functionsCache = new ConcurrentHashMap();
    public volatile Map<String, Collection<String>> SUBCLASSES_CACHE = new ConcurrentHashMap();
    /**
     * Keyed weakly by PSI element, so an entry goes away once its element is garbage collected;
     * the synchronized wrapper is needed because WeakHashMap itself is not thread-safe.
     */
    public volatile Map<PsiElement, PhpType> TYPE_CACHE;
    public volatile Map<PsiElement, PhpType> TYPE_WITHOUT_BACKEDGES_CACHE;
    public volatile Map<String, Collection<PhpShapeEntriesIndex.PhpShapeEntry>> shapesTypeCache;
    private final LowMemoryWatcher myLowMemoryWatcher;

    public PhpCaches(Project project) {
        // Both weak type caches start with capacity 1000, and clearCaches recreates them with the
        // same shape.
        this.TYPE_CACHE = Collections.synchronizedMap(new WeakHashMap(1000));
        this.TYPE_WITHOUT_BACKEDGES_CACHE = Collections.synchronizedMap(new WeakHashMap(1000));
        this.shapesTypeCache = new ConcurrentHashMap();
        // The watcher handle is kept so dispose can stop it; without that, the callback would keep
        // firing after the project is closed.
        this.myLowMemoryWatcher = LowMemoryWatcher.register(() -> {
            this.clearCaches(true);
        });
        // Any PSI change can make cached types and lookups stale, so every modification event
        // drops all caches.
        PsiModificationTracker.Listener listener = () -> {
            this.clearCaches(false);
        };
        MessageBusConnection connection = project.getMessageBus().connect();
        connection.subscribe(PsiModificationTracker.TOPIC, listener);
    }

    /**
     * Each map is replaced only when it holds entries, so a clear on an idle cache allocates
     * nothing. Example: if only classCache and functionsCache have entries, just those two fields
     * get new maps.
     */
    public void clearCaches(boolean isLowMemory) {
        Map typeWithoutBackedgesCache;
        if (!this.TYPE_COMPLETION_CACHE.isEmpty()) {
            this.TYPE_COMPLETION_CACHE = new ConcurrentHashMap();
        }

        if (!this.SIGNATURES_CACHE.isEmpty()) {
            this.SIGNATURES_CACHE = new ConcurrentHashMap();
        }

        if (!this.classCache.isEmpty()) {
            this.classCache = new ConcurrentHashMap();
        }

        if (!this.interfaceCache.isEmpty()) {
            this.interfaceCache = new ConcurrentHashMap();
        }

        if (!this.traitCache.isEmpty()) {
            this.traitCache = new ConcurrentHashMap();
        }

        if (!this.aliasesClassCache.isEmpty()) {
            this.aliasesClassCache = new ConcurrentHashMap();
        }

        if (!this.aliasesInterfaceCache.isEmpty()) {
            this.aliasesInterfaceCache = new ConcurrentHashMap();
        }

        if (!this.aliasesTraitCache.isEmpty()) {
            this.aliasesTraitCache = new ConcurrentHashMap();
        }

        if (!this.allAliasesCache.isEmpty()) {
            this.allAliasesCache = new ConcurrentHashMap();
        }

        if (!this.caseSensitiveConstantsCache.isEmpty()) {
            this.caseSensitiveConstantsCache = new ConcurrentHashMap();
        }

        if (!this.caseInsensitiveConstantsCache.isEmpty()) {
            this.caseInsensitiveConstantsCache = new ConcurrentHashMap();
        }

        if (!this.functionsCache.isEmpty()) {
            this.functionsCache = new ConcurrentHashMap();
        }

        if (!this.SUBCLASSES_CACHE.isEmpty()) {
            this.SUBCLASSES_CACHE = new ConcurrentHashMap();
        }

        if (!this.shapesTypeCache.isEmpty()) {
            this.shapesTypeCache = new ConcurrentHashMap();
        }

        if (!this.globalVariablesCache.isEmpty()) {
            this.globalVariablesCache = new ConcurrentHashMap();
        }

        if (!this.subclassCache.isEmpty()) {
            this.subclassCache = new ConcurrentHashMap();
        }

        if (!this.directSubclassesCache.isEmpty()) {
            this.directSubclassesCache = new ConcurrentHashMap();
        }

        // The weak maps differ from the others: the old map is captured, the field is pointed at a
        // fresh map first, and only then is the old one cleared. A thread still holding the old
        // map therefore also sees it empty, whereas replaced string-keyed maps are only dropped.
        Map<PsiElement, PhpType> typeCache = this.TYPE_CACHE;
        if (!this.TYPE_CACHE.isEmpty()) {
            this.TYPE_CACHE = Collections.synchronizedMap(new WeakHashMap(1000));
            typeCache.clear();
        }

        typeWithoutBackedgesCache = this.TYPE_WITHOUT_BACKEDGES_CACHE;
        if (!this.TYPE_WITHOUT_BACKEDGES_CACHE.isEmpty()) {
            this.TYPE_WITHOUT_BACKEDGES_CACHE = Collections.synchronizedMap(new WeakHashMap(1000));
            typeWithoutBackedgesCache.clear();
        }

    }

    /**
     * Stopping the watcher first keeps a low-memory callback from running on a disposed service.
     */
    public void dispose() {
        this.myLowMemoryWatcher.stop();
        this.clearCaches(true);
    }

    /**
     * Declared at project level, so each project gets its own caches.
     */
    public static PhpCaches getInstance(Project project) {
        return project.getService(PhpCaches.class);
    }
}
