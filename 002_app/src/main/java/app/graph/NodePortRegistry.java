/*
 * Keeps named node-port configurations, each built from a map keyed by part class, and lets a
 * NodePort be switched to one by name or have a single part looked up by name and type. register
 * replaces any configuration already stored under the same name, and applyConfig and getPort read
 * from that same map. The name set is a read-only view over the map's keys, so it reflects each
 * register and unregister call.
 */
package app.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class NodePortRegistry {

   final Map configs = new HashMap();
   final Set configNames =
      Collections.unmodifiableSet(configs.keySet());
   final NodePortConfiguration defaultConfig = new NodePortConfiguration("DEFAULT");


   private NodePortRegistry() {
   }


   public Map createEmptyMap() {
      return new HashMap();
   }


   // The map holds one implementation per part type, keyed by that type's class.
   public void register(String name, Map docking) {
      NodePortConfiguration config =
         new NodePortConfiguration(name);
      // A class absent from the map leaves its slot null; a value of the wrong type makes the cast
      // throw before anything is stored.
      config.ltImpl = (lt) docking.get(lt.class);
      config.j1Impl = (J1) docking.get(J1.class);
      config.vhImpl = (vh) docking.get(vh.class);
      config.j8Impl = (J8) docking.get(J8.class);
      config.jtImpl = (JT) docking.get(JT.class);
      config.xcImpl = (xc) docking.get(xc.class);
      config.vyImpl = (VY) docking.get(VY.class);
      configs.put(name, config);
   }


   public void unregister(String name) {
      configs.remove(name);
   }


   public Set getConfigNames() {
      return configNames;
   }


   public void applyConfig(NodePort view, String name) {
      NodePortConfiguration config =
         (NodePortConfiguration) configs.get(name);
      // Unknown names throw here, while getPort returns null for them instead.
      if (config == null) {
         throw new IllegalArgumentException(
            new StringBuffer()
            .append("NodePort configuration does not exist: \"")
            .append(name)
            .append("\"")
            .toString());
      }
      if (view.configuration != config) {
         view.configuration = config;
      }
   }


   public Object getPort(String name, Class portType) {
      NodePortConfiguration config =
         (NodePortConfiguration) configs.get(name);
      if (config == null) {
         return null;
      }
      // Types are matched by class identity, so a subclass or any other class falls through to
      // null.
      if (portType == lt.class) {
         return config.ltImpl;
      }
      if (portType == J1.class) {
         return config.j1Impl;
      }
      if (portType == vh.class) {
         return config.vhImpl;
      }
      if (portType == J8.class) {
         return config.j8Impl;
      }
      if (portType == JT.class) {
         return config.jtImpl;
      }
      if (portType == xc.class) {
         return config.xcImpl;
      }
      if (portType == VY.class) {
         return config.vyImpl;
      }
      return null;
   }


   NodePortConfiguration getDefaultConfig() {
      return defaultConfig;
   }

}
