/*
 * Adds an owner-bound tool and then a basic tool to its owner's tool list, and returns true.
 */
package app.graph;

final class ToolsInitializer implements Initializer {

   private final ToolContainer owner;


   private ToolsInitializer(ToolContainer owner) {
      this.owner = owner;
   }


   public boolean initialize() {
      owner.tools.add(
         new OwnerBoundTool(owner, ToolContainer.contextOf(owner))
      );
      owner.tools.add(new BasicTool(owner));
      return true;
   }

}
