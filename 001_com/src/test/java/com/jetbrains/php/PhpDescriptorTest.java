package com.jetbrains.php;

import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpDescriptorTest {
  @Test
  void descriptorRegistersWhatTheHostCreates(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Makes every class the descriptor declares; a null instance means the host could not make
    // that class.
    Map<String, Object> created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("001_com"), project);
    // An empty map would let the forEach below pass without checking anything.
    assertFalse(created.isEmpty());
    created.forEach((name, instance) -> {
      // the full annotator checks that the plug-in is a licensed one when it is made: no licence, so the host cannot make it
      if (name.equals("com.jetbrains.php.lang.annotator.PhpAnnotator")) assertNull(instance, name);
      // restoring the debugger's listening applies only with a UI: headless, as here, the activity is not made
      else if (name.equals("com.jetbrains.php.debug.listener.PhpListenDebugRestoringActivity")) assertNull(instance, name);
      // so is reloading Composer's packages cache on opening a project
      else if (name.equals("com.jetbrains.php.composer.json.cache.ComposerPackagesCacheStartupActivity")) assertNull(instance, name);
      else assertNotNull(instance, name);
    });
  }

  @Test
  void typeProvidersHaveDistinctKeys(@TempDir Path folder) throws Exception {
    // The index hands a signature to the providers of its key char, so two registered providers
    // with one key would each see the other's signatures.
    PluginTestUtil.startApplication();
    PluginTestUtil.openProject(folder);
    // Set.add returns false for a key already seen, which fails the test and names the provider's
    // class.
    Set<Character> keys = new HashSet<>();
    for (PhpTypeProvider4 provider : PhpTypeProvider4.EP_NAME.getExtensionList()) {
      // as PhpIndexImpl checks: the generic providers that intercept another key's signatures share it
      if (provider.interceptsNativeSignature() || provider instanceof PhpGenericsExtendedTypeProvider) continue;
      assertTrue(keys.add(provider.getKey()), provider.getClass().getName());
    }
    // Guards against every provider being skipped, which would pass vacuously.
    assertFalse(keys.isEmpty());
  }
}
