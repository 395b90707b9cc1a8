package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

/** The users of a pair-programming session in one project, whom the local user follows and who follows them. */
abstract class UserManager(val project: Project) : LifetimedService() {
  /**
   * Keyed by user id, so registering a user with the same id again replaces the entry.
   */
  private val connectableUsersMap = ViewableMap<RdUserId, ConnectableUser>()
  protected val followersList: ViewableList<RdUserModel> = ViewableList()
  protected val leadProperty: Property<RdUserModel?> = Property(null)
  private val meProperty = Property<RdUserModel?>(null)
  protected val sessionEnabledProperty: Property<Boolean> = Property(false)

  /** The user the local user followed last, kept after following stops. */
  protected var recentLead: IPropertyView<RdUserModel?> = Property(null)

  /** The users of the session, with whether each is connected. */
  val connectableUsers: IViewableMap<RdUserId, ConnectableUser> get() = connectableUsersMap

  /** The users who follow the local user. */
  val followers: IViewableList<RdUserModel> get() = followersList

  /** The user the local user follows, null when none. */
  val lead: IPropertyView<RdUserModel?> get() = leadProperty

  /** The local user, once registered. */
  val me: IPropertyView<RdUserModel?> get() = meProperty

  /**
   * False until a subclass sets it.
   */
  val sessionEnabled: IPropertyView<Boolean> get() = sessionEnabledProperty

  /** Whether the local user may act on other users (follow, jump to them). */
  open val cwmActionsAllowed: Boolean get() = true

  abstract fun jumpTo(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  /** Adds a user to the session while [lifetime] lasts; the user of the current client becomes [me]. */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // A newly registered user starts as connected.
    connectableUsersMap[user.userId] = ConnectableUser(user, Property(true))
    // Compared with ClientId.current, so only a registration made under the local client's id sets
    // me.
    if (user.userId.clientIdValue == ClientId.current.value) meProperty.value = user
    // Removal is by id, so it also drops a later registration of the same id. Me is cleared only
    // while it still holds this user.
    lifetime.onTermination {
      connectableUsersMap.remove(user.userId)
      if (meProperty.value == user) meProperty.value = null
    }
  }

  /** The actions offered on a user of the session: jump to the user, and follow or stop following. */
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // Offers no actions on the local user, and none when actions are not allowed.
    if (!cwmActionsAllowed || user == me.value) return emptyList()
    // RdUserModel is a data class, so this compares id, name and colour bucket. A lead whose name
    // or bucket has changed is not matched.
    val follow = if (lead.value == user) UserAction("Stop following") { stopFollowing() } else UserAction("Follow ${user.name}") { startFollowing(user) }
    return listOf(UserAction("Jump to ${user.name}") { jumpTo(user) }, follow)
  }

  /**
   * Runs perform on every invocation; the event is not passed on.
   */
  private class UserAction(text: String, private val perform: () -> Unit) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = perform()
  }

  companion object {
    fun getInstance(project: Project): UserManager = project.service<UserManager>()
  }
}

/** Whether the user is the session's host. */
fun isHost(user: RdUserModel): Boolean = user.userId.clientIdValue == ClientId.localId.value
