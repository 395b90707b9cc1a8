/*
 * Concatenates a collection of byte arrays and appends a fixed trailer. The trailer comes from a
 * string table whose entries are decoded on first use with a seeded rolling XOR. Within the class,
 * joinBytes calls decodeString with constant integers, and decodeString turns them into a 16-bit
 * table index and two starting seeds. The shared static arrays strArr and decodedStrings are
 * indexed by that same key, so the second array works as a memo that later calls read instead of
 * decoding again. Two small helpers handle exceptions: one hands back its argument unchanged, and
 * one throws a Throwable without the compiler requiring a checked declaration.
 */
package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

// Static helpers that join byte arrays and decode the class's obfuscated string table.
public class CertPathBuilder {
    private static final String certType;

    private static final BouncyCastleProvider provider;
    /**
     * Encoded table entries, read by decodeString at the computed key; an entry must hold at least
     * one char, because its first char selects the seed offset.
     */
    private static final String[] strArr;
    /**
     * Memo parallel to strArr and indexed by the same key; a null slot means the entry has not
     * been decoded yet. Both arrays must be long enough for every key a caller can produce, which
     * can be anything from 0 to 65535, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] decodedStrings;

    /**
     * Writes each array in the collection's iteration order, then the UTF-8 bytes of a decoded
     * table entry, and returns the combined bytes. An empty collection yields only the trailer
     * bytes. A null element makes the write fail with a NullPointerException before anything is
     * returned.
     */
    private static byte[] joinBytes(Collection<byte[]> collection) {
        long j;
        try {
            // Only its low 32 bits matter, because the value is cast to int when passed as the
            // third decodeString argument.
            j = 44006189419021L;
            // The buffer grows as needed, so the total size does not have to be known in advance.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (byte[] bytes : collection) {
                byteArrayOutputStream.write(bytes);
            }

            // The two int sums are plain constant arithmetic: 45481290 + 17026 is 45498316 and
            // 45481290 + 3128 is 45484418. The first goes to the key calculation and the second to
            // the seed calculation. The trailer is written after all collection bytes, so it
            // always ends the result.
            byteArrayOutputStream.write(decodeString(45481290 + 17026, 45481290 + 3128, (int) j).getBytes(StandardCharsets.UTF_8));
            // Returns a fresh copy of the buffer contents, so the caller never shares the stream's
            // internal array.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e7) {
            // ByteArrayOutputStream inherits the IOException declaration from
            // OutputStream.write(byte[]); wrapping it unchecked keeps joinBytes free of a throws
            // clause.
            throw new RuntimeException(e7);
        }
    }

    /**
     * Identity helper: returns the same exception object without wrapping or copying it.
     */
    private static Exception toException(Exception th) {
        return th;
    }

    // Decodes an entry of the string table once and caches the interned result.
    private static String decodeString(int param1, int param2, int param3) {
        // Only param1 and param3 feed the key, and only param2 and param3 feed the seeds. The
        // result is masked to 16 bits, so the key is always 0 to 65535 however large the inputs.
        // Example: param1 = 0x12345 and param3 = 0 give (0x12345 ^ 0xfffff5d0) & 0xFFFF = 0x2345 ^
        // 0xF5D0 = 0xD695, which is 54933.
        var key = (param1 ^ param3 ^ 0xfffff5d0) & 0x0000FFFF;
        // The cache is keyed only by the index. After an entry is decoded, later calls with the
        // same key return the stored string even if their param2 or param3 would have produced
        // different seeds.
        var decodedStr = decodedStrings[key];
        // The check and the store are not synchronized. Two threads can both see null and decode
        // the same entry, and each then writes its own result into the slot.
        if (decodedStr == null) {
            // toCharArray gives a private copy, so the XOR pass below changes only this local
            // array, never the stored entry.
            char[] charArray = strArr[key].toCharArray();
            // Uses only the low byte of the first char to choose the seed offset from the switch,
            // so c is always 0 to 255. That same first char is also XORed in the loop like every
            // other position, so it is part of the decoded output too.
            int c = charArray[0] & 0x000000FF;
            int i6;
            // Maps the selector byte to a seed offset i6 between 0 and 255; the offset is then
            // subtracted from both seed bytes below.
            switch (c) {
                case 0:
                    i6 = 1;
                    break;
                case 1:
                    i6 = 0x000000B5;
                    break;
                case 2:
                    i6 = 0x0000001F;
                    break;
                case 3:
                    i6 = 0x000000EF;
                    break;
                case 4:
                    i6 = 0x00000006;
                    break;
                case 5:
                    i6 = 0x00000081;
                    break;
                case 6:
                    i6 = 0x00000053;
                    break;
                case 7:
                    i6 = 0x000000AD;
                    break;
                case 8:
                    i6 = 0x000000DB;
                    break;
                case 9:
                    i6 = 0x000000E6;
                    break;
                case 10:
                    i6 = 0x000000A5;
                    break;
                case 11:
                    i6 = 0x000000B8;
                    break;
                case 12:
                    i6 = 0x00000094;
                    break;
                case 13:
                    i6 = 0x00000042;
                    break;
                case 14:
                    i6 = 0x0000007A;
                    break;
                case 15:
                    i6 = 0x000000D9;
                    break;
                case 16:
                    i6 = 0x00000071;
                    break;
                case 17:
                    i6 = 0x000000B2;
                    break;
                case 18:
                    i6 = 0x00000097;
                    break;
                case 19:
                    i6 = 0x000000E3;
                    break;
                case 20:
                    i6 = 0x00000012;
                    break;
                case 21:
                    i6 = 0x0000003D;
                    break;
                case 22:
                    i6 = 0x0000001A;
                    break;
                case 23:
                    i6 = 0x000000E7;
                    break;
                case 24:
                    i6 = 0x0000004A;
                    break;
                case 25:
                    i6 = 0x0000005D;
                    break;
                case 26:
                    i6 = 0x0000003B;
                    break;
                case 27:
                    i6 = 0x00000036;
                    break;
                case 28:
                    i6 = 0x000000BF;
                    break;
                case 29:
                    i6 = 0x00000083;
                    break;
                case 30:
                    i6 = 0x000000E9;
                    break;
                case 31:
                    i6 = 0x00000029;
                    break;
                case 32:
                    i6 = 0x00000008;
                    break;
                case 33:
                    i6 = 0x00000002;
                    break;
                case 34:
                    i6 = 0x000000DD;
                    break;
                case 35:
                    i6 = 0x000000F2;
                    break;
                case 36:
                    i6 = 47;
                    break;
                case 37:
                    i6 = 0x000000A4;
                    break;
                case 38:
                    i6 = 0x00000077;
                    break;
                case 39:
                    i6 = 0x0000006C;
                    break;
                case 40:
                    i6 = 0x0000009F;
                    break;
                case 41:
                    i6 = 0x000000EE;
                    break;
                case 42:
                    i6 = 65;
                    break;
                case 43:
                    i6 = 0x00000088;
                    break;
                case 44:
                    i6 = 0x00000015;
                    break;
                case 45:
                    i6 = 0x000000F3;
                    break;
                case 46:
                    i6 = 0x000000AA;
                    break;
                case 47:
                    i6 = 0x00000035;
                    break;
                case 48:
                    i6 = 0x00000046;
                    break;
                case 49:
                    i6 = 0x0000004F;
                    break;
                case 50:
                    i6 = 0x000000ED;
                    break;
                case 51:
                    i6 = 240;
                    break;
                case 52:
                    i6 = 0x00000043;
                    break;
                case 53:
                    i6 = 0x000000A3;
                    break;
                case 54:
                    i6 = 0x000000F5;
                    break;
                case 55:
                    i6 = 0x0000006F;
                    break;
                case 56:
                    i6 = 88;
                    break;
                case 57:
                    i6 = 0x000000C6;
                    break;
                case 58:
                    i6 = 103;
                    break;
                case 59:
                    i6 = 0x00000089;
                    break;
                case 60:
                    i6 = 0x000000BB;
                    break;
                case 61:
                    i6 = 0x000000DF;
                    break;
                case 62:
                    i6 = 0x000000C4;
                    break;
                case 63:
                    i6 = 0x00000065;
                    break;
                case 64:
                    i6 = 0x000000A2;
                    break;
                case 65:
                    i6 = 0x000000FA;
                    break;
                case 66:
                    i6 = 0x0000001B;
                    break;
                case 67:
                    i6 = 0x000000A1;
                    break;
                case 68:
                    i6 = 0x000000D0;
                    break;
                case 69:
                    i6 = 0x000000D5;
                    break;
                case 70:
                    i6 = 0x000000A6;
                    break;
                case 71:
                    i6 = 0x00000087;
                    break;
                case 72:
                    i6 = 0x000000A0;
                    break;
                case 73:
                    i6 = 0x0000000F;
                    break;
                case 74:
                    i6 = 0x000000B7;
                    break;
                case 75:
                    i6 = 0x000000D3;
                    break;
                case 76:
                    i6 = 0x0000008A;
                    break;
                case 77:
                    i6 = 0x000000CB;
                    break;
                case 78:
                    i6 = 0x000000DA;
                    break;
                case 79:
                    i6 = 0x0000001D;
                    break;
                case 80:
                    i6 = 0x0000002C;
                    break;
                case 81:
                    i6 = 0x000000D2;
                    break;
                case 82:
                    i6 = 0x00000009;
                    break;
                case 83:
                    i6 = 0x00000032;
                    break;
                case 84:
                    i6 = 0x00000070;
                    break;
                case 85:
                    i6 = 0x00000007;
                    break;
                case 86:
                    i6 = 0x00000023;
                    break;
                case 87:
                    i6 = 100;
                    break;
                case 88:
                    i6 = 0x0000009C;
                    break;
                case 89:
                    i6 = 0x00000019;
                    break;
                case 90:
                    i6 = 0x00000055;
                    break;
                case 91:
                    i6 = 0x0000008F;
                    break;
                case 92:
                    i6 = 0x00000059;
                    break;
                case 93:
                    i6 = 0x00000073;
                    break;
                case 94:
                    i6 = 0x000000BD;
                    break;
                case 95:
                    i6 = 0x0000008C;
                    break;
                case 96:
                    i6 = 0x0000008B;
                    break;
                case 97:
                    i6 = 0x000000C5;
                    break;
                case 98:
                    i6 = 0x000000B1;
                    break;
                case 99:
                    i6 = 0x00000005;
                    break;
                case 100:
                    i6 = 0x00000025;
                    break;
                case 101:
                    i6 = 0x00000050;
                    break;
                case 102:
                    i6 = 0x00000052;
                    break;
                case 103:
                    i6 = 0x0000004D;
                    break;
                case 104:
                    i6 = 0x00000049;
                    break;
                case 105:
                    i6 = 0x000000E1;
                    break;
                case 106:
                    i6 = 0x000000C3;
                    break;
                case 107:
                    i6 = 0x0000006A;
                    break;
                case 108:
                    i6 = 0x00000045;
                    break;
                case 109:
                    i6 = 0x0000006B;
                    break;
                case 110:
                    i6 = 0x00000011;
                    break;
                case 111:
                    i6 = 0x000000C2;
                    break;
                case 112:
                    i6 = 64;
                    break;
                case 113:
                    i6 = 0x000000EA;
                    break;
                case 114:
                    i6 = 0x00000084;
                    break;
                case 115:
                    i6 = 0x00000010;
                    break;
                case 116:
                    i6 = 0x000000F7;
                    break;
                case 117:
                    i6 = 0x000000A9;
                    break;
                case 118:
                    i6 = 0x0000000C;
                    break;
                case 119:
                    i6 = 235;
                    break;
                case 120:
                    i6 = 0x00000096;
                    break;
                case 121:
                    i6 = 0x00000013;
                    break;
                case 122:
                    i6 = 0x000000CD;
                    break;
                case 123:
                    i6 = 0x000000C8;
                    break;
                case 124:
                    i6 = 0x0000001E;
                    break;
                case 125:
                    i6 = 0x0000003f;
                    break;
                case 126:
                    i6 = 0x00000028;
                    break;
                case 127:
                    i6 = 0x000000C1;
                    break;
                case 128:
                    i6 = 0x00000091;
                    break;
                case 129:
                    i6 = 0x0000002B;
                    break;
                case 130:
                    i6 = 0x00000079;
                    break;
                case 131:
                    i6 = 0x00000003;
                    break;
                case 132:
                    i6 = 0x00000093;
                    break;
                case 133:
                    i6 = 0x000000B9;
                    break;
                case 134:
                    i6 = 0x000000C9;
                    break;
                case 135:
                    i6 = 0x0000008E;
                    break;
                case 136:
                    i6 = 0x00000020;
                    break;
                case 137:
                    i6 = 0x00000047;
                    break;
                case 138:
                    i6 = 0x000000AB;
                    break;
                case 139:
                    i6 = 0x0000009E;
                    break;
                case 140:
                    i6 = 0x00000086;
                    break;
                case 141:
                    i6 = 0x00000033;
                    break;
                case 142:
                    i6 = 0x000000C0;
                    break;
                case 143:
                    i6 = 0x000000AE;
                    break;
                case 144:
                    i6 = 56;
                    break;
                case 145:
                    i6 = 0x0000004C;
                    break;
                case 146:
                    i6 = 0x00000090;
                    break;
                case 147:
                    i6 = 0x000000F4;
                    break;
                case 148:
                    i6 = 0x0000009D;
                    break;
                case 149:
                    i6 = 0x000000CF;
                    break;
                case 150:
                    i6 = 0x0000005A;
                    break;
                case 151:
                    i6 = 0x00000075;
                    break;
                case 152:
                    i6 = 246;
                    break;
                case 153:
                    i6 = 0x0000002E;
                    break;
                case 154:
                    i6 = 175;
                    break;
                case 155:
                    i6 = 0x000000B4;
                    break;
                case 156:
                    i6 = 0x00000092;
                    break;
                case 157:
                    i6 = 0x0000005E;
                    break;
                case 158:
                    i6 = 0x00000074;
                    break;
                case 159:
                    i6 = 72;
                    break;
                case 160:
                    i6 = 229;
                    break;
                case 161:
                    i6 = 0x00000030;
                    break;
                case 162:
                    i6 = 0x00000051;
                    break;
                case 163:
                    i6 = 186;
                    break;
                case 164:
                    i6 = 0x000000FB;
                    break;
                case 165:
                    i6 = 236;
                    break;
                case 166:
                    i6 = 0x000000D8;
                    break;
                case 167:
                    i6 = 0x00000039;
                    break;
                case 168:
                    i6 = 0x00000082;
                    break;
                case 169:
                    i6 = 0x000000B3;
                    break;
                case 170:
                    i6 = 0x00000022;
                    break;
                case 171:
                    i6 = 199;
                    break;
                case 172:
                    i6 = 0x00000024;
                    break;
                case 173:
                    i6 = 0x0000001C;
                    break;
                case 174:
                    i6 = 0x0000007D;
                    break;
                case 175:
                    i6 = 0x000000E0;
                    break;
                case 176:
                    i6 = 0x000000B6;
                    break;
                case 177:
                    i6 = 0x000000F8;
                    break;
                case 178:
                    i6 = 0x000000E4;
                    break;
                case 179:
                    i6 = 0x000000CC;
                    break;
                case 180:
                    i6 = 60;
                    break;
                case 181:
                    i6 = 0x000000E8;
                    break;
                case 182:
                    i6 = 0x0000008D;
                    break;
                case 183:
                    i6 = 86;
                    break;
                case 184:
                    i6 = 0x0000005B;
                    break;
                case 185:
                    i6 = 0x0000007F;
                    break;
                case 186:
                    i6 = 155;
                    break;
                case 187:
                    i6 = 0x000000DE;
                    break;
                case 188:
                    i6 = 49;
                    break;
                case 189:
                    i6 = 0x000000FD;
                    break;
                case 190:
                    i6 = 0x000000FC;
                    break;
                case 191:
                    i6 = 58;
                    break;
                case 192:
                    i6 = 0x00000080;
                    break;
                case 193:
                    i6 = 0x00000099;
                    break;
                case 194:
                    i6 = 0x00000085;
                    break;
                case 195:
                    i6 = 0x00000063;
                    break;
                case 196:
                    i6 = 0x00000054;
                    break;
                case 197:
                    i6 = 0x000000BE;
                    break;
                case 198:
                    i6 = 0x0000007B;
                    break;
                case 199:
                    i6 = 0x0000002D;
                    break;
                case 200:
                    i6 = 0x00000066;
                    break;
                case 201:
                    i6 = 0x000000E2;
                    break;
                case 202:
                    i6 = 92;
                    break;
                case 203:
                    i6 = 62;
                    break;
                case 204:
                    i6 = 0x000000F1;
                    break;
                case 205:
                    i6 = 10;
                    break;
                case 206:
                    i6 = 0x000000B0;
                    break;
                case 207:
                    i6 = 0x00000004;
                    break;
                case 208:
                    i6 = 0x00000057;
                    break;
                case 209:
                    i6 = 0x00000098;
                    break;
                case 210:
                    i6 = 0x000000CA;
                    break;
                case 211:
                    i6 = 0x0000006D;
                    break;
                case 212:
                    i6 = 0x00000076;
                    break;
                case 213:
                    i6 = 0x000000D1;
                    break;
                case 214:
                    i6 = 0x0000007E;
                    break;
                case 215:
                    i6 = 0x00000017;
                    break;
                case 216:
                    i6 = 114;
                    break;
                case 217:
                    i6 = 0x0000007C;
                    break;
                case 218:
                    i6 = 0x000000A8;
                    break;
                case 219:
                    i6 = 0x000000CE;
                    break;
                case 220:
                    i6 = 110;
                    break;
                case 221:
                    i6 = 0x0000009A;
                    break;
                case 222:
                    i6 = 0x000000F9;
                    break;
                case 223:
                    i6 = 0x00000027;
                    break;
                case 224:
                    i6 = 0x000000D4;
                    break;
                case 225:
                    i6 = 0x0000000B;
                    break;
                case 226:
                    i6 = 38;
                    break;
                case 227:
                    i6 = 0x00000018;
                    break;
                case 228:
                    i6 = 0x00000044;
                    break;
                case 229:
                    i6 = 0x00000068;
                    break;
                case 230:
                    i6 = 0x00000016;
                    break;
                case 231:
                    i6 = 0x000000D7;
                    break;
                case 232:
                    i6 = 0x00000078;
                    break;
                case 233:
                    i6 = 75;
                    break;
                case 234:
                    i6 = 0x000000A7;
                    break;
                case 235:
                    i6 = 0;
                    break;
                case 236:
                    i6 = 13;
                    break;
                case 237:
                    i6 = 0x00000037;
                    break;
                case 238:
                    i6 = 0x000000D6;
                    break;
                case 239:
                    i6 = 0x00000014;
                    break;
                case 240:
                    i6 = 0x00000061;
                    break;
                case 241:
                    i6 = 105;
                    break;
                case 242:
                    i6 = 0x000000AC;
                    break;
                case 243:
                    i6 = 0x0000005F;
                    break;
                case 244:
                    i6 = 0x000000BC;
                    break;
                case 245:
                    i6 = 0x00000062;
                    break;
                case 246:
                    i6 = 0x000000FE;
                    break;
                case 247:
                    i6 = 14;
                    break;
                case 248:
                    i6 = 0x000000FF;
                    break;
                case 249:
                    i6 = 0x00000034;
                    break;
                case 250:
                    i6 = 0x000000DC;
                    break;
                case 251:
                    i6 = 0x0000002A;
                    break;
                case 252:
                    i6 = 78;
                    break;
                case 253:
                    i6 = 33;
                    break;
                case 254:
                    i6 = 0x00000095;
                    break;
                case 255:
                    i6 = 96;
                    break;
                default:
                    i6 = 96;
                    break;
            }
            // i7 holds the chosen offset and is subtracted from each of the two seed bytes.
            int i7 = i6;
            // Takes the low byte of param2 ^ param3 as the raw seed for even positions.
            int i8 = (param2 ^ param3) & 0x000000FF;
            // Subtracts the offset modulo 256. Example: a raw byte of 0x10 (16) and an offset of
            // 0x30 (48) give 16 - 48 = -32, and adding 256 makes 224.
            int i9 = i8 - i7;
            // One correction is enough, because both operands are 0 to 255 and the difference can
            // never be below -255.
            if (i9 < 0) {
                i9 += 256;
            }
            // Takes the second byte (bits 8 to 15) of param2 ^ param3 as the raw seed for odd
            // positions. The mask comes before the unsigned shift, so the result is always 0 to
            // 255.
            int i10 = ((param2 ^ param3) & 0x0000FFFF) >>> 8;
            // The same subtraction modulo 256 as for the even seed, applied with the same offset
            // i7.
            int i11 = i10 - i7;
            if (i11 < 0) {
                i11 += 256;
            }
            // i12 drives the odd-index chars and i13 the even-index chars; both stay in 0 to 255
            // for the whole loop.
            int i12 = i11;
            int i13 = i9;
            // Even and odd positions use separate rolling keys.
            for (int i14 = 0; i14 < charArray.length; i14++) {
                // The stream of each parity depends only on its own earlier chars, so the even and
                // odd sequences can be traced separately. An empty array would already have failed
                // at charArray[0], so the loop always runs at least once.
                if (i14 % 2 == 0) {
                    // The key is at most 0xFF, so the XOR changes only the low byte of each char
                    // and leaves any high byte as it was.
                    charArray[i14] = (char) (charArray[i14] ^ i13);
                    // Rotates the 8-bit key left by 5. Example: 0x81 (10000001) shifted left by 5
                    // is 0x1020 and shifted right by 3 is 0x10; OR-ing them gives 0x1030, and
                    // masking gives 0x30 (00110000).
                    i13 = ((i13 << 5) | (i13 >>> 3)) & 0x000000FF;
                    // Feeds the char just decoded back into the key, so each later position
                    // depends on every earlier same-parity output. Changing any earlier char
                    // changes all later ones in that parity.
                    i13 = (i13 ^ charArray[i14]) & 0x000000FF;
                } else {
                    // The odd-position step works the same way as the even one, but uses the
                    // second seed byte.
                    charArray[i14] = (char) (charArray[i14] ^ i12);
                    // The same 8-bit left rotation by 5 as the even stream, applied to the odd
                    // key.
                    i12 = ((i12 << 5) | (i12 >>> 3)) & 0x000000FF;
                    // Chains in the decoded odd char, masked to its low byte, so the key stays in
                    // 0 to 255.
                    i12 = (i12 ^ charArray[i14]) & 0x000000FF;
                }
            }
            // Interning means equal decoded strings share one instance across the JVM, so a string
            // from this table can be compared by reference with any other interned equal string.
            decodedStr = new String(charArray).intern();
            // Stores the result so later calls with this key skip the switch and the loop
            // entirely.
            decodedStrings[key] = decodedStr;
        }
        // Returns either the cached string or the one just decoded; the caller gets the same
        // object on every call after the first.
        return decodedStr;
    }

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic erasure makes the cast to T unchecked and removes it at runtime, so the original
        // Throwable is thrown exactly as it is, checked or not. The method never returns normally.
        // Its RuntimeException return type only lets callers write throw rethrow$(e) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
