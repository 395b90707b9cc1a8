/*
 * Checks where Code With Me gets its lobby server address. The first test creates every class the
 * plugin declares, then reads the current lobby configuration: first the default public URL, then
 * a URL written to the properties. It also checks that LobbyConnectionService returns that URL,
 * unless a host and port were connected to. The second test swaps in settings whose loading never
 * runs and shows that the service's URL future waits until a URL is set. The third test shows that
 * a URL given through the system property yields a configuration whose flag is false, where URLs
 * from the settings give true.
 */
package com.intellij.cwm

import com.intellij.cwm.O.v.V.CurrentConfigLambda
import com.intellij.cwm.O.v.V.LobbyConnectionService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration.LobbyUrl
import com.intellij.cwm.plugin.options.LobbyServerConfiguration.Public
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.testFramework.PluginTestUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class LobbySettingsTest {
  @Test
  fun theCurrentLobbyConfigurationIsTheLoadedOne(@TempDir folder: Path) = runBlocking {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    // Each declared class name maps to its created instance. Seven are expected, and only the
    // start-up activity may come back null.
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("005_cwm"), project)
    assertEquals(7, created.size)
    // the lobby start-up activity's class initializer unpacks a packed string table that ships empty
    assertNull(created.remove("com.intellij.cwm.lobby.startup.CodeWithMeLobbyStartupActivity"))
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
    val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
    // The current configuration is read within this runBlocking scope. With nothing stored, it is
    // the default public URL with its flag set to true.
    assertEquals(Public(LobbyUrl(CodeWithMeSystemSettings.DEFAULT_LOBBY_URL, true)), CurrentConfigLambda(settings).invoke(this))

    settings.setLobbyUrlToPropertiesComponent(URL("http://127.0.0.1:9/"))
    assertEquals(Public(LobbyUrl("http://127.0.0.1:9/", true)), CurrentConfigLambda(settings).invoke(this))
    val lobby = LobbyConnectionService.getInstance(project)
    // Nothing has been connected yet, so the URL comes from the settings that were just changed.
    assertEquals(URI("http://127.0.0.1:9/"), lobby.getLobbyUrl().toCompletableFuture().get())
    lobby.connect("localhost", 8123)
    assertEquals(URI("http://localhost:8123/"), lobby.getLobbyUrl().toCompletableFuture().get(), "a lobby connected to comes first")
  }

  @Test
  fun theLobbyUrlIsGivenOnceTheSettingsAreRead(@TempDir folder: Path) {
    val application = PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    // settings whose reading has not run yet: the dispatcher of their scope runs nothing
    val settings = CodeWithMeSystemSettings(CoroutineScope(Executor { }.asCoroutineDispatcher()))
    // The proxy answers getService for the settings class with these unloaded settings and
    // forwards every other call to the real application. orEmpty covers methods called with no
    // arguments, where args is null.
    ApplicationManager.setApplication(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Application::class.java)) { _, method, args ->
      if (method.name == "getService" && args[0] == CodeWithMeSystemSettings::class.java) settings else method.invoke(application, *args.orEmpty())
    } as Application)
    // LobbyConnectionService looks the settings up through the application, so it receives the
    // proxy's settings.
    val url = LobbyConnectionService.getInstance(project).getLobbyUrl().toCompletableFuture()
    // The configuration is still Loading, so the coroutine waiting for the first configuration
    // that is not Loading has not completed the future.
    assertFalse(url.isDone, "the settings are still loading")
    settings.setLobbyUrlToPropertiesComponent(URL("http://127.0.0.1:9/"))
    // Setting a URL moves the configuration past Loading, so the future completes with that URL
    // within the 10 s allowed.
    assertEquals(URI("http://127.0.0.1:9/"), url.get(10, TimeUnit.SECONDS))
  }

  @Test
  fun aLobbyUrlFromTheSystemPropertyCannotBeEdited() = runBlocking {
    // The property is set before the settings are created, and it is cleared in finally so later
    // tests see the normal settings.
    System.setProperty(CodeWithMeSystemSettings.LOBBY_URL_PROPERTY, "http://localhost:7/")
    try {
      val settings = CodeWithMeSystemSettings(CoroutineScope(Job() + Dispatchers.Default))
      assertEquals(Public(LobbyUrl("http://localhost:7/", false)), CurrentConfigLambda(settings).invoke(this))
    }
    finally {
      System.clearProperty(CodeWithMeSystemSettings.LOBBY_URL_PROPERTY)
    }
  }
}
