package app.reflect;

import com.intellij.ide.cache.c3;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Resolves classes, fields and methods from descriptors in the decoded table. Each result replaces
 * the String held in argCache at the same slot, so later calls skip parsing and reflection.
 */
public class MemberResolver {
  private static final String[] encoded;
  private static final String[] decoded;
  private static final String[] decoded2;
  private static final Object[] argCache;
  private static final long key = c3.a(2258489517638270510L, -1152485880168265920L, null).a(98303484320191L);

  /**
   * A String in argCache marks a slot that is not loaded yet. After the first Class.forName the
   * Class object replaces it. Any loading failure is rethrown as a RuntimeException that carries
   * only the exception's text.
   */
  private static Class loadClass(long seed, long salt) {
    int slot = slotIndex(seed, salt);
    Object cached = argCache[slot];

    try {
      if (cached instanceof String) {
        cached = Class.forName(decoded[slot]);
        argCache[slot] = cached;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }

    return (Class) cached;
  }

  /**
   * Returns the first field declared directly on owner whose name matches and whose type is
   * exactly the given class. The == test means a subtype or supertype of the type does not match.
   * Returns null when nothing matches, including when owner declares no fields.
   */
  private static Field findField(Class owner, String name, Class type) {
    int index = 0;

    for (Field[] fields = owner.getDeclaredFields(); index < fields.length; ++index) {
      Field field = fields[index];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }

  /**
   * Checks owner first, then its interfaces depth-first in declaration order. Superclasses are not
   * followed here, because getField walks them itself.
   */
  private static Field findInheritedField(Class owner, String name, Class type) {
    Field field = findField(owner, name, type);
    if (field != null) {
      return field;
    } else {
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
        for (int index = 0; index < interfaces.length; ++index) {
          field = findInheritedField(interfaces[index], name, type);
          if (field != null) {
            return field;
          }
        }
      }

      return null;
    }
  }

  /**
   * For each class, the search checks declared fields first and interface fields second, then
   * moves to the superclass. Reaching java.lang.Object without a match throws rather than
   * returning null. The slot's String is replaced only after a successful lookup.
   */
  public static Field getField(long seed, long salt) {
    int slot = slotIndex(seed, salt);
    Object cached = argCache[slot];
    if (cached instanceof String) {
      // descriptor: base-36 owner id, field name and base-36 type id, separated by '\b'
      String descriptor = decoded[slot];
      // Example: for the descriptor "1a\bcount\bz", the owner id "1a" parses in base 36 as 46 and
      // the type id "z" as 35.
      int start = descriptor.indexOf(8);
      // Owner and type ids are passed to loadClass as seeds with salt 0, so they pick slots in the
      // same cache.
      Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
      ++start;
      int end = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, end);
      Class type = loadClass(Long.parseLong(descriptor.substring(end + 1), 36), 0L);
      Class current = owner;

      while (true) {
        Field field;
        int index;
        if ((field = findField(current, name, type)) != null) {
          argCache[slot] = field;
          return field;
        }

        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
          for (index = 0; index < interfaces.length; ++index) {
            field = findInheritedField(interfaces[index], name, type);
            if (field != null) {
              argCache[slot] = field;
              return field;
            }
          }
        }

        // Object is the last class checked, so a miss here ends the search.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer message;
          (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ')
            .append(type.getName()).append(' ').append(name);
          throw new RuntimeException(message.toString());
        }

        // getSuperclass returns null for an interface owner, so the walk resumes at the class
        // loaded for this fixed seed instead of stopping.
        if ((current = current.getSuperclass()) == null) {
          current = loadClass(1640790676058230L, 0L);
        }
      }
    } else {
      return (Field) cached;
    }
  }

  /**
   * A method matches on name, exact return type, parameter count and each parameter type compared
   * by identity. The first declared method that meets all of these wins. parameterTypes must hold
   * at least parameterCount entries.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    int index = 0;

    for (Method[] methods = owner.getDeclaredMethods(); index < methods.length; ++index) {
      Method method;
      if ((method = methods[index]).getName().equals(name) && method.getReturnType() == returnType) {
        Class[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == parameterCount) {
          int parameter = 0;

          while (true) {
            if (parameter < parameterCount) {
              if (declaredTypes[parameter] == parameterTypes[parameter]) {
                ++parameter;
                continue;
              }
            } else {
              return method;
            }

            // On a parameter mismatch, this candidate is dropped and the next declared method is
            // tried.
            parameter = 0;
            break;
          }
        }
      }
    }

    return null;
  }

  /**
   * Checks owner, then its interfaces depth-first. Superclasses are left to getMethod.
   */
  private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    } else {
      Class[] interfaces;
      if ((interfaces = owner.getInterfaces()) != null) {
        for (int index = 0; index < interfaces.length; ++index) {
          method = findInheritedMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
          if (method != null) {
            return method;
          }
        }
      }

      return null;
    }
  }

  /**
   * The descriptor is an owner id, a name and one or more type ids, each separated by '\b'. The
   * first pass checks declared methods along the superclass chain. Only after that does a second
   * pass check the interfaces of each class in the chain. A miss in both passes throws.
   */
  public static Method getMethod(long seed, long salt) {
    int slot = slotIndex(seed, salt);
    Object cached = argCache[slot];
    if (cached instanceof String) {
      String descriptor = decoded[slot];
      int start = descriptor.indexOf(8);
      Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
      ++start;
      int nameEnd = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      // Every separator after the name counts as one type id, so every type id, including the
      // last, must be followed by '\b'. Example: "1a\bsize\bq\bi\b" gives typeCount 2: one
      // parameter type "q" and the return type "i". A descriptor with no separator after the name
      // gives typeCount 0, and the array size of -1 then throws.
      do {
        ++typeCount;
        ++position;
      } while ((position = descriptor.indexOf(8, position)) > -1);

      // the last type id is the return type, the ones before it are the parameter types
      Class[] parameterTypes = new Class[typeCount - 1];
      Class returnType = null;
      int typeStart = nameEnd + 1;

      int index;
      for (index = 0; index < typeCount; ++index) {
        int typeEnd;
        // returnType takes each id in turn, so after the loop it holds the last one. The earlier
        // ids fill parameterTypes.
        returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd = descriptor.indexOf(8, typeStart)), 36), 0L);
        if (index < parameterTypes.length) {
          parameterTypes[index] = returnType;
        }

        typeStart = typeEnd + 1;
      }

      Method method;
      Class current = owner;

      // First pass: declared methods only, walking superclasses up to Object.
      while (true) {
        if ((method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
          argCache[slot] = method;
          return method;
        }

        if (current.getName().equals("java.lang.Object")) {
          break;
        }

        // With no superclass, the class at the fixed seed is loaded, but this pass ends without
        // searching it.
        if ((current = current.getSuperclass()) == null) {
          current = loadClass(1640790676058230L, 0L);
          break;
        }
      }

      // Second pass: interface methods of the owner and then of each superclass, in the same order
      // as the first pass.
      Class searched = owner;

      while (true) {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (index = 0; index < interfaces.length; ++index) {
            method = findInheritedMethod(interfaces[index], name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
              argCache[slot] = method;
              return method;
            }
          }
        }

        if (searched.getName().equals("java.lang.Object")) {
          break;
        }

        // As in getField, a missing superclass sends the walk to the class at the fixed seed.
        if ((searched = searched.getSuperclass()) == null) {
          searched = loadClass(1640790676058230L, 0L);
        }
      }

      // The message reads "NoSuchMethodException in Owner returnType name(p1, p2)".
      StringBuffer message;
      (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ')
        .append(returnType.getName()).append(' ').append(name).append('(');
      index = 0;

      // ", " is appended only between parameter names, so none follows the last one.
      while (true) {
        if (index < parameterTypes.length) {
          message.append(parameterTypes[index].getName());
          if (++index >= parameterTypes.length) {
            continue;
          }

          message.append(", ");
          continue;
        }

        message.append(')');
        throw new RuntimeException(message.toString());
      }
    } else {
      return (Method) cached;
    }
  }

  /**
   * Each packArgs overload boxes its primitives and returns a new Object[] in call order, the form
   * Method.invoke takes. The no-argument form returns an empty array.
   */
  public static Object[] packArgs() {
    return new Object[0];
  }

  public static Object[] packArgs(long value) {
    return new Object[]{new Long(value)};
  }

  public static Object[] packArgs(char first, short second, int third) {
    return new Object[]{new Character(first), new Short(second), new Integer(third)};
  }

  public static Object[] packArgs(Object first, long second) {
    return new Object[]{first, new Long(second)};
  }

  public static Object[] packArgs(Object first, Object second) {
    return new Object[]{first, second};
  }

  public static Object[] packArgs(Object value) {
    return new Object[]{value};
  }

  public static Object[] packArgs(boolean value) {
    return new Object[]{new Boolean(value)};
  }

  public static Object[] packArgs(Object first, long second, Object third) {
    return new Object[]{first, new Long(second), third};
  }

  public static Object[] packArgs(int value) {
    return new Object[]{new Integer(value)};
  }

  public static Object[] packArgs(boolean first, boolean second, boolean third, int fourth) {
    return new Object[]{new Boolean(first), new Boolean(second), new Boolean(third), new Integer(fourth)};
  }

  public static Object[] packArgs(Object first, int second) {
    return new Object[]{first, new Integer(second)};
  }

  public static Object[] packArgs(Object first, long second, long third, Object fourth) {
    return new Object[]{first, new Long(second), new Long(third), fourth};
  }

  public static Object[] packArgs(int first, Object second) {
    return new Object[]{new Integer(first), second};
  }

  public static Object[] packArgs(boolean first, boolean second) {
    return new Object[]{new Boolean(first), new Boolean(second)};
  }

  public static Object[] packArgs(long first, Object second) {
    return new Object[]{new Long(first), second};
  }

  public static Object[] packArgs(Object first, Object second, Object third) {
    return new Object[]{first, second, third};
  }

  public static Object[] packArgs(Object first, Object second, Object third, Object fourth) {
    return new Object[]{first, second, third, fourth};
  }

  public static Object[] packArgs(int first, int second) {
    return new Object[]{new Integer(first), new Integer(second)};
  }

  public static Object[] packArgs(Object first, int second, Object third) {
    return new Object[]{first, new Integer(second), third};
  }

  public static Object[] packArgs(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
    return new Object[]{first, second, third, fourth, fifth, sixth};
  }

  public static Object[] packArgs(Object first, boolean second) {
    return new Object[]{first, new Boolean(second)};
  }

  // decodes and caches the encoded string at the slot picked by slotKey and salt
  private static String decodeString(int slotKey, int cipherKey, int salt) {
    // The slot is the low 16 bits of slotKey ^ salt ^ 0x3865, so it ranges over 0..65535, and
    // encoded and decoded2 must cover every slot reached. Example: slotKey 0x3865 with salt 0
    // gives slot 0.
    int slot = 0xffff & (slotKey ^ salt ^ 0x3865);
    // Each slot is decoded once, and later calls return the stored string.
    if (decoded2[slot] == null) {
      // chars[0] is read unconditionally, so an empty encoded string throws here.
      char[] chars = encoded[slot].toCharArray();
      int shift;
      // The low byte of the first character selects the base value. The default branch covers 255.
      switch (chars[0] & 255) {
        case 0:
          shift = 162;
          break;
        case 1:
          shift = 178;
          break;
        case 2:
          shift = 168;
          break;
        case 3:
          shift = 30;
          break;
        case 4:
          shift = 79;
          break;
        case 5:
          shift = 252;
          break;
        case 6:
          shift = 165;
          break;
        case 7:
          shift = 155;
          break;
        case 8:
          shift = 244;
          break;
        case 9:
          shift = 154;
          break;
        case 10:
          shift = 53;
          break;
        case 11:
          shift = 223;
          break;
        case 12:
          shift = 36;
          break;
        case 13:
          shift = 156;
          break;
        case 14:
          shift = 80;
          break;
        case 15:
          shift = 54;
          break;
        case 16:
          shift = 198;
          break;
        case 17:
          shift = 109;
          break;
        case 18:
          shift = 159;
          break;
        case 19:
          shift = 127;
          break;
        case 20:
          shift = 68;
          break;
        case 21:
          shift = 214;
          break;
        case 22:
          shift = 139;
          break;
        case 23:
          shift = 135;
          break;
        case 24:
          shift = 140;
          break;
        case 25:
          shift = 238;
          break;
        case 26:
          shift = 63;
          break;
        case 27:
          shift = 134;
          break;
        case 28:
          shift = 129;
          break;
        case 29:
          shift = 69;
          break;
        case 30:
          shift = 172;
          break;
        case 31:
          shift = 98;
          break;
        case 32:
          shift = 107;
          break;
        case 33:
          shift = 232;
          break;
        case 34:
          shift = 200;
          break;
        case 35:
          shift = 92;
          break;
        case 36:
          shift = 37;
          break;
        case 37:
          shift = 249;
          break;
        case 38:
          shift = 41;
          break;
        case 39:
          shift = 58;
          break;
        case 40:
          shift = 217;
          break;
        case 41:
          shift = 233;
          break;
        case 42:
          shift = 77;
          break;
        case 43:
          shift = 114;
          break;
        case 44:
          shift = 70;
          break;
        case 45:
          shift = 52;
          break;
        case 46:
          shift = 218;
          break;
        case 47:
          shift = 182;
          break;
        case 48:
          shift = 25;
          break;
        case 49:
          shift = 82;
          break;
        case 50:
          shift = 145;
          break;
        case 51:
          shift = 22;
          break;
        case 52:
          shift = 219;
          break;
        case 53:
          shift = 1;
          break;
        case 54:
          shift = 6;
          break;
        case 55:
          shift = 126;
          break;
        case 56:
          shift = 216;
          break;
        case 57:
          shift = 4;
          break;
        case 58:
          shift = 148;
          break;
        case 59:
          shift = 9;
          break;
        case 60:
          shift = 164;
          break;
        case 61:
          shift = 78;
          break;
        case 62:
          shift = 89;
          break;
        case 63:
          shift = 93;
          break;
        case 64:
          shift = 0;
          break;
        case 65:
          shift = 254;
          break;
        case 66:
          shift = 179;
          break;
        case 67:
          shift = 112;
          break;
        case 68:
          shift = 42;
          break;
        case 69:
          shift = 102;
          break;
        case 70:
          shift = 176;
          break;
        case 71:
          shift = 106;
          break;
        case 72:
          shift = 166;
          break;
        case 73:
          shift = 119;
          break;
        case 74:
          shift = 195;
          break;
        case 75:
          shift = 248;
          break;
        case 76:
          shift = 19;
          break;
        case 77:
          shift = 21;
          break;
        case 78:
          shift = 177;
          break;
        case 79:
          shift = 29;
          break;
        case 80:
          shift = 14;
          break;
        case 81:
          shift = 196;
          break;
        case 82:
          shift = 144;
          break;
        case 83:
          shift = 11;
          break;
        case 84:
          shift = 91;
          break;
        case 85:
          shift = 212;
          break;
        case 86:
          shift = 142;
          break;
        case 87:
          shift = 175;
          break;
        case 88:
          shift = 131;
          break;
        case 89:
          shift = 250;
          break;
        case 90:
          shift = 193;
          break;
        case 91:
          shift = 65;
          break;
        case 92:
          shift = 174;
          break;
        case 93:
          shift = 186;
          break;
        case 94:
          shift = 227;
          break;
        case 95:
          shift = 87;
          break;
        case 96:
          shift = 183;
          break;
        case 97:
          shift = 105;
          break;
        case 98:
          shift = 103;
          break;
        case 99:
          shift = 40;
          break;
        case 100:
          shift = 153;
          break;
        case 101:
          shift = 128;
          break;
        case 102:
          shift = 237;
          break;
        case 103:
          shift = 245;
          break;
        case 104:
          shift = 231;
          break;
        case 105:
          shift = 163;
          break;
        case 106:
          shift = 8;
          break;
        case 107:
          shift = 192;
          break;
        case 108:
          shift = 17;
          break;
        case 109:
          shift = 101;
          break;
        case 110:
          shift = 18;
          break;
        case 111:
          shift = 236;
          break;
        case 112:
          shift = 45;
          break;
        case 113:
          shift = 240;
          break;
        case 114:
          shift = 88;
          break;
        case 115:
          shift = 44;
          break;
        case 116:
          shift = 76;
          break;
        case 117:
          shift = 96;
          break;
        case 118:
          shift = 197;
          break;
        case 119:
          shift = 50;
          break;
        case 120:
          shift = 184;
          break;
        case 121:
          shift = 23;
          break;
        case 122:
          shift = 56;
          break;
        case 123:
          shift = 47;
          break;
        case 124:
          shift = 31;
          break;
        case 125:
          shift = 64;
          break;
        case 126:
          shift = 75;
          break;
        case 127:
          shift = 133;
          break;
        case 128:
          shift = 241;
          break;
        case 129:
          shift = 20;
          break;
        case 130:
          shift = 136;
          break;
        case 131:
          shift = 169;
          break;
        case 132:
          shift = 137;
          break;
        case 133:
          shift = 201;
          break;
        case 134:
          shift = 118;
          break;
        case 135:
          shift = 160;
          break;
        case 136:
          shift = 43;
          break;
        case 137:
          shift = 202;
          break;
        case 138:
          shift = 222;
          break;
        case 139:
          shift = 57;
          break;
        case 140:
          shift = 226;
          break;
        case 141:
          shift = 125;
          break;
        case 142:
          shift = 149;
          break;
        case 143:
          shift = 120;
          break;
        case 144:
          shift = 94;
          break;
        case 145:
          shift = 3;
          break;
        case 146:
          shift = 181;
          break;
        case 147:
          shift = 207;
          break;
        case 148:
          shift = 115;
          break;
        case 149:
          shift = 73;
          break;
        case 150:
          shift = 116;
          break;
        case 151:
          shift = 225;
          break;
        case 152:
          shift = 173;
          break;
        case 153:
          shift = 246;
          break;
        case 154:
          shift = 55;
          break;
        case 155:
          shift = 242;
          break;
        case 156:
          shift = 59;
          break;
        case 157:
          shift = 74;
          break;
        case 158:
          shift = 71;
          break;
        case 159:
          shift = 132;
          break;
        case 160:
          shift = 234;
          break;
        case 161:
          shift = 255;
          break;
        case 162:
          shift = 13;
          break;
        case 163:
          shift = 84;
          break;
        case 164:
          shift = 28;
          break;
        case 165:
          shift = 67;
          break;
        case 166:
          shift = 185;
          break;
        case 167:
          shift = 190;
          break;
        case 168:
          shift = 90;
          break;
        case 169:
          shift = 188;
          break;
        case 170:
          shift = 209;
          break;
        case 171:
          shift = 39;
          break;
        case 172:
          shift = 110;
          break;
        case 173:
          shift = 2;
          break;
        case 174:
          shift = 167;
          break;
        case 175:
          shift = 243;
          break;
        case 176:
          shift = 123;
          break;
        case 177:
          shift = 46;
          break;
        case 178:
          shift = 66;
          break;
        case 179:
          shift = 16;
          break;
        case 180:
          shift = 194;
          break;
        case 181:
          shift = 224;
          break;
        case 182:
          shift = 208;
          break;
        case 183:
          shift = 72;
          break;
        case 184:
          shift = 151;
          break;
        case 185:
          shift = 152;
          break;
        case 186:
          shift = 187;
          break;
        case 187:
          shift = 49;
          break;
        case 188:
          shift = 10;
          break;
        case 189:
          shift = 5;
          break;
        case 190:
          shift = 35;
          break;
        case 191:
          shift = 180;
          break;
        case 192:
          shift = 189;
          break;
        case 193:
          shift = 122;
          break;
        case 194:
          shift = 235;
          break;
        case 195:
          shift = 85;
          break;
        case 196:
          shift = 199;
          break;
        case 197:
          shift = 141;
          break;
        case 198:
          shift = 86;
          break;
        case 199:
          shift = 191;
          break;
        case 200:
          shift = 12;
          break;
        case 201:
          shift = 121;
          break;
        case 202:
          shift = 157;
          break;
        case 203:
          shift = 100;
          break;
        case 204:
          shift = 104;
          break;
        case 205:
          shift = 221;
          break;
        case 206:
          shift = 51;
          break;
        case 207:
          shift = 108;
          break;
        case 208:
          shift = 32;
          break;
        case 209:
          shift = 158;
          break;
        case 210:
          shift = 83;
          break;
        case 211:
          shift = 60;
          break;
        case 212:
          shift = 228;
          break;
        case 213:
          shift = 26;
          break;
        case 214:
          shift = 97;
          break;
        case 215:
          shift = 34;
          break;
        case 216:
          shift = 150;
          break;
        case 217:
          shift = 211;
          break;
        case 218:
          shift = 171;
          break;
        case 219:
          shift = 229;
          break;
        case 220:
          shift = 253;
          break;
        case 221:
          shift = 61;
          break;
        case 222:
          shift = 203;
          break;
        case 223:
          shift = 81;
          break;
        case 224:
          shift = 206;
          break;
        case 225:
          shift = 38;
          break;
        case 226:
          shift = 239;
          break;
        case 227:
          shift = 215;
          break;
        case 228:
          shift = 15;
          break;
        case 229:
          shift = 99;
          break;
        case 230:
          shift = 117;
          break;
        case 231:
          shift = 27;
          break;
        case 232:
          shift = 213;
          break;
        case 233:
          shift = 220;
          break;
        case 234:
          shift = 33;
          break;
        case 235:
          shift = 143;
          break;
        case 236:
          shift = 130;
          break;
        case 237:
          shift = 48;
          break;
        case 238:
          shift = 205;
          break;
        case 239:
          shift = 204;
          break;
        case 240:
          shift = 161;
          break;
        case 241:
          shift = 111;
          break;
        case 242:
          shift = 230;
          break;
        case 243:
          shift = 95;
          break;
        case 244:
          shift = 210;
          break;
        case 245:
          shift = 7;
          break;
        case 246:
          shift = 113;
          break;
        case 247:
          shift = 146;
          break;
        case 248:
          shift = 147;
          break;
        case 249:
          shift = 24;
          break;
        case 250:
          shift = 247;
          break;
        case 251:
          shift = 124;
          break;
        case 252:
          shift = 251;
          break;
        case 253:
          shift = 62;
          break;
        case 254:
          shift = 138;
          break;
        default:
          shift = 170;
      }

      int base = shift;
      int mixed;
      // The starting keys are the low byte and the second byte of cipherKey ^ salt, each minus
      // base and wrapped into 0..255. Example: mixed 0x1234 with base 0x50 gives evenKey 52 - 80 +
      // 256 = 228 and oddKey 18 - 80 + 256 = 194.
      int evenKey = ((mixed = cipherKey ^ salt) & 255) - base;
      if (evenKey < 0) {
        evenKey += 256;
      }

      int oddKey = ((mixed & 65535) >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // even and odd positions use separate rolling keys fed by the decoded characters
      for (int index = 0; index < chars.length; ++index) {
        char c = chars[index];
        if (index % 2 == 0) {
          chars[index] = (char) (c ^ evenKey);
          // The key is rotated left by 5 within 8 bits and then XORed with the just-decoded
          // character. Each output therefore depends on every earlier output at the same parity,
          // so the characters must be processed in order from index 0.
          evenKey = ((evenKey << 5 | evenKey >>> 3) ^ chars[index]) & 255;
        } else {
          chars[index] = (char) (c ^ oddKey);
          oddKey = ((oddKey << 5 | oddKey >>> 3) ^ chars[index]) & 255;
        }
      }

      // Interning makes equal decoded strings share one instance.
      decoded2[slot] = (new String(chars)).intern();
    }

    return decoded2[slot];
  }
}
