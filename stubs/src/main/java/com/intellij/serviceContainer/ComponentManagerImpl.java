// Stand-in for the platform's service container: creates the services that the plugin descriptors register
// (applicationService / projectService) and light @Service classes on first request, one instance each.
package com.intellij.serviceContainer;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.impl.MessageBusImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import org.jdom.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ComponentManagerImpl extends com.intellij.openapi.util.UserDataHolderBase implements ComponentManager {
  private final ComponentManagerImpl parent;
  private final Map<Class<?>, Object> services = new LinkedHashMap<>();
  private final MessageBusImpl messageBus = new MessageBusImpl(this);
  private final CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null));
  private volatile boolean disposed;

  protected ComponentManagerImpl(ComponentManagerImpl parent) {
    this.parent = parent;
  }

  /** The extension point under which this container's services are registered. */
  protected abstract String serviceExtensionPoint();

  /** The descriptor section that declares this container's listeners. */
  protected abstract List<Declaration> listenerDeclarations(com.intellij.ide.plugins.IdeaPluginDescriptorImpl plugin);

  public CoroutineScope getCoroutineScope() {
    return coroutineScope;
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    synchronized (services) {
      Object service = services.get(serviceClass);
      if (service != null) return serviceClass.cast(service);
    }
    // The disposed flag is not checked, so a service is still created after dispose, unlike the
    // platform, which refuses to create services in a disposed container.
    Class<?> implementation = findImplementation(serviceClass);
    if (implementation == null) return null;
    Object created = instantiate(implementation);
    loadSavedState(created);
    synchronized (services) {
      Object existing = services.putIfAbsent(serviceClass, created);
      return serviceClass.cast(existing != null ? existing : created);
    }
  }

  @Override
  public <T> T getServiceIfCreated(Class<T> serviceClass) {
    synchronized (services) {
      return serviceClass.cast(services.get(serviceClass));
    }
  }

  /** The registered implementation of a service, or the class itself for a light service of this level. */
  public Class<?> findImplementation(Class<?> serviceClass) {
    // Only the serviceInterface and serviceImplementation attributes are read, and the first
    // declaration that matches wins, unlike the platform, which also weighs attributes such as
    // overrides, headlessImplementation and testServiceImplementation when it picks an
    // implementation.
    for (Declaration declaration : PluginManagerCore.getExtensions(serviceExtensionPoint())) {
      String serviceInterface = declaration.get("serviceInterface");
      if (serviceClass.getName().equals(serviceInterface != null ? serviceInterface : declaration.get("serviceImplementation"))) {
        try {
          return PluginManagerCore.declaredClass(declaration);
        }
        catch (ClassNotFoundException e) {
          throw new IllegalStateException("Cannot load service implementation of " + serviceClass.getName(), e);
        }
      }
    }
    Service light = serviceClass.getAnnotation(Service.class);
    if (light != null && isLightServiceLevel(light.value())) return serviceClass;
    return null;
  }

  protected abstract boolean isLightServiceLevel(Service.Level[] levels);

  /** The settings file in which this container keeps the states of a storage, or null when it reads none. */
  protected java.nio.file.Path stateFile(String storage) {
    return null;
  }

  /**
   * As the platform does when it creates a persistent component: loads the state the component saved, the
   * {@code <component name="...">} element of its name in the first of its storage files that holds one (nothing is
   * written back here).
   */
  @SuppressWarnings("unchecked")
  private void loadSavedState(Object service) {
    State state = service.getClass().getAnnotation(State.class);
    if (!(service instanceof PersistentStateComponent<?> component) || state == null) return;
    for (Storage storage : state.storages()) {
      java.nio.file.Path file = stateFile(storage.value());
      if (file == null || !java.nio.file.Files.isRegularFile(file)) continue;
      try {
        for (Element saved : JDOMUtil.load(java.nio.file.Files.readString(file)).getChildren("component")) {
          if (!state.name().equals(saved.getAttributeValue("name"))) continue;
          Class<?> stateClass = service.getClass().getMethod("getState").getReturnType();
          ((PersistentStateComponent<Object>)component).loadState(stateClass == Element.class ? saved : XmlSerializer.deserialize(saved, stateClass));
          return;
        }
      }
      catch (Exception e) {
        Logger.getInstance(ComponentManagerImpl.class).warn("Cannot load " + state.name() + " from " + file + ": " + e);
      }
    }
  }

  /** Creates an instance as the platform does: a Kotlin object's INSTANCE, or the widest constructor it can fill. */
  public Object instantiate(Class<?> implementation) {
    try {
      Field instanceField = implementation.getDeclaredField("INSTANCE");
      if (Modifier.isStatic(instanceField.getModifiers()) && instanceField.getType() == implementation) {
        return instanceField.get(null);
      }
    }
    catch (NoSuchFieldException | IllegalAccessException ignored) {
    }
    Constructor<?>[] constructors = implementation.getDeclaredConstructors();
    java.util.Arrays.sort(constructors, (a, b) -> b.getParameterCount() - a.getParameterCount());
    // Constructors marked NonInjectable are not skipped here, unlike the platform, which never
    // uses such a constructor to create a service.
    for (Constructor<?> constructor : constructors) {
      Object[] arguments = arguments(constructor.getParameterTypes());
      if (arguments == null) continue;
      try {
        constructor.setAccessible(true);
        return constructor.newInstance(arguments);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + implementation.getName(), e.getCause() != null ? e.getCause() : e);
      }
    }
    throw new IllegalStateException("No constructor of " + implementation.getName() + " can be filled by " + this);
  }

  private Object[] arguments(Class<?>[] types) {
    Object[] result = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      if (types[i] == CoroutineScope.class) {
        result[i] = coroutineScope;
      }
      else if (types[i].isInstance(this)) {
        result[i] = this;
      }
      else if (parent != null && types[i].isInstance(parent)) {
        result[i] = parent;
      }
      else {
        return null;
      }
    }
    return result;
  }

  /** Creates the listeners that the loaded descriptors declare for one listener interface. */
  public List<Object> createDeclaredListeners(String listenerClassName) {
    List<Object> result = new ArrayList<>();
    for (var plugin : PluginManagerCore.getLoadedPlugins()) {
      for (Declaration declaration : listenerDeclarations(plugin)) {
        if (listenerClassName.equals(declaration.get("topic"))) {
          try {
            result.add(instantiate(PluginManagerCore.declaredClass(declaration)));
          }
          catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load listener " + declaration.get("class"), e);
          }
        }
      }
    }
    return result;
  }

  @Override
  public MessageBus getMessageBus() {
    return messageBus;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
    List<Object> created;
    synchronized (services) {
      created = new ArrayList<>(services.values());
      services.clear();
    }
    for (int i = created.size() - 1; i >= 0; i--) {
      if (created.get(i) instanceof Disposable disposable) com.intellij.openapi.util.Disposer.dispose(disposable);
    }
    kotlinx.coroutines.CoroutineScopeKt.cancel(coroutineScope, null);
    messageBus.dispose();
  }
}
