// Stand-in for the platform's EnvironmentService (an application service): the value of an environment key, which this
// host takes from the system property of the key's id, else the default given.
package com.intellij.ide.environment

import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class EnvironmentService {
  suspend fun getEnvironmentValue(key: EnvironmentKey, defaultValue: String): String = System.getProperty(key.id) ?: defaultValue
}
