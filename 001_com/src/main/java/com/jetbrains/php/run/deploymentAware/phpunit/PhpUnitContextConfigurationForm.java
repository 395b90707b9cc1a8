package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The part of a remote PHPUnit run configuration's form that says where the tests run; PhpUnitRemoteConfigurableForm shows
 * it above the PHPUnit settings and disposes it with the form.
 */
public interface PhpUnitContextConfigurationForm extends Disposable {
  /**
   * The component the form places above the PHPUnit settings. It must not be null.
   */
  @NotNull
  JComponent getMainComponent();
}
