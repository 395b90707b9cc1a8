// Stand-in for the platform's application: the app-level container; UI work goes to the AWT event thread,
// read and write actions run under one lock.
package com.intellij.openapi.application.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.components.Service;
import com.intellij.serviceContainer.ComponentManagerImpl;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ApplicationImpl extends ComponentManagerImpl implements com.intellij.openapi.application.ex.ApplicationEx {
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final List<ApplicationListener> applicationListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  public ApplicationImpl() {
    super(null);
  }

  @Override
  protected String serviceExtensionPoint() {
    return "com.intellij.applicationService";
  }

  @Override
  protected List<IdeaPluginDescriptorImpl.Declaration> listenerDeclarations(IdeaPluginDescriptorImpl plugin) {
    return plugin.getApplicationListeners();
  }

  /** As the platform keeps them: the application's settings files are in the options folder of the IDE's configuration. */
  @Override
  protected java.nio.file.Path stateFile(String storage) {
    return com.intellij.openapi.application.PathManager.getConfigDir().resolve("options").resolve(storage.replace("$APP_CONFIG$/", ""));
  }

  @Override
  protected boolean isLightServiceLevel(Service.Level[] levels) {
    return levels.length == 0 || List.of(levels).contains(Service.Level.APP);
  }

  @Override
  public void invokeLater(Runnable runnable) {
    // This stub posts the task straight to the AWT event queue with no modality state, unlike the
    // platform, whose invokeLater schedules by modality state and can hold a task back while a
    // modal dialog is showing.
    SwingUtilities.invokeLater(runnable);
  }

  @Override
  public void invokeAndWait(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e.getCause());
    }
  }

  @Override
  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  @Override
  public boolean isUnitTestMode() {
    // In this stub this is always false, whereas the platform's application answers true when it
    // runs under unit tests.
    return false;
  }

  @Override
  public boolean isHeadlessEnvironment() {
    return GraphicsEnvironment.isHeadless();
  }

  @Override
  public void runReadAction(Runnable action) {
    lock.readLock().lock();
    try {
      action.run();
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public void runWriteAction(Runnable action) {
    // a read action cannot become a write action: the write lock would wait for this thread's own read lock for ever
    if (lock.getReadHoldCount() > 0) throw new IllegalStateException("Write action is not allowed inside a read action");
    lock.writeLock().lock();
    try {
      for (ApplicationListener listener : applicationListeners) listener.writeActionStarted(action);
      action.run();
    }
    finally {
      for (ApplicationListener listener : applicationListeners) listener.writeActionFinished(action);
      lock.writeLock().unlock();
    }
  }

  @Override
  public void addApplicationListener(ApplicationListener listener, Disposable parent) {
    applicationListeners.add(listener);
    Disposer.register(parent, () -> applicationListeners.remove(listener));
  }

  @Override
  public Future<?> executeOnPooledThread(Runnable action) {
    return pool.submit(action);
  }

  @Override
  public void dispose() {
    super.dispose();
    pool.shutdownNow();
  }

  @Override
  public String toString() {
    return "Application";
  }
}
