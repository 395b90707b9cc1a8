package app.hierarchy.tree;

import graphs.core.ViewItem;

/**
 * A viewport whose root and selection can be read and set.
 */
public interface HierarchyViewport {

   /**
    * Expansion is one flag for the whole viewport, not per item.
    */
   public boolean isExpanded();

   public void setExpanded(boolean isExpanded);

   public void setRoot(ViewItem root);
   
   public ViewItem getRoot();
   
   public void setSelection(ViewItem selected);
   
   public ViewItem getSelection();
}
