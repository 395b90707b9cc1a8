/*
 * Builds an immutable description of a component from a list of DOM child nodes: one pass over the
 * element children matches each tag name against names decoded from a string table and stores the
 * trimmed text of four required fields, while the children of one more tag become a list of items.
 * Tag names, attribute names and the error messages for missing fields all come from decrypt,
 * which combines a caller-supplied secret with constant arguments to pick a table slot and derive
 * its decoding keys. The static initializer must fill that table before any decrypt call, and each
 * decoded entry is cached after its first use.
 */
package com.jetbrains.verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances come only from parse, since the constructor is private, and every field is final, so a
 * descriptor never changes after parsing.
 */
public class ComponentDescriptor {
    private final String name;
    private final String version;
    private final String path;
    private final String description;
    /**
     * Holds an unmodifiable view, either of the list that parseItems built or of the shared empty
     * list when no items element was present.
     */
    private final List<Item> items;

    /**
     * Only parse calls this, and only after checking that the four text fields are non-null;
     * wrapping the list means getItems callers cannot add or remove entries.
     */
    private ComponentDescriptor(String name, String version, String path, String description, List<Item> items) {
        this.name = name;
        this.version = version;
        this.path = path;
        this.description = description;
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * Collects one Item per matching element child, in document order; children that are not
     * elements, elements with another tag, and disabled entries are passed over, so an input with
     * none of them returns an empty mutable list.
     */
    private static List<Item> parseItems(NodeList childNodes, long secret) {
        List<Item> todo = new ArrayList<>();
        for(int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            if (!(childNode instanceof Element)) {
                continue;
            }

            Element element = (Element) childNode;

            // The decoded tag name is compared ignoring case, so the element's tag may be written
            // in any letter case.
            if (!decrypt(-1217116020 - 2794, 1217116020 - 1038, (int) secret).equalsIgnoreCase(element.getTagName())) {
                continue;
            }

            // an entry is skipped only when the flag is present and not "true"
            String flag = element.getAttribute(decrypt(-1217116020 - 2793, 1217116020 + 13260, (int) secret));
            // Boolean.parseBoolean ignores case, so a flag of TRUE keeps the entry, while values
            // such as yes or 1 cause it to be skipped; an empty value counts as no flag.
            if (flag != null && !flag.isEmpty() && !Boolean.parseBoolean(flag)) {
                continue;
            }

            // These two attributes decide whether an entry is added, while the two read below are
            // passed along without any check.
            String file = element.getAttribute(decrypt(-1217116020 - 2796, -1217116020 - 15223, (int) secret));
            String local = element.getAttribute(decrypt(-1217116020 - 2795, 1217116020 + 11938, (int) secret));
            if (file != null && local != null) {
                String link = element.getAttribute(decrypt(-1217116020 - 2790, 1217116020 + 950, (int) secret));
                String text = element.getAttribute(decrypt(-1217116020 - 2789, 1217116020 + 5019, (int) secret));
                // The Item constructor receives the values in the order file, link, text, local,
                // which differs from the order in which they are read.
                todo.add(new Item(file, link, text, local));
            }
        }
        return todo;
    }

    /**
     * Reads the component fields from one level of child nodes; the cast (int) secret feeds every
     * decrypt call here, while two derived secrets serve the text reads and the items list, so the
     * same secret must be passed for the tag names and messages to come out as expected.
     */
    public static ComponentDescriptor parse(NodeList childNodes, long secret) throws Exception {
        // The derived 64-bit value is split into three parts for readText: bits 63 to 48, bits 47
        // to 32, and bits 31 to 0; the later casts to char and short keep exactly 16 bits of the
        // first two parts.
        long textSecret = secret ^ 0x5ffaa29cc449L;
        int textKeyHigh = (int) (textSecret >>> 48);
        int textKeyMid = (int) (textSecret << 16 >>> 48);
        int textKeyLow = (int) (textSecret << 32 >>> 32);
        // The items parser gets its own derived secret, of which parseItems uses only the low 32
        // bits.
        long itemsSecret = secret ^ 0x78272d98ec36L;
        String name = null;
        String version = null;
        String path = null;
        String description = null;
        // Stays empty when no matching element is found, so a descriptor without items is still
        // valid.
        List<Item> items = Collections.emptyList();
        for(int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            if (!(childNode instanceof Element)) {
                continue;
            }
            Element element = (Element) childNode;

            String tagName = element.getTagName();

            // Each tag is checked in a fixed order, and a tag that repeats replaces the earlier
            // value, so the last occurrence wins; unmatched elements are ignored.
            if (decrypt(-1695783660 - -27774, 1695783660 - (char) -25929, (int) secret).equalsIgnoreCase(tagName)) {
                name = readText((char) textKeyHigh, element, (short) textKeyMid, textKeyLow);
            } else if (decrypt(-1695783660 - -27775, -1695783660 - -15340, (int) secret).equalsIgnoreCase(tagName)) {
                version = readText((char) textKeyHigh, element, (short) textKeyMid, textKeyLow);
            } else if (decrypt(-1695783660 - -27784, 1695783660 - 12025, (int) secret).equalsIgnoreCase(tagName)) {
                path = readText((char) textKeyHigh, element, (short) textKeyMid, textKeyLow);
            } else if (decrypt(-1695783660 - -27785, 1695783660 - 7884, (int) secret).equalsIgnoreCase(tagName)) {
                description = readText((char) textKeyHigh, element, (short) textKeyMid, textKeyLow);
            } else if (decrypt(-1695783660 - -27786, -1695783660 - -15630, (int) secret).equalsIgnoreCase(tagName)) {
                // Only the direct children of the matching element are scanned, and a second
                // matching element replaces the whole list rather than adding to it.
                items = parseItems(element.getChildNodes(), itemsSecret);
            }
        }
        // The four text fields are required, and each failure throws a plain Exception whose
        // message is also taken from the string table; an element whose text is missing counts as
        // absent, because readText then returns null.
        if (name == null) {
            throw new Exception(decrypt(-1695783660 - -27787, 1695783660 - 6901, (int) secret));
        }
        if (version == null) {
            throw new Exception(decrypt(-1695783660 - -27780, -1695783660 - -22836, (int) secret));
        }
        if (path == null) {
            throw new Exception(decrypt(-1695783660 - -27781, -1695783660 - -12596, (int) secret));
        }
        if(description == null) {
            throw new Exception(decrypt(-1695783660 - -27782, -1695783660 - -27045, (int) secret));
        }
        return new ComponentDescriptor(name, version, path, description, items);
    }

    /**
     * Returns the trimmed value of the element's first child node, or null when the element has no
     * children or that child has no value.
     */
    private static String readText(char keyHigh, Element element, short keyMid, int keyLow) {
        // The three parts are joined back into the 64-bit value that parse split; for example, a
        // keyMid of (short) 0x8001 becomes 0xFFFFFFFFFFFF8001 as a long, and shifting left by 48
        // then unsigned right by 16 leaves 0x0000800100000000, with the sign extension removed.
        long secret = (long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32;
        String text = null;
        // Only the first child is read, so text split across several nodes is cut short, and an
        // element whose first child is another element yields null and fails the required-field
        // check.
        Node node = element.getFirstChild();
        if (node != null) {
            text = node.getNodeValue();
        }
        // Surrounding whitespace is removed, so the text "  1.0\n" is stored as 1.0 and text that
        // is only spaces becomes an empty string rather than null.
        return text != null ? text.trim() : null;
    }

    /**
     * Takes the secret split into the same three parts that parse passes to readText and
     * reassembles it the same way.
     */
    public String getName(char keyHigh, short keyMid, int keyLow) {
        long secret = (long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32;
        return name;
    }

    public String getVersion(long secret) {
        return version;
    }

    public String getPath(char keyHigh, short keyMid, int keyLow) {
        long secret = (long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32;
        return path;
    }

    public String getDescription(long secret) {
        return description;
    }

    /**
     * The returned list is the unmodifiable view set in the constructor, so attempts to change it
     * throw UnsupportedOperationException.
     */
    public List<Item> getItems(long secret) {
        return items;
    }

    /**
     * Encoded table entries placed by the static initializer; the slot numbers that decrypt
     * computes index into this array.
     */
    private static final String[] encryptedStrings;
    /**
     * Cache parallel to encryptedStrings; a null slot means the entry has not been decoded yet,
     * and once filled it is returned without decoding again.
     */
    private static final String[] decryptedStrings;

    // Decrypts the string table entry picked by the arguments and caches the result
    private static String decrypt(int index, int keySeed, int secret) {
        // The slot comes from the low 16 bits of index, secret and a constant combined by XOR, and
        // it must land in 0 to 14 because both arrays hold 15 entries; any other result throws
        // ArrayIndexOutOfBoundsException.
        int slot = (index ^ secret ^ 0x2ff8) & 65535;
        if(decryptedStrings[slot] == null) {
            char[] chars = encryptedStrings[slot].toCharArray();
            int key = 0;
            // The low byte of the entry's first character selects a base key from this fixed
            // table; the first character is still decoded below like the rest of the entry.
            switch (chars[0] & 255)
            {
                case 0: key = 81; break;
                case 1: key = 36; break;
                case 2: key = 207; break;
                case 3: key = 66; break;
                case 4: key = 55; break;
                case 5: key = 212; break;
                case 6: key = 50; break;
                case 7: key = 237; break;
                case 8: key = 54; break;
                case 9: key = 228; break;
                case 10: key = 58; break;
                case 11: key = 25; break;
                case 12: key = 61; break;
                case 13: key = 5; break;
                case 14: key = 39; break;
                case 15: key = 82; break;
                case 16: key = 35; break;
                case 17: key = 189; break;
                case 18: key = 188; break;
                case 19: key = 45; break;
                case 20: key = 145; break;
                case 21: key = 107; break;
                case 22: key = 229; break;
                case 23: key = 176; break;
                case 24: key = 213; break;
                case 25: key = 208; break;
                case 26: key = 114; break;
                case 27: key = 78; break;
                case 28: key = 109; break;
                case 29: key = 201; break;
                case 30: key = 186; break;
                case 31: key = 137; break;
                case 32: key = 9; break;
                case 33: key = 222; break;
                case 34: key = 124; break;
                case 35: key = 184; break;
                case 36: key = 59; break;
                case 37: key = 69; break;
                case 38: key = 225; break;
                case 39: key = 120; break;
                case 40: key = 232; break;
                case 41: key = 74; break;
                case 42: key = 187; break;
                case 43: key = 177; break;
                case 44: key = 57; break;
                case 45: key = 16; break;
                case 46: key = 175; break;
                case 47: key = 143; break;
                case 48: key = 241; break;
                case 49: key = 28; break;
                case 50: key = 199; break;
                case 51: key = 200; break;
                case 52: key = 133; break;
                case 53: key = 8; break;
                case 54: key = 215; break;
                case 55: key = 125; break;
                case 56: key = 101; break;
                case 57: key = 165; break;
                case 58: key = 34; break;
                case 59: key = 174; break;
                case 60: key = 148; break;
                case 61: key = 126; break;
                case 62: key = 90; break;
                case 63: key = 162; break;
                case 64: key = 221; break;
                case 65: key = 19; break;
                case 66: key = 37; break;
                case 67: key = 172; break;
                case 68: key = 239; break;
                case 69: key = 251; break;
                case 70: key = 192; break;
                case 71: key = 144; break;
                case 72: key = 75; break;
                case 73: key = 220; break;
                case 74: key = 130; break;
                case 75: key = 71; break;
                case 76: key = 195; break;
                case 77: key = 157; break;
                case 78: key = 223; break;
                case 79: key = 84; break;
                case 80: key = 87; break;
                case 81: key = 182; break;
                case 82: key = 203; break;
                case 83: key = 135; break;
                case 84: key = 68; break;
                case 85: key = 197; break;
                case 86: key = 173; break;
                case 87: key = 41; break;
                case 88: key = 255; break;
                case 89: key = 164; break;
                case 90: key = 147; break;
                case 91: key = 142; break;
                case 92: key = 98; break;
                case 93: key = 92; break;
                case 94: key = 140; break;
                case 95: key = 29; break;
                case 96: key = 76; break;
                case 97: key = 233; break;
                case 98: key = 40; break;
                case 99: key = 136; break;
                case 100: key = 48; break;
                case 101: key = 238; break;
                case 102: key = 152; break;
                case 103: key = 70; break;
                case 104: key = 138; break;
                case 105: key = 194; break;
                case 106: key = 102; break;
                case 107: key = 12; break;
                case 108: key = 158; break;
                case 109: key = 6; break;
                case 110: key = 108; break;
                case 111: key = 67; break;
                case 112: key = 202; break;
                case 113: key = 117; break;
                case 114: key = 115; break;
                case 115: key = 113; break;
                case 116: key = 231; break;
                case 117: key = 79; break;
                case 118: key = 193; break;
                case 119: key = 154; break;
                case 120: key = 161; break;
                case 121: key = 156; break;
                case 122: key = 30; break;
                case 123: key = 230; break;
                case 124: key = 73; break;
                case 125: key = 94; break;
                case 126: key = 191; break;
                case 127: key = 77; break;
                case 128: key = 129; break;
                case 129: key = 216; break;
                case 130: key = 214; break;
                case 131: key = 153; break;
                case 132: key = 210; break;
                case 133: key = 62; break;
                case 134: key = 22; break;
                case 135: key = 56; break;
                case 136: key = 183; break;
                case 137: key = 224; break;
                case 138: key = 52; break;
                case 139: key = 204; break;
                case 140: key = 10; break;
                case 141: key = 185; break;
                case 142: key = 32; break;
                case 143: key = 217; break;
                case 144: key = 128; break;
                case 145: key = 27; break;
                case 146: key = 235; break;
                case 147: key = 83; break;
                case 148: key = 219; break;
                case 149: key = 26; break;
                case 150: key = 3; break;
                case 151: key = 65; break;
                case 152: key = 18; break;
                case 153: key = 209; break;
                case 154: key = 72; break;
                case 155: key = 15; break;
                case 156: key = 160; break;
                case 157: key = 4; break;
                case 158: key = 51; break;
                case 159: key = 159; break;
                case 160: key = 246; break;
                case 161: key = 13; break;
                case 162: key = 64; break;
                case 163: key = 60; break;
                case 164: key = 110; break;
                case 165: key = 43; break;
                case 166: key = 91; break;
                case 167: key = 123; break;
                case 168: key = 11; break;
                case 169: key = 206; break;
                case 170: key = 226; break;
                case 171: key = 248; break;
                case 172: key = 46; break;
                case 173: key = 95; break;
                case 174: key = 181; break;
                case 175: key = 86; break;
                case 176: key = 132; break;
                case 177: key = 47; break;
                case 178: key = 23; break;
                case 179: key = 139; break;
                case 180: key = 247; break;
                case 181: key = 243; break;
                case 182: key = 150; break;
                case 183: key = 97; break;
                case 184: key = 53; break;
                case 185: key = 146; break;
                case 186: key = 245; break;
                case 187: key = 234; break;
                case 188: key = 122; break;
                case 189: key = 169; break;
                case 190: key = 131; break;
                case 191: key = 121; break;
                case 192: key = 38; break;
                case 193: key = 134; break;
                case 194: key = 88; break;
                case 195: key = 242; break;
                case 196: key = 111; break;
                case 197: key = 119; break;
                case 198: key = 236; break;
                case 199: key = 196; break;
                case 200: key = 80; break;
                case 201: key = 244; break;
                case 202: key = 141; break;
                case 203: key = 168; break;
                case 204: key = 198; break;
                case 205: key = 44; break;
                case 206: key = 100; break;
                case 207: key = 2; break;
                case 208: key = 89; break;
                case 209: key = 31; break;
                case 210: key = 96; break;
                case 211: key = 1; break;
                case 212: key = 151; break;
                case 213: key = 149; break;
                case 214: key = 190; break;
                case 215: key = 21; break;
                case 216: key = 211; break;
                case 217: key = 167; break;
                case 218: key = 178; break;
                case 219: key = 0; break;
                case 220: key = 240; break;
                case 221: key = 118; break;
                case 222: key = 180; break;
                case 223: key = 170; break;
                case 224: key = 103; break;
                case 225: key = 252; break;
                case 226: key = 42; break;
                case 227: key = 166; break;
                case 228: key = 49; break;
                case 229: key = 155; break;
                case 230: key = 85; break;
                case 231: key = 14; break;
                case 232: key = 227; break;
                case 233: key = 218; break;
                case 234: key = 93; break;
                case 235: key = 99; break;
                case 236: key = 163; break;
                case 237: key = 20; break;
                case 238: key = 254; break;
                case 239: key = 106; break;
                case 240: key = 17; break;
                case 241: key = 179; break;
                case 242: key = 33; break;
                case 243: key = 250; break;
                case 244: key = 105; break;
                case 245: key = 116; break;
                case 246: key = 253; break;
                case 247: key = 249; break;
                case 248: key = 63; break;
                case 249: key = 112; break;
                case 250: key = 104; break;
                case 251: key = 171; break;
                case 252: key = 24; break;
                case 253: key = 205; break;
                case 254: key = 127; break;
                case 255: key = 7; break;
            }

            // The second seed is mixed with the same secret, and its two low bytes become separate
            // starting keys for even and odd positions.
            int k2 = (keySeed ^ secret) & 65535;

            // Each byte minus the table key is wrapped into 0 to 255; for example, with k2 =
            // 0x1234 and a table key of 81, key1 = 52 - 81 + 256 = 227 and key2 = 18 - 81 + 256 =
            // 193.
            int key1 = ((k2 & 255) - key);
            if (key1 < 0) key1 += 256;
            int key2 = ((k2 & 65535) >>> 8) - key;
            if (key2 < 0) key2 += 256;
            // Even positions use key1 and odd positions use key2, so each half of the string has
            // its own running key.
            for (int i = 0; i < chars.length; i++){
                if(i % 2 == 0) {
                    chars[i] = (char)(chars[i] ^ key1);
                    // Each key is rotated right by three bits within a byte and then XORed with
                    // the character just decoded, so every later key depends on the decoded text;
                    // for example, 227 rotates to 124 before that XOR, and the mask to 255 drops
                    // the bits shifted above bit 7 and the high byte of the character.
                    key1 = ((key1 >>> 3) | (key1 << (8-3))) ^ chars[i]; //ROR then XOR
                    key1 &= 255;
                } else {
                    chars[i] = (char)(chars[i] ^ key2);
                    key2 = ((key2 >>> 3) | (key2 << (8-3))) ^ chars[i]; //ROR then XOR
                    key2 &= 255;
                }
            }
            // Interning lets the equalsIgnoreCase checks and later callers share a single String
            // instance per decoded entry.
            decryptedStrings[slot] = new String(chars).intern();
        }
        return decryptedStrings[slot];
    }

    // Unpacks the length-prefixed chunks of the string table
    static {
        // Builds the 15 encoded entries that decrypt indexes; each chunk is read as a length
        // character followed by that many characters, and the first chunk's length, 8, is preset
        // instead of read.
        String[] strings = new String[15];
        int idx = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\b';
        int pos = -1;
        outer:
        while (true) {
            // Chunks of the first data string are unmasked with key 126, which is reset each time
            // the outer loop starts.
            int key = 126;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int j = 0;
                // Every character is XORed with the current key combined with a mask that repeats
                // every seven positions, so position 7 reuses the mask of position 0.
                do {
                    int mask;
                    switch (j % 7) {
                        case 0: mask = 64; break;
                        case 1: mask = 103; break;
                        case 2: mask = 79; break;
                        case 3: mask = 79; break;
                        case 4: mask = 59; break;
                        case 5: mask = 99; break;
                        default: mask = 4; break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                } while (j < chars.length);
                String value = new String(chars).intern();
                // Mode -1 handles chunks of the first data string and mode 0 those of the second;
                // after storing a chunk, each mode reads the next length character at pos, and the
                // pos++ before the next substring steps past it.
                switch (mode) {
                    case 0:
                        strings[idx++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        // Both arrays are published only after the second data string is
                        // exhausted, so decrypt depends on this block having run to completion.
                        encryptedStrings = strings;
                        decryptedStrings = new String[15];
                        break outer;
                    default:
                        strings[idx++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        // When the first data string runs out, decoding moves to a second data
                        // string whose first chunk length, 37, is preset rather than read.
                        data = "";
                        dataLength = data.length();
                        chunkLength = '%';
                        pos = -1;
                        break;
                }
                // Chunks of the second data string use key 24 for the same mask cycle and stay in
                // mode 0 until that string ends.
                key = 24;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }

}
