/*
 * Sends session requests (connect, disconnect, renew, status, generic client requests and
 * one-time-token exchange) to the server URL held in a SessionConfig. Each call builds a request
 * object and passes its target URL, path, method, body, headers and options, with a matching
 * handler, to BaseClient.performRequest. Connect, disconnect, renew and execute read
 * BaseClient.controlFlag(): when it is zero they require a LocalServerInfo config, except execute,
 * which has no config check, and turn HTTP 404 into ErrorWrapperException. Connect and disconnect
 * retry with a reduced payload after an IOException. Messages come from a companion string table,
 * unpacked at class load and decoded lazily.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.remote.connection.requests.ClientRequest
import com.intellij.cwm.remote.connection.requests.ConnectRequestFactory
import com.intellij.cwm.remote.connection.requests.ConnectRetryRequest
import com.intellij.cwm.remote.connection.requests.DisconnectRequest
import com.intellij.cwm.remote.connection.requests.DisconnectRetryRequest
import com.intellij.cwm.remote.connection.requests.OneTimeTokenRequest
import com.intellij.cwm.remote.connection.requests.RenewSessionRequest
import com.intellij.cwm.remote.connection.requests.RequestData
import com.intellij.cwm.remote.connection.requests.StatusRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicConnectPayload
import com.jetbrains.codeWithMe.model.BasicDisconnectPayload
import com.jetbrains.codeWithMe.model.ClientIdentifier
import com.jetbrains.codeWithMe.model.ClientRequestPayload
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.ModelSerializer
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.RenewSessionPayload
import com.jetbrains.codeWithMe.model.StatusRequestPayload
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TransportType
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Every public operation derives its URI from the same config, so a change of server URL in the
 * config is picked up on the next call.
 */
public class SessionClient(private val config: SessionConfig) : BaseClient(config), ConnectionClient {
    @Throws(URISyntaxException::class)
    public override fun getUri(): URI {
        // A new URI is parsed on each call, and a malformed server URL surfaces as
        // URISyntaxException from every operation that calls this.
        return URI(config.getServerUrl())
    }

    public override fun connect(transport: TransportType, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
        // The flag is read once, so the precondition check, the moniker choice and the 404 mapping
        // below all see the same value for this call.
        val controlFlag = BaseClient.controlFlag()
        // With the flag at zero, only a LocalServerInfo config is accepted, because the payload
        // needs its server name and project key.
        if (!(controlFlag != 0) && config !is LocalServerInfo) {
            val message = decodeString(1810469910 + 9280, -1810469910 - 20367, 10237391552694L.toInt())
            throw IllegalArgumentException(message)
        }
        try {
            try {
                val localServerName = (config as LocalServerInfo).getServerName()
                val projectKey = config.getProjectKey()
                // The client moniker is sent only when the flag is zero and a moniker was given;
                // otherwise the payload carries null.
                val clientMoniker = if ((controlFlag != 0 || connectedClientMoniker == null)) null else ClientIdentifier(connectedClientMoniker)
                val localCallerName = if ((connectedUserSubject != null)) ClientIdentifier(connectedUserSubject) else null
                val sessionRequest = ConnectPayload(localServerName, projectKey, transport, connectionClientId, clientMoniker, localCallerName)
                val request = ConnectRequestFactory(this.getUri(), sessionRequest)
                // The handler's result is read but discarded; connect reports success only by
                // returning without an exception.
                super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), ConnectHandler(ModelSerializer.getDefault()), SessionResponse::class, request.getOptions()).first
            } catch (e: ErrorHttpResponseException) {
                // An exception thrown from this inner handler propagates to the outer handlers, so
                // whether it reaches the IOException fallback depends on its type.
                if (!(controlFlag != 0) && e.responseCode == 404) {
                    throw ErrorWrapperException(e.presentableMessage, e)
                } else {
                    // wrapException returns its argument unchanged, so this rethrows the original
                    // exception.
                    throw wrapException(e)
                }
            }
        } catch (e: IOException) {
            val message = decodeString(1810469910 + 9275, -1810469910 - 8848, 10237391552694L.toInt())
            BaseClient.getLogger().info(message, e)
            // The fallback sends only transport and client id, and it is outside any try, so a
            // second failure propagates straight to the caller.
            val request = ConnectRetryRequest(this.getUri(), BasicConnectPayload(transport, connectionClientId))
            super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), ConnectRetryHandler(ModelSerializer.getDefault()), SessionResponse::class, request.getOptions())
        } catch (e: Throwable) {
            // Any failure other than IOException is logged at warn level and rethrown unchanged.
            val message = decodeString(1810469910 + 9274, 1810469910 + 14378, 10237391552694L.toInt())
            BaseClient.getLogger().warn(message, e)
            throw e
        }
    }

    public override fun disconnect(transport: TransportType, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?) {
        // Same flag rules as connect: a non-local config is rejected when the flag is zero, and
        // the moniker is kept only in that case.
        val controlFlag = BaseClient.controlFlag()
        if (!(controlFlag != 0) && config !is LocalServerInfo) {
            val message = decodeString(-933480540 + 47705, 933480540 - 38261, 23417095129367L.toInt())
            throw IllegalArgumentException(message)
        }
        try {
            try {
                val localServerName = (config as LocalServerInfo).getServerName()
                val projectKey = config.getProjectKey()
                val clientMoniker = if ((controlFlag != 0 || disconnectedClientMoniker == null)) null else ClientIdentifier(disconnectedClientMoniker)
                val localCallerName = if ((disconnectedUserSubject != null)) ClientIdentifier(disconnectedUserSubject) else null
                // Unlike connect, the payload also carries the connection time in milliseconds and
                // the disconnect reason.
                val sessionRequest = DisconnectPayload(localServerName, projectKey, transport, connectionTimeMs, disconnectReason, connectionClientId, clientMoniker, localCallerName)
                // The first attempt uses DisconnectRetryRequest and the IOException fallback uses
                // DisconnectRequest, the reverse of what the names suggest next to connect.
                val request = DisconnectRetryRequest(this.getUri(), sessionRequest)
                super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), DisconnectHandler(ModelSerializer.getDefault()), SessionResponse::class, request.getOptions()).first
            } catch (e: ErrorHttpResponseException) {
                if (!(controlFlag != 0) && e.responseCode == 404) {
                    throw ErrorWrapperException(e.presentableMessage, e)
                } else {
                    throw wrapException(e)
                }
            }
        } catch (e: IOException) {
            val message = decodeString(-933480540 + 47706, 933480540 - 47570, 23417095129367L.toInt())
            BaseClient.getLogger().info(message, e)
            // The fallback payload drops server name, project key and both identifiers but keeps
            // timing, reason and client id.
            val request = DisconnectRequest(this.getUri(), BasicDisconnectPayload(transport, connectionTimeMs, disconnectReason, connectionClientId))
            super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), DisconnectRetryHandler(ModelSerializer.getDefault()), SessionResponse::class, request.getOptions())
        } catch (e: Throwable) {
            val message = decodeString(-933480540 + 47707, 933480540 - 41381, 23417095129367L.toInt())
            BaseClient.getLogger().warn(message, e)
            throw e
        }
    }

    public override fun sendRequest(request: ClientRequestPayload): ClientResponse {
        // This uses the error-mapping flag, and the sense is the reverse of connect's: 404 is
        // mapped only when the flag is nonzero.
        val mappingFlag = BaseClient.errorMappingFlag()
        try {
            val request = ClientRequest(this.getUri(), request)
            // The handler's result is cast to ClientResponse, so a handler returning another type
            // fails with ClassCastException here.
            return super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), ClientRequestHandler(ModelSerializer.getDefault()), ClientResponse::class, request.getOptions()).first as ClientResponse
        } catch (e: ErrorHttpResponseException) {
            if (mappingFlag != 0 && e.responseCode == 404) {
                throw ErrorWrapperException(e.presentableMessage, e)
            } else {
                throw wrapException(e)
            }
        }
    }

    public override fun sendStatusRequest(request: StatusRequestPayload): StatusResponse {
        // Same 404 mapping as sendRequest; neither of these methods checks the config type.
        val mappingFlag = BaseClient.errorMappingFlag()
        try {
            val request = StatusRequest(this.getUri(), request)
            return super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), StatusHandler(ModelSerializer.getDefault()), StatusResponse::class, request.getOptions()).first as StatusResponse
        } catch (e: ErrorHttpResponseException) {
            if (mappingFlag != 0 && e.responseCode == 404) {
                throw ErrorWrapperException(e.presentableMessage, e)
            } else {
                throw wrapException(e)
            }
        }
    }

    public override fun renewSession() {
        val controlFlag = BaseClient.controlFlag()
        // Renewal identifies the session by server name and project key alone, so it has the same
        // LocalServerInfo requirement as connect.
        if (!(controlFlag != 0) && config !is LocalServerInfo) {
            val message = decodeString(462021750 + 40216, -462021750 - 55542, 75651091888484L.toInt())
            throw IllegalArgumentException(message)
        } else {
            try {
                val project = RenewSessionPayload((config as LocalServerInfo).getServerName(), config.getProjectKey())
                val request = RenewSessionRequest(this.getUri(), project)
                super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), RenewSessionHandler(ModelSerializer.getDefault()), SessionResponse::class, request.getOptions()).first
            } catch (e: ErrorHttpResponseException) {
                if (!(controlFlag != 0) && e.responseCode == 404) {
                    throw ErrorWrapperException(e.presentableMessage, e)
                } else {
                    throw wrapException(e)
                }
            }
        }
    }

    public override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
        // Token exchange is the only operation that needs a RemoteServerInfo config, and it is
        // refused whenever the flag is nonzero.
        if (!(BaseClient.controlFlag() != 0) && config is RemoteServerInfo) {
            val request = OneTimeTokenRequest(this.getUri(), oneTimeToken)
            // HTTP errors here are not mapped, so ErrorHttpResponseException reaches the caller as
            // it is.
            return super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), OneTimeTokenHandler(ModelSerializer.getDefault()), OneTimeTokenResponse::class, request.getOptions()).first as OneTimeTokenResponse
        } else {
            val message = decodeString(-1697094360 - 12656, 1697094360 + 9242, 107740951726932L.toInt())
            throw IllegalArgumentException(message)
        }
    }

    /**
     * Generic sender with an unchecked cast to TResp: the handler is asked for Any, so a wrong
     * type shows up only where the caller uses the result.
     */
    private fun <TResp> execute(request: RequestData): TResp {
        val controlFlag = BaseClient.controlFlag()
        try {
            return super.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(), ExecuteHandler(ModelSerializer.getDefault()), Any::class, request.getOptions()).first as TResp
        } catch (e: ErrorHttpResponseException) {
            if (!(controlFlag != 0) && e.responseCode == 404) {
                throw ErrorWrapperException(e.presentableMessage, e)
            } else {
                throw wrapException(e)
            }
        }
    }

    private fun wrapException(e: Exception): Exception {
        // Identity function; callers use it so that every non-404 HTTP error is rethrown as the
        // original exception.
        return e
    }

    private companion object {
        // Scrambled string table, unpacked once when the class is loaded
        private val encodedStrings: Array<String?>

        // Cache of strings already decoded by decodeString
        private val decodedStrings: Array<String?>

        /**
         * 256 entries indexed by the low byte of a packed string's first character; decodeString
         * subtracts the entry from both starting keys.
         */
        private val shiftTable = intArrayOf(
            11, 32, 233, 21, 125, 90, 45, 234, 77, 145,
            175, 24, 176, 107, 165, 56, 50, 130, 219, 38,
            179, 121, 236, 1, 18, 191, 220, 118, 162, 27,
            196, 108, 16, 25, 41, 30, 181, 63, 116, 113,
            163, 20, 8, 172, 22, 100, 207, 170, 209, 0,
            152, 97, 245, 64, 129, 210, 36, 189, 197, 153,
            142, 137, 243, 155, 223, 75, 94, 128, 166, 237,
            71, 43, 127, 156, 96, 240, 135, 247, 160, 232,
            198, 101, 183, 99, 136, 230, 3, 217, 65, 92,
            178, 201, 82, 119, 132, 91, 13, 218, 66, 159,
            2, 37, 141, 192, 214, 199, 123, 74, 59, 26,
            105, 54, 106, 53, 157, 208, 17, 251, 244, 95,
            167, 88, 184, 124, 51, 67, 42, 190, 231, 147,
            150, 126, 120, 131, 72, 4, 140, 164, 151, 112,
            144, 206, 23, 35, 76, 47, 98, 93, 182, 62,
            81, 15, 202, 46, 148, 39, 55, 109, 14, 149,
            228, 143, 44, 169, 114, 40, 222, 229, 180, 115,
            104, 158, 12, 221, 212, 168, 204, 57, 60, 87,
            79, 252, 83, 29, 34, 161, 171, 138, 238, 61,
            254, 203, 249, 69, 117, 173, 31, 250, 211, 241,
            242, 33, 84, 188, 19, 134, 86, 193, 186, 224,
            205, 5, 255, 89, 139, 102, 10, 213, 122, 246,
            174, 7, 68, 6, 216, 110, 85, 225, 195, 111,
            48, 185, 52, 227, 239, 226, 253, 133, 80, 58,
            177, 200, 103, 154, 49, 235, 248, 70, 187, 73,
            215, 78, 194, 9, 28, 146
        )

        init {
            // Exactly 17 slots; the two blobs together must hold exactly 17 chunks, or the store
            // below fails with an index error.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk's length is given here; each later length is read from the character
            // that follows the previous chunk.
            var chunkLength = 13
            var position = -1
            var xorBase = 11
            var secondBlob = false
            // Each blob is a sequence of chunks, every chunk followed by the length of the next one
            while (true) {
                // Moving past the length character, or from -1 to 0 at the start of a blob, so
                // that position points at the first character of the chunk.
                position++
                val chunk = blob.substring(position, position + chunkLength)
                strings[count++] = unscramble(chunk, xorBase)
                position += chunkLength
                if (position < blobLength) {
                    // The character's code is the next chunk length, for example a character with
                    // code 20 means the next chunk is 20 characters long.
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                // Switching to the second blob restarts position at -1 with its own first length,
                // 54, and its own XOR base, 57.
                blob = ""
                blobLength = blob.length
                chunkLength = 54
                position = -1
                xorBase = 57
                secondBlob = true
            }
            encodedStrings = strings
            // The decode cache starts empty and is filled slot by slot on first use of each index.
            decodedStrings = arrayOfNulls(17)
        }

        private fun unscramble(chunk: String, xorBase: Int): String {
            val chars = chunk.toCharArray()
            var index = 0
            do {
                // The mask repeats every 7 characters, so index 7 uses the same mask as index 0.
                val mask = when (index % 7) {
                    0 -> 124
                    1 -> 40
                    2 -> 44
                    3 -> 4
                    4 -> 25
                    5 -> 31
                    else -> 85
                }
                // Each character is XORed with xorBase XOR mask; for example, with base 11 at
                // index 0 the key is 11 XOR 124 = 119.
                chars[index] = (chars[index].code xor (xorBase xor mask)).toChar()
                index++
            } while (index < chars.size)
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }

        private fun decodeString(indexKey: Int, charKey: Int, seed: Int): String {
            // The slot index is the low 16 bits of indexKey XOR seed XOR a fixed constant; the
            // caller's two arguments select the string.
            val index = (indexKey xor seed xor 0xfffff8e3.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The first encoded character picks the shift, and because the loop decodes that
                // character in place, the shift depends only on its encoded value.
                val shift = shiftTable[chars[0].code and 0xff]
                val combined = charKey xor seed
                // The low byte of charKey XOR seed gives the key for even positions; minus the
                // shift it is wrapped back into 0..255, for example 10 - 30 = -20 becomes 236.
                var evenKey = (combined and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Bits 8 to 15 of the same value give the key for odd positions, wrapped the same
                // way.
                var oddKey = ((combined and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each even character the key is rotated right by 3 within 8 bits,
                        // so 1 becomes 32, and then XORed with the decoded character, so each
                        // output depends on all earlier even characters.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        // Odd positions keep their own chained key, updated exactly like the even
                        // one.
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The result is cached, so later calls with the same index skip decoding and
                // return the interned string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
