/*
 * Keeps an in-memory list of PHP interpreters, saves and restores it as an XML element through
 * PhpInterpretersSerializer, and answers lookups by name or id. Loading state replaces the list
 * contents and then notifies the registered state listeners, but only when the subclass-supplied
 * getProject returns a project. Listeners sit in a synchronized list, and each one added is tied
 * to the project-level manager's lifetime. Lookups scan the list in order and return the first
 * match.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInterpretersBaseManager implements PersistentStateComponent<Element>, PhpInterpretersManager, Disposable {
  /**
   * Reassigned as a whole by setInterpreters; both that setter and getInterpreters copy, so
   * callers never share this list object.
   */
  private List<PhpInterpreter> myInterpreters = new ArrayList<>();

  /**
   * Add and remove calls go through a synchronized wrapper.
   */
  private final List<PhpInterpretersStateListener> myStateListeners = Collections.synchronizedList(new SmartList<>());

  @Override
  public Element getState() {
    return PhpInterpretersSerializer.serialize(myInterpreters);
  }

  @Override
  public void loadState(@NotNull Element element) {
    // Cleared and refilled in place, so whichever list object is current, including one installed
    // by setInterpreters, keeps being used.
    myInterpreters.clear();
    myInterpreters.addAll(PhpInterpretersSerializer.deserialize(getProject(), element));
    final Project project = getProject();
    // When getProject returns null, the state is still loaded but no listener is called.
    if (project != null) {
      onInterpretersUpdate(project);
    }
  }

  protected void onInterpretersUpdate(@NotNull Project project) {
    for (PhpInterpretersStateListener listener: myStateListeners) {
      listener.onInterpretersUpdate(project);
    }
  }

  @Nullable
  protected abstract Project getProject();

  @Override
  public void addListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener) {
    // the listener is removed automatically when the project-level manager is disposed
    ContainerUtil.add(listener, myStateListeners, PhpInterpretersManagerImpl.PhpProjectInterpretersManager.getInstance(project));
  }

  @Override
  public void removeListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener) {
    // Removes the first listener equal to the given one; an absent listener leaves the list
    // unchanged.
    myStateListeners.remove(listener);
  }

  @Override
  @NotNull
  public List<PhpInterpreter> getInterpreters() {
    // The copy is shallow: edits to the returned list don't reach the stored list, but the
    // interpreter objects are shared.
    return new ArrayList<>(myInterpreters);
  }

  @Override
  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    myInterpreters = new ArrayList<>(interpreters);
  }

  @Override
  public void addInterpreter(@NotNull PhpInterpreter interpreter) {
    myInterpreters.add(interpreter);
  }

  @Override
  @Nullable
  public PhpInterpreter findInterpreter(@Nullable String interpreterName) {
    // A null name returns null without scanning; with duplicate names the earliest interpreter in
    // the list wins.
    return interpreterName == null ?
           null :
           ContainerUtil.find(myInterpreters, interpreter -> interpreterName.equals(interpreter.getName()));
  }

  @Nullable
  @Override
  public @NlsSafe String findInterpreterId(@Nullable String interpreterName) {
    PhpInterpreter interpreter = findInterpreter(interpreterName);
    return interpreter == null ? null : interpreter.getId();
  }

  @Override
  @Nullable
  public PhpInterpreter findInterpreterById(@Nullable String interpreterId) {
    // Both null and an empty id return null, so an interpreter whose id is empty is never found.
    if (StringUtil.isEmpty(interpreterId)) return null;
    return ContainerUtil.find(myInterpreters, interpreter -> interpreterId.equals(interpreter.getId()));
  }

  @Nullable
  @Override
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId) {
    // Inherits the id rules of findInterpreterById, so an empty id also gives null here.
    PhpInterpreter interpreter = findInterpreterById(interpreterId);
    return interpreter == null ? null : interpreter.getPhpSdkAdditionalData();
  }

  @Override
  @Nullable
  public @NlsSafe String findInterpreterName(@Nullable String interpreterId) {
    PhpInterpreter interpreter = findInterpreterById(interpreterId);
    return interpreter == null ? null : interpreter.getName();
  }

  @Override
  public void dispose() {
  }
}
