/*
 * Tracks and drives user following on the frontend side of a shared session by reading and writing
 * a shared UserModel. bindWithModel stores that model and subscribes to its users, followers,
 * follow target and request signals for the service lifetime, mirroring them into the inherited
 * UserManager collections and showing notifications. Every other member reads the stored model, so
 * bindWithModel has to run first. Outgoing follow and stop requests are fired inside
 * UserRequestFollowingCookie so that the matching incoming handlers ignore them. Log and error
 * texts are kept masked in the companion and unmasked and cached on first use.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>
    private val logger: Logger

    init {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      // the strings are packed into two blobs of length-prefixed chunks, each masked with its own key
      var blob = ""
      // The first chunk of each blob has a fixed length. After that, the character following each
      // chunk holds the next chunk's length, and the offset++ at the top of the loop steps past
      // it.
      var chunkLength = 7
      var offset = -1
      var blobKey = 114
      var lastBlob = false
      while (true) {
        offset++
        strings[count++] = unmaskChunk(blob.substring(offset, offset + chunkLength), blobKey)
        offset += chunkLength
        if (offset < blob.length) {
          chunkLength = blob[offset].code
          continue
        }
        // The loop ends after the second blob is used up, so strings must hold every chunk from
        // both blobs.
        if (lastBlob) break
        lastBlob = true
        blob = ""
        chunkLength = 8
        offset = -1
        blobKey = 39
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(31)
      logger = Logger.getInstance(ThinClientUserManager::class.java)
    }

    // removes the per-position mask from one packed chunk
    private fun unmaskChunk(chunk: String, blobKey: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // The mask cycles with period 7 over chunk positions and is combined with the blob key, so
        // positions 0 and 7 of a chunk use the same value.
        val mask = when (index % 7) {
          0 -> 5
          1 -> 120
          2 -> 39
          3 -> 51
          4 -> 103
          5 -> 57
          else -> 125
        }
        chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
        index++
      } while (index < chars.size)
      // Interning lets equal unmasked chunks share one String instance.
      return String(chars).intern()
    }

    // decrypts the stored string selected by the codes and caches the result
    private fun decryptString(indexCode: Int, keyCode: Int, methodKey: Int): String {
      // Only the low 16 bits select the slot, so the three codes must combine to a value below 31
      // or the array access throws.
      val index = (indexCode xor methodKey xor 0xffffefc8.toInt()) and 0xffff
      // Each slot is unmasked once and then served from decryptedStrings. The array is not
      // synchronized, so two threads may both compute the same slot, which only costs repeated
      // work.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The shift comes from the table lookup on the low byte of the stored first character,
        // which is still masked at this point.
        val shift = substitution(chars[0].code and 0xff)
        val combined = keyCode xor methodKey
        // The low byte of the combined key seeds even positions and the next byte seeds odd
        // positions, each reduced by the shift and wrapped into 0..255. For example, combined
        // 0x1234 with shift 0x40 gives an even key of 0x34 - 0x40 + 256 = 244 and an odd key of
        // 0x12 - 0x40 + 256 = 210.
        var evenKey = (combined and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each character, its key is rotated right by 3 within a byte and XORed with the
            // character just produced. Every later character therefore depends on all earlier ones
            // of the same parity, so the characters must be processed in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Lookup table over 0..254. The caller masks its argument with 0xff, so the else branch is
     * reached only for 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 7
      1 -> 172
      2 -> 38
      3 -> 47
      4 -> 1
      5 -> 158
      6 -> 146
      7 -> 144
      8 -> 100
      9 -> 237
      10 -> 209
      11 -> 21
      12 -> 93
      13 -> 182
      14 -> 120
      15 -> 199
      16 -> 45
      17 -> 150
      18 -> 251
      19 -> 95
      20 -> 75
      21 -> 141
      22 -> 234
      23 -> 255
      24 -> 177
      25 -> 12
      26 -> 110
      27 -> 83
      28 -> 112
      29 -> 131
      30 -> 97
      31 -> 244
      32 -> 221
      33 -> 178
      34 -> 80
      35 -> 191
      36 -> 67
      37 -> 195
      38 -> 186
      39 -> 226
      40 -> 26
      41 -> 243
      42 -> 149
      43 -> 175
      44 -> 135
      45 -> 185
      46 -> 151
      47 -> 163
      48 -> 173
      49 -> 210
      50 -> 105
      51 -> 122
      52 -> 201
      53 -> 198
      54 -> 252
      55 -> 123
      56 -> 63
      57 -> 241
      58 -> 246
      59 -> 207
      60 -> 103
      61 -> 129
      62 -> 189
      63 -> 11
      64 -> 19
      65 -> 170
      66 -> 125
      67 -> 190
      68 -> 42
      69 -> 89
      70 -> 87
      71 -> 142
      72 -> 20
      73 -> 88
      74 -> 222
      75 -> 37
      76 -> 227
      77 -> 60
      78 -> 216
      79 -> 228
      80 -> 197
      81 -> 155
      82 -> 154
      83 -> 23
      84 -> 128
      85 -> 165
      86 -> 99
      87 -> 202
      88 -> 74
      89 -> 98
      90 -> 137
      91 -> 86
      92 -> 109
      93 -> 213
      94 -> 196
      95 -> 238
      96 -> 217
      97 -> 174
      98 -> 136
      99 -> 54
      100 -> 235
      101 -> 41
      102 -> 152
      103 -> 225
      104 -> 56
      105 -> 206
      106 -> 108
      107 -> 161
      108 -> 134
      109 -> 25
      110 -> 126
      111 -> 159
      112 -> 43
      113 -> 59
      114 -> 76
      115 -> 58
      116 -> 247
      117 -> 15
      118 -> 6
      119 -> 73
      120 -> 214
      121 -> 176
      122 -> 164
      123 -> 64
      124 -> 51
      125 -> 30
      126 -> 8
      127 -> 90
      128 -> 34
      129 -> 140
      130 -> 44
      131 -> 240
      132 -> 117
      133 -> 133
      134 -> 28
      135 -> 250
      136 -> 66
      137 -> 85
      138 -> 92
      139 -> 224
      140 -> 188
      141 -> 253
      142 -> 33
      143 -> 17
      144 -> 10
      145 -> 192
      146 -> 232
      147 -> 119
      148 -> 200
      149 -> 48
      150 -> 27
      151 -> 248
      152 -> 157
      153 -> 81
      154 -> 0
      155 -> 40
      156 -> 139
      157 -> 35
      158 -> 106
      159 -> 116
      160 -> 91
      161 -> 181
      162 -> 36
      163 -> 24
      164 -> 79
      165 -> 242
      166 -> 249
      167 -> 219
      168 -> 162
      169 -> 55
      170 -> 166
      171 -> 46
      172 -> 184
      173 -> 57
      174 -> 147
      175 -> 143
      176 -> 121
      177 -> 208
      178 -> 187
      179 -> 220
      180 -> 111
      181 -> 114
      182 -> 52
      183 -> 211
      184 -> 39
      185 -> 138
      186 -> 169
      187 -> 96
      188 -> 124
      189 -> 254
      190 -> 18
      191 -> 183
      192 -> 14
      193 -> 215
      194 -> 153
      195 -> 132
      196 -> 107
      197 -> 4
      198 -> 71
      199 -> 72
      200 -> 3
      201 -> 113
      202 -> 77
      203 -> 61
      204 -> 62
      205 -> 205
      206 -> 130
      207 -> 82
      208 -> 171
      209 -> 218
      210 -> 9
      211 -> 203
      212 -> 69
      213 -> 16
      214 -> 148
      215 -> 156
      216 -> 32
      217 -> 2
      218 -> 193
      219 -> 94
      220 -> 78
      221 -> 145
      222 -> 70
      223 -> 5
      224 -> 101
      225 -> 160
      226 -> 204
      227 -> 53
      228 -> 49
      229 -> 167
      230 -> 236
      231 -> 233
      232 -> 13
      233 -> 127
      234 -> 194
      235 -> 180
      236 -> 115
      237 -> 104
      238 -> 29
      239 -> 229
      240 -> 31
      241 -> 84
      242 -> 223
      243 -> 118
      244 -> 50
      245 -> 239
      246 -> 22
      247 -> 230
      248 -> 212
      249 -> 102
      250 -> 179
      251 -> 168
      252 -> 65
      253 -> 68
      254 -> 231
      else -> 245
    }
  }

  /**
   * Assigned only by bindWithModel. Any member that reads it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * Returns false when FrontendProcessInfo reports this process as the controller, and true
   * otherwise.
   */
  override val cwmActionsAllowed: Boolean get() {
    val isHost = FrontendProcessInfo.isController()
    return !isHost
  }

  override fun jumpTo(user: RdUserModel) {
    // Long.toInt() keeps only the low 32 bits of the key literal.
    logger.debug { decryptString(1795265790 - 29382, 1795265790 - 11101, 128172913774069L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Binds connected only for users that have an entry in userProperties. Each binding ends when
    // that connectable user's lifetime ends.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      model.userProperties[connectableUser.user.userId]?.connected?.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Each user is registered as a copy with its name cleaned by sanitizeUser. The registration
    // lasts for as long as the entry stays in the map.
    model.users.view(serviceLifetime) { lt, id, rdUserModel ->
      registerUser(lt, sanitizeUser(rdUserModel))
    }

    // A follower id that has no matching user entry raises IllegalStateException. The user is
    // added to followersList for the lifetime of that follower entry.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val user = model.users[userId]
                 ?: error(decryptString(-216134430 - -8023, -216134430 - -12117, 60542075126782L.toInt()) + userId +
                          decryptString(-216134430 - -8004, -216134430 - -13406, 60542075126782L.toInt()))
      logger.debug {
        decryptString(-216134430 - -8005, -216134430 - -27940, 60542075126782L.toInt()) + user.userId.clientIdValue +
        decryptString(-216134430 - -8002, -216134430 - -4590, 60542075126782L.toInt()) + user.name
      }
      followersList.addUnique(lt, user)
    }
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        logger.debug { decryptString(532930620 + (-28351 and 0xFFFF), -532930620 - 19107, 1270777355942L.toInt()) }
      }
      else {
        logger.debug { decryptString(532930620 + (-28354 and 0xFFFF), 532930620 + 29042, 1270777355942L.toInt()) + userId }
      }

      // A null id, or an id missing from users, clears the lead.
      leadProperty.value = userId?.let { model.users[it] }
    }

    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise

      val userModel = model.users[request.userId]
                      ?: error(decryptString(215610150 + 24938, 215610150 + (-30779 and 0xFFFF), 6704228318030L.toInt()) +
                               request.userId +
                               decryptString(215610150 + 24939, -215610150 - 26173, 6704228318030L.toInt()))
      logger.debug {
        decryptString(215610150 + 24952, 215610150 + (-31119 and 0xFFFF), 6704228318030L.toInt()) + userModel.userId.clientIdValue +
        decryptString(215610150 + 24953, -215610150 - 19262, 6704228318030L.toInt()) + userModel.name
      }

      // Following starts only through the notification's callback, not when the request arrives.
      UserNotifications.askForFollowOtherUser(project, userModel, request.force) {
        startFollowing(userModel)
      }
    }
    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise

      val myId = me.value?.userId
      // A stop request addressed to a different id, or one arriving while me has no value, fails
      // with IllegalStateException.
      check(myId == userId) {
        decryptString(963364500 + (-2967 and 0xFFFF), -963364500 + -(-4752 and 0xFFFF), 79928377955630L.toInt())
      }
      // If nothing is being followed, the request is ignored and no notification is shown.
      if (lead.value != null) {
        logger.debug { decryptString(963364500 + (-2970 and 0xFFFF), 963364500 + (-3438 and 0xFFFF), 79928377955630L.toInt()) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(
        project,
        retarget.fromUser,
        retarget.toUser
      )
    }

    // Enabling is deferred to a later invokeLater run, after every subscription above has been
    // registered.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    // Only the name is changed. userId and colorBucket are copied as they are.
    return RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun startFollowing(user: RdUserModel) {
    // The user is located by value equality. If there are no matches, or more than one, the id is
    // null, so follow is cleared instead of set.
    val userId = model.users.entries.singleOrNull { it.value == user }?.key
    model.follow.value = userId
    // The snapshot is taken after follow is assigned. stopFollowing snapshots before clearing, so
    // that recentLead there keeps the leader being left.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    val leadAtm = Property(lead.value)
    model.follow.value = null
    recentLead = leadAtm
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this fire as a local change, so the followingRequest handler in
    // bindWithModel returns early.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // As in requestFollowing, the cookie makes the local stopFollowingRequest handler skip this
    // fire, which also skips its identity check.
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val thinClientUnattendedHostControlHost = ThinClientUnattendedHostControlHost.getInstance()

    // The chain yields null when there is no unattended-host session or no model or session value
    // yet.
    val session: RemoteControlSession? =
      thinClientUnattendedHostControlHost.session.value?.model?.session?.value

    // Without an active remote control session, and for the host in any case, only the base
    // actions are offered.
    if (session == null || isHost(user)) {
      return super.createUserActions(user)
    }

    // Otherwise the kick action is appended after a separator, following the base actions.
    return super.createUserActions(user) + listOf(
      Separator(),
      createKickAction(session, user)
    )
  }

}
