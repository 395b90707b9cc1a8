// Stand-in for the platform's WebModuleBuilder: the module builder of web projects (see ModuleBuilder).
package com.intellij.openapi.module;

import com.intellij.ide.util.projectWizard.ModuleBuilder;

public class WebModuleBuilder<T> extends ModuleBuilder {
}
