/*
 * Creates strategies for edge realizers and graph views, pairing each with the context taken from
 * the edge or view it wraps.
 */
package app.graph;

class DefaultStrategyFactory extends StrategyFactory {

   DefaultStrategyFactory() {
      super(null);
   }


   Strategy createPrimary(final EdgeRealizer edge) {
      return new EdgeStrategy(edge, edge.getContext());
   }


   Strategy createSecondary(final EdgeRealizer first, final EdgeRealizer second) {
      return null;
   }


   Strategy createForView(final GraphView view) {
      return new ViewStrategy(view, view.getContext());
   }


   Strategy createDefault() {
      return null;
   }

}
