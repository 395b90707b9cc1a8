/*
 * Stores the promotion's notification schedule in an XML file that does not roam and is left out
 * of statistics reporting. It is exposed as an application-level service, and callers change the
 * fields of MyState directly through getInstance().state.
 */
package com.jetbrains.php.promotion

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

@State(
  name = "PhpBirthdayDiscountPersistentState",
  storages = [Storage(value = "php.birthday.discount.xml", roamingType = RoamingType.DISABLED)],
  reportStatistic = false
)
internal class PhpBirthdayDiscountPersistentState :
  SimplePersistentStateComponent<PhpBirthdayDiscountPersistentState.MyState>(MyState()) {

  class MyState : BaseState() {

    /**
     * Epoch milliseconds of the earliest next showing; the default 0 is always already due.
     */
    var nextTimeToShowNotificationEpochMillis: Long by property(0L)
    var notificationShowedCount: Int by property(0)
  }

  companion object {

    fun getInstance(): PhpBirthdayDiscountPersistentState = service()
  }
}
