/*
 * Orders objects by the String order of their toString results.
 */
package app.hierarchy.tree;

import java.util.Comparator;

class ToStringComparator implements Comparator {
   public int compare(Object obj1, Object obj2) {
      return obj1.toString().compareTo(obj2.toString());
   }

}
