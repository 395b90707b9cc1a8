/*
 * Decides whether the current user holds a usable license for any of the plugin codes returned by
 * CwmUtil. It asks the LicensingFacade for a stamp per plugin code, and in the stricter check
 * verifies that stamp by its prefix: a license key, a signed timestamp with a certificate chain,
 * or an expiry time that only counts in EAP builds. Most library calls and all literal strings are
 * reached indirectly, through MemberLookup with numeric identifiers and through the companion's
 * decodeString. The companion fills its encoded string table once at class initialization, and
 * each decoded string is cached on first use.
 */
package com.intellij.cwm.O.v.V

import com.intellij.cwm.core.license.stamp.LicenseStamps
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseKey
import com.jetbrains.codeWithMe.model.MemberLookup
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

/**
 * The constructor is private, so no code outside this class can create an instance.
 */
class LicensingChecker private constructor() {

  /**
   * Read on every access; the registry key is decoded on the first call and served from the cache
   * afterwards.
   */
  val isEnabled get() = Registry.`is`(decodeString(1165605510 - 22201, -1165605510 - -22796, 97279843692246L.toInt()))

  fun getPlugins(): List<String> = CwmUtil.getPluginCodes()

  /**
   * Returns true once any plugin code gets a non-null stamp from the facade; an empty plugin list,
   * a null control token or a null facade for every plugin all give false. Unlike isLicenseValid,
   * exceptions thrown here reach the caller.
   */
  fun checkLicense(): Boolean {
    val token = CwmUtil.getControlToken()

    for (plugin in getPlugins()) {
      val stamps = MemberLookup.findField(-3205574680510521772, 72217559945527).get(null) as LicenseStamps
      val code = plugin
      var stamp: String? = null
      if (token != null) {
        val facade = try {
          MemberLookup.findMethod(-3205441480259932242, 72217559945527).invoke(null, *MemberLookup.noArgs())
        }
        catch (e: InvocationTargetException) {
          // Rethrowing the wrapped exception makes callers see the original failure rather than
          // the reflection wrapper.
          throw e.targetException
        } as LicensingFacade?
        if (facade != null) {
          stamp = try {
            MemberLookup.findMethod(-3205878734828863603, 72217559945527).invoke(facade, *MemberLookup.argsOf(code))
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          } as String?
        }
      }
      if (stamp != null) return true
    }
    return false
  }

  fun isLicenseValid(): Boolean {
    // Returns false for a null token, a null facade or a null stamp, then tries the three stamp
    // prefixes in a fixed order; the first prefix that matches decides the result.
    fun checkPlugin(token: String?, code: String): Boolean {
      if (token == null) return false

      val facade = MemberLookup.findMethod(
        -6435975996966397309,
        118423374570522
      ).invoke(null, *MemberLookup.noArgs()) as LicensingFacade?
      if (facade == null) return false

      val stamp = MemberLookup.findMethod(-6435850179208377696, 118423374570522).invoke(facade, *MemberLookup.argsOf(code)) as String?
      if (stamp == null) return false

      val license = stamp
      val prefix1 = MemberLookup.findMethod(-6435892988202605873, 118423374570522)
        .invoke(null, *MemberLookup.argsOf(118423374570522 xor 0x3d541d1447a9)) as String
      if (license.startsWith(prefix1)) {
        val payload = license.substring(prefix1.length)

        // The payload after the first prefix is wrapped in a LicenseKey and checked against the
        // plugin code; that Boolean is the final answer for this format.
        val valid = MemberLookup.findMethod(-6435666034218053257, 118423374570522).invoke(
          LicenseKey(payload),
          *MemberLookup.argsOf(code)
        ) as Boolean
        return valid
      }
      else {
        val prefix2 = MemberLookup.findMethod(-6435716635989722163, 118423374570522)
          .invoke(null, *MemberLookup.argsOf(118423374570522 xor 0xe350c2ad753)) as String
        if (license.startsWith(prefix2)) {
          val payload = license.substring(prefix2.length)

          // Fields are read by position: 0 expected value, 1 timestamp, 2 signed value, 3
          // algorithm, 4 signature, 5 leaf certificate, 6 onward chain certificates. Fewer than
          // six fields, a non-numeric timestamp or bad Base64 throws, which the runCatching around
          // checkPlugin turns into false.
          val parts = payload.split("")

          val decoder = MemberLookup.findMethod(-6436665955433757098, 118423374570522).invoke(null, *MemberLookup.noArgs()) as Base64.Decoder
          val expectedValue = parts[0]
          val timestamp = parts[1].toLong()
          val signedValue = parts[2]
          val algorithm = parts[3]
          val signatureText = parts[4]
          val signatureBytes = decoder.decode(signatureText.toByteArray(StandardCharsets.UTF_8))
          val certificateText = parts[5]
          val certificateBytes = decoder.decode(certificateText.toByteArray(StandardCharsets.UTF_8))
          val chain = ArrayList<ByteArray>()

          // Every field from index 6 to the end becomes one decoded chain entry; with exactly six
          // fields the chain is empty.
          var index = 6
          while (index < parts.size) {
            val chainEntry = decoder.decode(parts[index].toByteArray(StandardCharsets.UTF_8))
            chain.add(chainEntry)
            ++index
          }

          // The Signature instance is created from the algorithm name carried in the stamp itself.
          val signature = MemberLookup.findMethod(-6436763679664844562, 118423374570522).invoke(null, *MemberLookup.argsOf(algorithm)) as Signature
          val trustedRoot1 = MemberLookup.findMethod(-6436536323862024529, 118423374570522)
            .invoke(null, *MemberLookup.argsOf(118423374570522 xor 0x59ddda8ca041)) as String
          val trustedRoot2 = MemberLookup.findMethod(-6436625733534787601, 118423374570522)
            .invoke(null, *MemberLookup.argsOf(118423374570522 xor 0x4131290e866)) as String
          // The two root strings are passed as UTF-8 bytes; the certificate in field 5 and the
          // chain are checked against these roots.
          val trustedRoots = arrayOf(trustedRoot1.toByteArray(StandardCharsets.UTF_8), trustedRoot2.toByteArray(StandardCharsets.UTF_8))
          val chainVerifier = CertificateVerifier(trustedRoots.toList())

          // The verifier receives the leaf certificate bytes, the chain and true. The
          // X509Certificate taken from its result is then handed to the Signature object.
          val validatedChain = MemberLookup.findMethod(-6436360166000027856, 118423374570522)
            .invoke(chainVerifier, *MemberLookup.argsOf(certificateBytes, chain, true))
          val certificate = MemberLookup.findMethod(-6436427214342182939, 118423374570522)
            .invoke(validatedChain, *MemberLookup.noArgs()) as X509Certificate
          MemberLookup.findMethod(-6436231371511745096, 118423374570522).invoke(signature, *MemberLookup.argsOf(certificate as Certificate))

          // The text fed to the signature is the timestamp's decimal digits followed by the signed
          // value, so both fields are covered by the signature.
          val signedText = timestamp.toString() + "" + signedValue
          MemberLookup.findMethod(-6436286088756861332, 118423374570522)
            .invoke(signature, *MemberLookup.argsOf(signedText.toByteArray(StandardCharsets.UTF_8)))

          val verified = MemberLookup.findMethod(-6439496765090923744, 118423374570522)
            .invoke(signature, *MemberLookup.argsOf(signatureBytes)) as Boolean
          // Both conditions must hold: a valid signature over a value other than the expected one
          // is rejected too.
          if (!verified || expectedValue != signedValue) return false

          // The signed timestamp must lie within the allowed distance from the current time
          val now = MemberLookup.findMethod(-6498610098424635189, 118423374570522).invoke(null, *MemberLookup.noArgs()) as Long
          val maxAge = MemberLookup.findMethod(-6439547074878302166, 118423374570522)
            .invoke(null, *MemberLookup.argsOf(118423374570522 xor 0x44cd083844d1)) as Long
          // Because of abs, a timestamp ahead of the clock is accepted as well. Example: now 1000,
          // timestamp 1300, maxAge 500 gives 300 < 500, so valid; a gap exactly equal to maxAge
          // fails.
          return abs(now - timestamp) < maxAge
        }

        val prefix3 = MemberLookup.findMethod(
          -6439320728473499100,
          118423374570522
        ).invoke(null, *MemberLookup.argsOf(118423374570522 xor 0x2b3a6d95451b)) as String
        // This format is accepted only in EAP builds; elsewhere a stamp with this prefix falls
        // through to false.
        if (license.startsWith(prefix3) && ApplicationInfoImpl.getShadowInstance().isEAP) {
          val payload = license.substring(prefix3.length)

          // The payload is read as milliseconds since the epoch and is valid while the current
          // time is strictly earlier.
          return Date().before(Date(payload.toLong()))
        }
        else {
          // A stamp matching none of the three prefixes is never valid.
          return false
        }
      }
    }

    // The token is fetched once and shared by every plugin check in the loop.
    val token = CwmUtil.getControlToken()

    for (plugin in getPlugins()) {
      val code = plugin
      // Any failure while checking a plugin counts as an invalid license for it
      val isValid = runCatching { checkPlugin(token, code) }.getOrElse { false }
      // The first plugin that passes ends the search; later plugins are not checked.
      if (isValid) return true
    }
    return false
  }

  companion object {
    /**
     * Holds nine raw entries filled during class initialization; decodedStrings is a cache at the
     * same indexes.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      // The second call writes from the slot index returned by the first, so the two data blocks
      // fill consecutive slots.
      val count = unpackStrings("".intern(), '\u0018'.code, 37, strings, 0)
      unpackStrings("".intern(), '\u000b'.code, 49, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Splits length-prefixed segments of the data and XOR-decodes each one into the target array
    private fun unpackStrings(data: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // The first segment's length comes from firstLength; after each segment, the code of the
      // next character is the length of the following one. The return value is the index just past
      // the last slot written.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The salt cycles with the character position. Example: position 8 gives 8 % 7 = 1, salt
          // 103, and with mask 37 the character is XORed with 37 xor 103 = 66.
          val salt = when (index % 7) {
            0 -> 73
            1 -> 103
            2 -> 44
            3 -> 22
            4 -> 9
            5 -> 111
            else -> 32
          }
          chars[index] = (chars[index].code xor (mask xor salt)).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        // Parsing stops once the offset reaches the end of the data; a length byte is only read
        // while data remains.
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    // Decodes the stored string selected by the arguments once and caches the result
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits form the index, and the result must fall in 0..8 or the array access
      // throws.
      val index = (selector xor key xor 0xffff8d1b.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift is picked by the low byte of the first stored character, with 22 for any byte
        // the table does not list.
        val shift = when (chars[0].code and 0xff) {
          0 -> 38; 1 -> 85; 2 -> 212; 3 -> 57; 4 -> 219; 5 -> 157; 6 -> 225; 7 -> 142
          8 -> 93; 9 -> 131; 10 -> 199; 11 -> 223; 12 -> 136; 13 -> 188; 14 -> 17; 15 -> 63
          16 -> 74; 17 -> 4; 18 -> 222; 19 -> 55; 20 -> 91; 21 -> 177; 22 -> 243; 23 -> 207
          24 -> 202; 25 -> 247; 26 -> 2; 27 -> 68; 28 -> 140; 29 -> 47; 30 -> 73; 31 -> 176
          32 -> 171; 33 -> 227; 34 -> 175; 35 -> 16; 36 -> 80; 37 -> 115; 38 -> 195; 39 -> 193
          40 -> 246; 41 -> 182; 42 -> 70; 43 -> 203; 44 -> 34; 45 -> 45; 46 -> 239; 47 -> 111
          48 -> 120; 49 -> 96; 50 -> 58; 51 -> 18; 52 -> 185; 53 -> 194; 54 -> 135; 55 -> 0
          56 -> 220; 57 -> 166; 58 -> 253; 59 -> 72; 60 -> 248; 61 -> 234; 62 -> 78; 63 -> 33
          64 -> 224; 65 -> 121; 66 -> 103; 67 -> 236; 68 -> 174; 69 -> 109; 70 -> 53; 71 -> 31
          72 -> 20; 73 -> 161; 74 -> 86; 75 -> 97; 76 -> 88; 77 -> 249; 78 -> 13; 79 -> 11
          80 -> 165; 81 -> 9; 82 -> 118; 83 -> 69; 84 -> 233; 85 -> 192; 86 -> 252; 87 -> 147
          88 -> 168; 89 -> 141; 90 -> 26; 91 -> 61; 92 -> 128; 93 -> 107; 94 -> 110; 95 -> 217
          96 -> 255; 97 -> 216; 98 -> 238; 99 -> 251; 100 -> 19; 101 -> 208; 102 -> 65; 103 -> 200
          104 -> 198; 105 -> 71; 106 -> 197; 107 -> 75; 108 -> 102; 109 -> 226; 110 -> 41; 111 -> 108
          112 -> 152; 113 -> 151; 114 -> 76; 115 -> 50; 116 -> 49; 117 -> 90; 118 -> 14; 119 -> 228
          120 -> 129; 121 -> 167; 122 -> 125; 123 -> 10; 124 -> 40; 125 -> 127; 126 -> 189; 127 -> 213
          128 -> 56; 129 -> 7; 130 -> 116; 131 -> 134; 132 -> 1; 133 -> 250; 134 -> 104; 135 -> 59
          136 -> 162; 137 -> 95; 138 -> 218; 139 -> 191; 140 -> 48; 141 -> 150; 142 -> 15; 143 -> 244
          144 -> 241; 145 -> 179; 146 -> 186; 147 -> 5; 148 -> 28; 149 -> 173; 150 -> 211; 151 -> 105
          152 -> 119; 153 -> 206; 154 -> 106; 155 -> 214; 156 -> 145; 157 -> 46; 158 -> 163; 159 -> 138
          160 -> 159; 161 -> 130; 162 -> 137; 163 -> 209; 164 -> 30; 165 -> 52; 166 -> 232; 167 -> 245
          168 -> 164; 169 -> 122; 170 -> 184; 171 -> 205; 172 -> 230; 173 -> 254; 174 -> 201; 175 -> 132
          176 -> 149; 177 -> 146; 178 -> 60; 179 -> 101; 180 -> 43; 181 -> 112; 182 -> 123; 183 -> 160
          184 -> 235; 185 -> 210; 186 -> 79; 187 -> 204; 188 -> 92; 189 -> 154; 190 -> 3; 191 -> 190
          192 -> 133; 193 -> 21; 194 -> 113; 195 -> 51; 196 -> 37; 197 -> 8; 198 -> 180; 199 -> 172
          200 -> 99; 201 -> 169; 202 -> 64; 203 -> 242; 204 -> 54; 205 -> 237; 206 -> 114; 207 -> 66
          208 -> 100; 209 -> 98; 210 -> 94; 211 -> 87; 212 -> 240; 213 -> 221; 214 -> 144; 215 -> 170
          216 -> 153; 217 -> 35; 218 -> 229; 219 -> 158; 220 -> 89; 221 -> 83; 222 -> 62; 223 -> 25
          224 -> 124; 225 -> 44; 226 -> 126; 227 -> 29; 228 -> 42; 229 -> 143; 230 -> 181; 231 -> 196
          232 -> 24; 233 -> 117; 234 -> 81; 235 -> 23; 236 -> 215; 237 -> 82; 238 -> 148; 239 -> 156
          240 -> 67; 241 -> 139; 242 -> 27; 243 -> 39; 244 -> 187; 245 -> 231; 246 -> 32; 247 -> 12
          248 -> 77; 249 -> 155; 250 -> 36; 251 -> 6; 252 -> 178; 253 -> 84; 254 -> 183
          else -> 22
        }
        // The even and odd keys come from the low byte and the second byte of seed xor key, minus
        // the shift and wrapped into 0..255. Example: low byte 10 with shift 38 gives -28 + 256 =
        // 228.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character the key is rotated right by 3 within eight bits and XORed with
            // the character just decoded. Each output therefore depends on the earlier outputs at
            // the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Stored so later calls with the same index skip decoding; the result depends only on the
        // stored entry and the arguments.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
