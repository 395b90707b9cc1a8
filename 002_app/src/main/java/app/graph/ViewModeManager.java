package app.graph;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

import v.base.HierarchyTreeModel;
import v.reflect.ItemCursor;

/**
 * Class that manages Modes.  Modes can be added and removed
 * from the set of "known" modes associated with the ModeManager. <br>
 * The currently active Mode can be <em>pushed</em> onto the
 * ModeManager's Mode history stack and later be restored from it. <br><br>
 * ModeManager is a {@link ViewChangeListener} which sets
 * destination Views to the current Mode.
 */
public class ViewModeManager implements ViewChangeListener {

   /**
    * Stack that holds previous modes.
    */
   private Stack modeHistory = new Stack();

   /**
    * The currently enabled {@link Mode}
    */
   private Mode mode;

   private ModeAwareView view;

   /**
    * The set of possible Modes for this ModeManager.
    */
   private HierarchyTreeModel modeSet
      = new HierarchyTreeModel();

   protected ViewController viewController;

   /**
    * Creates a new ModeManager.
    */
   public ViewModeManager() {
      // changeSupport is declared without an initializer and set here, so every constructor must
      // run this one first.
      mode = null;
      changeSupport =
         new PropertyChangeSupport(this);
   }


   public ViewModeManager(ViewController controller) {
      // Runs first so changeSupport exists before setViewController can reach switchMode and fire.
      this();
      setViewController(controller);
   }


   public ViewController getViewController() {
      return viewController;
   }


   public void setViewController(ViewController controller) {
      // clear current view
      if (viewController != null) {
         viewController.removeViewChangeListener(this);
         clearView();
      }
      // register with the controller and take over its current view
      if (controller != null) {
         controller.addViewChangeListener(this);
         viewController = controller;
         view = null;
         View content = controller.getCurrentView();
         // A view that is not mode-aware leaves view null, so modes are not applied to it.
         if ((content != null) && (content instanceof ModeAwareView)) {
            view = (ModeAwareView) content;
         }
         if ((view != null) && (mode != null)) {
            // Old and new mode are equal here, so PropertyChangeSupport fires no event; only the
            // view is updated.
            switchMode(mode);
         }
      }
   }


   public void clearView() {
      viewController = null;
      if ((view != null) && (mode != null)) {
         view.removeMode(mode);
      }
   }


   /**
    * Un-saves the current Mode and sets the next Mode
    * from history stack as current mode.
    */
   public void popMode() {
      // Throws EmptyStackException when nothing was pushed; a null that was pushed becomes the
      // current mode.
      switchMode((Mode) modeHistory.pop());
   }


   /**
    * Pushes the current Mode onto the history stack and sets the
    * new Mode as current Mode.
    * @param newMode  The Mode to become the current Mode.
    */
   public void pushMode(Mode newMode) {
      newMode.setTemporary(true);
      // The current mode is saved even when null, so a matching pop can restore "no mode".
      modeHistory.push(mode);
      switchMode(newMode);
   }


   /**
    * Clears the current Mode history and sets a
    * new Mode.
    * @param newMode The new current Mode.
    */
   public void resetMode(Mode newMode) {
      // Pushed modes keep their temporary flag; only the history is discarded.
      modeHistory.clear();
      switchMode(newMode);
   }


   /**
    * The new Mode to be set as current Mode.
    * Deactivates the previous Mode on the view, fires
    * a "Mode" property change and activates the new Mode.
    * @param newMode The new Mode.
    */
   protected void switchMode(Mode newMode) {
      // Order matters: deactivate on the view, fire, then assign. Listeners therefore still see
      // the old mode from getMode().
      if (mode != null) {
         deactivateMode(view, mode);
      }
      changeSupport.firePropertyChange("Mode", mode, newMode);
      mode = newMode;
      activateMode(view, mode);
   }


   public Mode getMode() {
      return mode;
   }


   /**
    * Adds a mode to the ModeManager's set of known modes.
    * @param newMode The Mode to add.
    */
   public void addMode(Mode newMode) {
      modeSet.addItem(newMode);
   }


   /**
    * Removes a mode from the ModeManager's set of known modes.
    * @param newMode The Mode to remove.
    */
   public void removeMode(Mode newMode) {
      modeSet.remove(newMode);
   }


   /**
    * @return all modes contained in this manager.
    */
   @SuppressWarnings("unchecked")
   public ItemCursor getModes() {
      return modeSet.cursor();
   }


   //----------------- implement <ViewChangeListener>

   /**
    * Moves the current Mode from the previous view to the new view.
    * @param newView The new current view.
    */
   public void currentViewChanged(View newView) {
      deactivateMode(view, mode);
      if (newView instanceof ModeAwareView) {
         view = (ModeAwareView) newView;
         activateMode(view, mode);
         // with the flag set, the view is dropped even after activation
         if (!GraphView.controlFlag) {
            return;
         }
      }
      // Reached for views that are not mode-aware and when the flag is set; later switches then
      // touch no view.
      view = null;
   }


   protected static void activateMode(ModeAwareView targetView, Mode mode) {
      if ((targetView == null) || (mode == null)) {
         return;
      }
      // The mode learns its view before the view adds it.
      mode.setActiveView(targetView);
      targetView.addMode(mode);
   }


   protected static void deactivateMode(ModeAwareView targetView, Mode mode) {
      if (targetView == null) {
         return;
      }
      targetView.removeMode(mode);
   }


   //------------------- Bound Property Firing Stuff

   private PropertyChangeSupport changeSupport;


   public void addModeListener(PropertyChangeListener l) {
      changeSupport.addPropertyChangeListener(l);
   }


   public void removeModeListener(PropertyChangeListener l) {
      changeSupport.removePropertyChangeListener(l);
   }

}
