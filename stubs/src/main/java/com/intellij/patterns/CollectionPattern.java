// Stand-in for the platform's CollectionPattern: a pattern of collections (e.g. an element's children): tests on the
// first element, on any element, or on the elements a pattern picks out.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CollectionPattern<T> extends ObjectPattern<Collection<T>, CollectionPattern<T>> {
  protected CollectionPattern() {
    super((Class)Collection.class);
  }

  /** A non-empty collection whose first element the pattern accepts. */
  public CollectionPattern<T> first(ElementPattern<? extends T> elementPattern) {
    return with(new PatternCondition<Collection<T>>("first") {
      @Override
      public boolean accepts(Collection<T> collection, ProcessingContext context) {
        return !collection.isEmpty() && elementPattern.accepts(collection.iterator().next(), context);
      }
    });
  }

  /** A collection with an element the pattern accepts. */
  public CollectionPattern<T> atLeastOne(ElementPattern<? extends T> elementPattern) {
    return with(new PatternCondition<Collection<T>>("atLeastOne") {
      @Override
      public boolean accepts(Collection<T> collection, ProcessingContext context) {
        for (T t : collection) {
          if (elementPattern.accepts(t, context)) return true;
        }
        return false;
      }
    });
  }

  /** A collection whose elements the pattern accepts, taken in their order, the continuation accepts. */
  public CollectionPattern<T> filter(ElementPattern<? extends T> elementPattern, ElementPattern<Collection<T>> continuationPattern) {
    return with(new PatternCondition<Collection<T>>("filter") {
      @Override
      public boolean accepts(Collection<T> collection, ProcessingContext context) {
        List<T> filtered = new ArrayList<>();
        for (T t : collection) {
          if (elementPattern.accepts(t, context)) filtered.add(t);
        }
        return continuationPattern.accepts(filtered, context);
      }
    });
  }
}
