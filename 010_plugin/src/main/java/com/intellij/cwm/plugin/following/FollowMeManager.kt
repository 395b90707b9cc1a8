/*
 * Keeps a registry of collaborating users, their properties and who follows whom, all in reactive
 * maps that other code can observe. registerUser adds a user, reserves a color bucket for them and
 * links the user's connected flag into their properties. It also arranges that when the given
 * lifetime ends, the user, the bucket and every follow entry to or from that user are removed.
 * registerFollower and unregisterFollower edit the follower map, and the query methods only read
 * it. Subclasses supply the thread check that guards registration, lookups and follower edits,
 * plus a callback for retargeted following.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * The constructor lifetime only bounds the flow from users into connectable users; each user's own
 * lifetime is the one passed to registerUser.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
    private var nextId: Int = 0
    private val myUsers: ViewableMap<ClientId, RdUserModel> = ViewableMap()
    private val myUserProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap()
    /**
     * Because the follower is the key, a user follows at most one other user at a time.
     */
    private val myFollowers: ViewableMap<ClientId, ClientId> = ViewableMap()
    private val myConnectableUsers: ViewableMap<ClientId, ConnectableUser> = ViewableMap()
    val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

    init {
        // Every user put into myUsers gets a ConnectableUser whose connected flag starts as true,
        // and removing the user drops that entry again.
        myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
    }

    /**
     * A list rather than a set: each registration adds one entry and its termination removes one
     * occurrence, so a bucket handed out twice stays reserved for the remaining user.
     */
    private val occupiedColorBuckets = mutableListOf<Int>()

    val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
    val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
    /**
     * A snapshot filtered by each user's connected flag at call time; later changes are not
     * reflected.
     */
    val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filter { it.value.connected.value }
    val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

    /**
     * Key follows the value
     */
    val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

    protected abstract fun assertIsDispatchThread()
    /**
     * Called from registerFollower only after the follower map already holds the retargeted entry;
     * the first argument is the user now actually followed.
     */
    protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

    /**
     * Until this runs, getUser(ClientId.localId) fails its check, and the host-related follow
     * queries just return false.
     */
    protected fun initializeHostUser(lifetime: Lifetime) {
        registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
    }

    fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
        // toInt keeps only the low 32 bits of the literal; each seed is paired with the index and
        // key arguments of its decode calls.
        val seed = 11668067695674L.toInt()
        assertIsDispatchThread()

        val clientAlreadyRegistered = myUsers.containsKey(clientId)
        // A clientId may be registered at most once. Kotlin's assert checks only when JVM
        // assertions are enabled, and the message lambda runs only on failure.
        assert(!clientAlreadyRegistered) { decode(1358409480 + 25543, -1358409480 - 31508, seed) + clientId }

        // The bucket is computed against the currently reserved ones and reserved before the model
        // is built.
        val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
        occupiedColorBuckets.add(colorBucket)

        val rdUserId = RdUserId(clientId.value)

        val userProperties = RdUserProperties()
        // The view fires for existing and future entries. It matches by raw clientId value because
        // connectable users are keyed by ClientId while properties use RdUserId. It is set up
        // before the user is inserted so that the entry created through flowInto is caught. The
        // connected flow stops when that entry is removed.
        connectableUsers.view(lifetime) { connectableUserLifetime, event ->
            if (event.key.value == rdUserId.clientIdValue) {
                event.value.connected.flowInto(connectableUserLifetime, userProperties.connected)
            }
        }
        // Properties are published before the user model, so a listener on users can already look
        // them up.
        myUserProperties[rdUserId] = userProperties

        myUsers[clientId] = RdUserModel(rdUserId, userName, colorBucket)

        // The guard skips decoding and concatenation when debug logging is off.
        if (LOG.isDebugEnabled) {
            LOG.debug(decode(1358409480 + 25542, -1358409480 - 46090, seed) + userName +
                      decode(1358409480 + 25541, -1358409480 - 52966, seed) + clientId.value + "", null)
        }

        // Undoes the registration in the order it was set up; it also passes the thread check.
        lifetime.onTermination {
            val removalSeed = 91538003602337L.toInt()
            assertIsDispatchThread()

            val clientAlreadyRegistered = myUsers.containsKey(clientId)
            assert(clientAlreadyRegistered) { decode(634378800 - 21731, -634378800 + 9113, removalSeed) + clientId.value }
            if (LOG.isDebugEnabled) {
                LOG.debug(decode(634378800 - 21730, 634378800 + 5636, removalSeed) + userName +
                          decode(634378800 - 21729, 634378800 - 3690, removalSeed) + clientId.value + "", null)
            }

            occupiedColorBuckets.remove(colorBucket)

            // Removing the user also drops its ConnectableUser, which ends the view lifetime
            // feeding the connected flag.
            myUsers.remove(clientId)
            myUserProperties.remove(rdUserId)

            //if removed user follows other user, just remove following
            myFollowers.remove(clientId)
            //if there is a user following given user, just remove the follower
            for ((k, v) in myFollowers.toList()) {
                if (v == clientId) {
                    myFollowers.remove(k)
                }
            }
        }
    }

    fun getUser(clientId: ClientId): RdUserModel {
        val seed = 19666156663433L.toInt()
        assertIsDispatchThread()
        // checkNotNull throws IllegalStateException for an unknown client.
        return checkNotNull(myUsers[clientId]) { decode(498590280 - 17880, 498590280 - 15474, seed) + clientId }
    }

    fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
        assertIsDispatchThread()
        return myUserProperties[rdUserId]
    }

    @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
    fun getUserProperties(clientId: ClientId): RdUserProperties {
        val seed = 115998423446077L.toInt()
        assertIsDispatchThread()
        return checkNotNull(myUserProperties[RdUserId(clientId.value)]) { decode(53345490 - 40972, 53345490 - 32125, seed) + clientId }
    }

    /**
     * Register the fact that [who] follows [whom].
     */
    fun registerFollower(who: ClientId, whom: ClientId) {
        val seed = 115501528405024L.toInt()
        assertIsDispatchThread()
        assert(who != whom) { decode(-1267840110 - 20662, 1267840110 + 21554, seed) + who }

        // Both lookups throw for an unregistered user before the follower map is touched.
        val userWho = getUser(who)
        val userWhom = getUser(whom)
        LOG.info(decode(-1267840110 - 20659, 1267840110 + 50879, seed) + userWho.name +
                 decode(-1267840110 - 20660, 1267840110 + 40299, seed) + who +
                 decode(-1267840110 - 20689, -1267840110 - 48666, seed) + userWhom.name +
                 decode(-1267840110 - 20690, -1267840110 - 36010, seed) + whom)
        // Read before the write: this is whom's own target. If B follows C and A calls
        // registerFollower(A, B), then previousWhom is C, A ends up following C, and the callback
        // gets (C, A, B's model). If B already follows A, A simply follows B, which gives full
        // sync. Only one hop is resolved, and users already following who keep pointing at who.
        val previousWhom = followers[whom]
        myFollowers[who] = whom

        // Nothing to retarget when whom follows nobody or already follows who
        if (previousWhom == null || previousWhom == who) return

        // Otherwise who follows whom's target transitively
        myFollowers[who] = previousWhom

        onFollowingRetargeted(previousWhom, who, userWhom)
    }

    fun unregisterFollower(who: ClientId) {
        val seed = 15663292766855L.toInt()
        assertIsDispatchThread()

        // Throws if who is unknown; for a known user who follows nobody, the removal does nothing.
        // Followers of who are left as they are.
        val userWho = getUser(who)
        LOG.info(decode(452977920 + 3941, -452977920 + 3767, seed) + userWho.name +
                 decode(452977920 + 3938, 452977920 - 8597, seed) + who +
                 decode(452977920 + 3939, 452977920 - 5144, seed))
        myFollowers.remove(who)
    }

    fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

    fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

    /**
     * Checks only a direct entry, without the thread check; unknown ids simply give false.
     */
    fun isFollowing(who: ClientId, whom: ClientId) = followers[who] == whom

    fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
        return isFollowing(user1, user2) && isFollowing(user2, user1)
    }

    fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
        return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
    }

    /**
     * Scans the whole map on every call; the order follows the map's iteration order.
     */
    fun getFollowers(whom: ClientId): List<ClientId> = followers.filter { it.value == whom }.map { it.key }

    fun getFollowersWithoutHost(whom: ClientId): List<ClientId> = getFollowers(whom).filterNot { it == ClientId.localId }

    companion object {
        /**
         * unmask cycles through these seven values by character position.
         */
        private val CHUNK_MASK = intArrayOf(59, 98, 101, 113, 103, 55, 37)

        /**
         * decode uses the low byte of an encoded string's first char as an index into this
         * 256-entry table.
         */
        private val SUBSTITUTION = intArrayOf(
            247, 110, 240, 252, 181, 25, 142, 243, 18, 130, 155, 171, 96, 249, 58, 53,
            59, 102, 7, 66, 224, 70, 65, 167, 117, 103, 217, 209, 84, 27, 31, 244,
            154, 140, 236, 56, 230, 202, 15, 187, 151, 12, 182, 194, 205, 238, 46, 215,
            245, 169, 228, 184, 106, 124, 30, 235, 206, 78, 104, 185, 255, 156, 40, 168,
            118, 143, 211, 127, 23, 200, 51, 3, 28, 222, 109, 242, 113, 221, 199, 22,
            54, 136, 79, 134, 250, 158, 36, 159, 114, 210, 98, 164, 148, 81, 177, 248,
            35, 175, 133, 72, 189, 13, 43, 172, 145, 208, 231, 241, 5, 75, 149, 101,
            152, 207, 219, 92, 122, 107, 97, 197, 4, 55, 38, 212, 191, 29, 190, 41,
            1, 170, 233, 8, 137, 73, 48, 87, 121, 11, 89, 120, 139, 178, 227, 33,
            213, 39, 160, 162, 86, 60, 195, 115, 90, 64, 88, 93, 193, 166, 174, 225,
            196, 116, 16, 186, 100, 128, 80, 165, 163, 150, 218, 68, 223, 2, 44, 21,
            188, 129, 71, 9, 50, 63, 234, 77, 85, 125, 83, 6, 37, 24, 0, 26,
            105, 119, 126, 161, 251, 179, 94, 42, 99, 214, 17, 146, 32, 204, 61, 111,
            246, 239, 112, 253, 132, 95, 45, 131, 74, 52, 47, 229, 237, 14, 82, 180,
            141, 173, 226, 176, 147, 34, 254, 192, 108, 183, 198, 20, 19, 157, 49, 216,
            220, 57, 153, 123, 10, 91, 67, 232, 76, 201, 69, 62, 203, 138, 135, 144
        )

        /**
         * One slot per message; decodedStrings caches the result of decode per slot.
         */
        private val encodedStrings = arrayOfNulls<String>(33)
        private val decodedStrings = arrayOfNulls<String>(33)

        // Fills the string table from two length-prefixed chunk sequences
        init {
            // Each sequence starts with a fixed first chunk length. Every later length is read
            // from the character right after the previous chunk, and the offset then steps past
            // that length character.
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            var offset = -1
            var xorKey = 72
            var secondPart = false
            while (true) {
                offset++
                encodedStrings[count++] = unmask(data.substring(offset, offset + chunkLength), xorKey)
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                dataLength = data.length
                chunkLength = 13
                offset = -1
                xorKey = 118
                secondPart = true
            }
        }

        private val LOG = Logger.getInstance(FollowMeManager::class.java)

        fun getInstance(project: Project): FollowMeManager = project.service<FollowMeManager>()

        private fun unmask(chunk: String, xorKey: Int): String {
            // Each character is XORed with xorKey combined with the mask value for its position,
            // and the result is interned.
            val chars = chunk.toCharArray()
            var i = 0
            do {
                chars[i] = (chars[i].code xor (xorKey xor CHUNK_MASK[i % 7])).toChar()
                i++
            } while (i < chars.size)
            return String(chars).intern()
        }

        private fun decode(index: Int, key: Int, seed: Int): String {
            // The slot is the low 16 bits of index XOR seed XOR a constant; callers' pairs must
            // land in 0 to 32, or the array access fails.
            val slot = (index xor seed xor 0xffffaef1.toInt()) and 0xffff
            decodedStrings[slot]?.let { return it }
            // Every slot read here must have been filled by the companion init.
            val chars = encodedStrings[slot]!!.toCharArray()
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = key xor seed
            // Masks start from the low and second bytes of key XOR seed minus the table shift,
            // wrapped into 0 to 255. For example, a low byte of 5 with a shift of 9 gives -4,
            // which becomes 252.
            var evenMask = (mixed and 0xff) - shift
            if (evenMask < 0) evenMask += 256
            var oddMask = ((mixed and 0xffff) ushr 8) - shift
            if (oddMask < 0) oddMask += 256
            // Even and odd positions use separate running masks. After each use, a mask is rotated
            // right by 3 within a byte and XORed with the decoded char, so each char depends on
            // the earlier chars of the same parity.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenMask).toChar()
                    evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddMask).toChar()
                    oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Caches the decoded string so later calls for the same slot return it without redoing
            // the work.
            decodedStrings[slot] = result
            return result
        }
    }
}
