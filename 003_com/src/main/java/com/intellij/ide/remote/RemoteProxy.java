/*
 * Implements RemoteContext as a proxy over an owning ComponentRegistry. The constructor indexes
 * nodes taken from the owner into a map-like field under each node's own key. Lookups such as
 * resolveItem, checkAccess, getName and attachItem fetch a node from such a field and call into it
 * or into the state object it returns. Nearly all field and method access goes through
 * FieldLookup, which resolves a numeric id against a long seed; many methods take that seed split
 * into a char, a short and an int, rebuild it, and derive per-call seeds by XOR with constants.
 * Exceptions raised inside reflective calls are unwrapped from InvocationTargetException and leave
 * through rethrow without being declared. Updates run on the application executor, bracketed by
 * begin, lock and end calls on a field of this object, and error messages come from a string table
 * decoded at class load and decrypted lazily per entry.
 */
package com.intellij.ide.remote;

import com.intellij.ide.remote.Binding;
import com.intellij.ide.remote.Description;
import com.intellij.ide.remote.Descriptor;
import com.intellij.ide.remote.Element;
import com.intellij.ide.dialogs.ItemState;
import com.intellij.ide.remote.state.RemoteContext;
import com.intellij.jba.tracking.Asset;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Each reflective step follows one pattern: FieldLookup.field or FieldLookup.method turns a
 * numeric id plus the caller's seed into a Field or Method, FieldLookup.args or FieldLookup.noArgs
 * packs the arguments, and Method.invoke runs the call. An InvocationTargetException is unwrapped
 * so the callee's own exception propagates, and the outer catch of every public method hands any
 * Throwable to rethrow, so checked exceptions escape without a throws clause.
 */
final class RemoteProxy extends AbstractRemoteProxy implements RemoteContext {
   /**
    * Item state supplied at construction; a null value makes the constructor call
    * throwFormatted(0) before any field is assigned, so this field is not set to null by the
    * constructor.
    */
   @NotNull
   private final ItemState context;
   /**
    * Descriptor passed to the constructor and stored as given.
    */
   private final Descriptor key;
   /**
    * Description passed to the constructor and stored as given; the constructor parameter carries
    * the NlsContexts.DetailedDescription annotation.
    */
   private final Description description;
   /**
    * Starts empty; the declared type ties each Descriptor to at most one Node.
    */
   private final Map<Descriptor, Node> entries = new HashMap<>();
   /**
    * Kept in a field as well as passed to the superclass constructor; being package-private, other
    * code in this package can read it directly.
    */
   final ComponentRegistry owner;
   /**
    * Chunks produced by the static initializer; decryptString reads entries by slot and does not
    * write to this array.
    */
   private static final String[] encodedStrings;
   /**
    * Per-slot cache of decrypted strings, allocated with the same length as the encoded table; a
    * null slot means that entry has not been decrypted yet.
    */
   private static final String[] decodedStrings;

   // Unpacks the encoded string table; entries are decrypted lazily by decryptString.
   static {
      // Holds eight chunks; count advances once per chunk across both passes, so the two packed
      // tables together may yield no more than eight chunks before the array index overflows.
      String[] strings = new String[8];
      int count = 0;
      String packed = "";
      int packedLength = ""
            .length();
      // Length of the first chunk. Each later chunk is preceded by one character holding its
      // length, which is why offset is incremented once more before each substring.
      char chunkLength = '>';
      // Starts at -1 because the loop increments it before slicing, so the first chunk begins at
      // index 0.
      int offset = -1;
      decode: while (true) {
         // XOR base for the first packed table; the second table switches to 114.
         int mask = 61;
         offset++;
         String chunk = packed.substring(offset, offset + chunkLength);
         // -1 marks the first packed table and 0 the second; the switch below uses it to decide
         // whether running out of characters moves on to the next table or publishes the result.
         int pass = -1;
         while (true) {
            int currentPass = pass;
            int passCopy = pass;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int index = 0;
            int limit = charCount;
            char[] buffer = chars;
            int currentMask = mask;
            int checkDone;
            // A chunk of zero or one character goes straight to the XOR step; longer chunks start
            // at the completion check, which fails while index is 0 and then hands over to the XOR
            // step.
            if (charCount <= 1) {
               checkDone = 0;
            } else {
               checkDone = 1;
            }
            while (true) {
               if (checkDone != 0) {
                  int limitCopy = limit;
                  char[] bufferCopy = buffer;
                  int maskCopy = currentMask;
                  limit = limitCopy;
                  // Every character of the chunk has been transformed, so the buffer is interned
                  // and stored in the next free slot.
                  if (limitCopy <= index) {
                     String decoded = new String(buffer).intern();
                     int finalLimit = limit;
                     switch (currentPass) {
                        // Second table finished: once its last chunk is stored, the table is
                        // published and an equally sized empty cache is allocated, and the decode
                        // loop is left.
                        case 0:
                           strings[count++] = decoded;
                           if ((offset += chunkLength) < packedLength) {
                              chunkLength = packed.charAt(offset);
                              break;
                           }
                           encodedStrings = strings;
                           decodedStrings = new String[8];
                           break decode;
                        // First table: keep slicing while characters remain; once it runs out,
                        // reset to the second table with a first chunk length of 26 and then,
                        // below, mask 114 and pass 0.
                        default:
                           strings[count++] = decoded;
                           if ((offset += chunkLength) < packedLength) {
                              chunkLength = packed.charAt(offset);
                              continue decode;
                           }
                           packed = "";
                           packedLength = ""
                                 .length();
                           chunkLength = '\u001a';
                           offset = -1;
                           break;
                     }
                     // Entry into the second table: new mask, step past the -1 offset, slice the
                     // first chunk, and mark the pass as 0.
                     mask = 114;
                     offset++;
                     chunk = packed.substring(offset, offset + chunkLength);
                     pass = 0;
                     break;
                  }
                  checkDone = 0;
                  continue;
               }
               int xorMask = currentMask;
               char[] target = buffer;
               int position = index;
               while (true) {
                  char[] output = target;
                  int outputIndex = position;
                  int keyMask = xorMask;
                  char original = target[position];
                  int round;
                  // Per-position key: the position modulo 7 picks one of seven constants that is
                  // XORed with the pass mask. With mask 61 at position 3 the constant is 11, so
                  // the character is XORed with 61 ^ 11 = 54; position 10 lands on the same case.
                  switch (index % 7) {
                     case 0:
                        round = 77;
                        break;
                     case 1:
                        round = 119;
                        break;
                     case 2:
                        round = 1;
                        break;
                     case 3:
                        round = 11;
                        break;
                     case 4:
                        round = 107;
                        break;
                     case 5:
                        round = 7;
                        break;
                     default:
                        round = 71;
                        break;
                  }
                  // XOR is its own inverse, so applying the same per-position key again would
                  // restore the stored character.
                  output[outputIndex] = (char) (original ^ (keyMask ^ round));
                  index++;
                  // Any nonzero mask ends the inner loop after one character, handing control back
                  // to the completion check, which then advances to the next character or finishes
                  // the chunk.
                  if (currentMask != 0) {
                     checkDone = 1;
                     break;
                  }
                  xorMask = currentMask;
                  target = buffer;
                  position = currentMask;
               }
            }
         }
      }
   }

   /**
    * Stores the key, context and description, then walks a collection read reflectively from owner
    * and indexes each element, cast to Node, into a map-like field of this object under the key
    * that the node returns for entrySeed. A null context is rejected first through
    * throwFormatted(0), before owner or any other field is assigned. The loop stops when the
    * iterator reports no further element; with a null marker the while condition fails after the
    * first node has been indexed.
    */
   RemoteProxy(ComponentRegistry owner, @NotNull Descriptor key, ItemState context,
         @NlsContexts.DetailedDescription Description description, long seed, String name) {
      // The superclass receives the owner and name before any check in this constructor runs.
      super(owner, name);
      // Per-node key seed; XOR with a nonzero constant keeps it different from the lookup seed it
      // is derived from.
      long entrySeed = seed ^ 0x53586413fc01L;
      // Sampled once; the later branches compare this copy with null instead of calling marker()
      // again.
      String marker = ComponentRegistry.marker();
      if (context == null) {
         throwFormatted(0);
      }
      this.owner = owner;

      try {
         this.key = key;
         this.context = context;
         this.description = description;
         // The collection to index is read from a field of the owner, not from this object, so
         // nodes known to the owner at construction time are the ones indexed here.
         Object ownerEntries = FieldLookup.field(2022299639182083949L, seed).get(owner);
         Object[] iteratorArgs = FieldLookup.noArgs();
         Method iteratorMethod = FieldLookup.method(2059417247331741175L, seed);
         Iterator iterator;
         try {
            // Method.invoke wraps the callee's exceptions in InvocationTargetException; throwing
            // the target lets the original exception reach the outer catch unchanged.
            iterator = (Iterator) iteratorMethod.invoke(ownerEntries, iteratorArgs);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         // Each round resolves the iterator methods again with the same seed, then asks for one
         // element and indexes it.
         do {
            Object[] hasNextArgs = FieldLookup.noArgs();
            Method hasNextMethod = FieldLookup.method(2058480750510169172L, seed);
            boolean hasNext;
            try {
               hasNext = (Boolean) hasNextMethod.invoke(iterator, hasNextArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }

            // An exhausted iterator ends construction normally; an owner with no nodes leaves the
            // map untouched.
            if (!hasNext) {
               return;
            }

            Object[] nextArgs = FieldLookup.noArgs();
            Method nextMethod = FieldLookup.method(2058706738486088321L, seed);
            Object next;
            try {
               next = nextMethod.invoke(iterator, nextArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }

            // An element that is not a Node fails this cast with ClassCastException, which the
            // outer catch rethrows.
            Node node = (Node) next;
            // The target map is read from this object on every round, while the key comes from the
            // node itself using entrySeed.
            Object entryMap = FieldLookup.field(2291203383627686048L, seed).get(this);
            Object[] keyArgs = FieldLookup.args(entrySeed);
            Method keyMethod = FieldLookup.method(2023083137396646225L, seed);
            Object nodeKey;
            try {
               nodeKey = keyMethod.invoke(node, keyArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }

            // The node is stored under the key it reported, which later lookups by descriptor rely
            // on.
            Object[] putArgs = FieldLookup.args(nodeKey, node);
            Method putMethod = FieldLookup.method(2043738634199057544L, seed);
            try {
               putMethod.invoke(entryMap, putArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }
         } while (marker != null);

      } catch (Throwable thrown) {
         // Sends any Throwable, checked or not, out of the constructor without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the Descriptor held in a field of this object when it is set, and otherwise delegates
    * to another three-part method on this object, passing the seed XORed with a constant and split
    * back into its parts.
    */
   @Override
   public Descriptor lookupItem(char seedHigh, short seedMid, int seedLow) {
      try {
         // Rebuilds one 64-bit seed from three parts: the char fills bits 48 to 63, the short's 16
         // bits fill bits 32 to 47 (shifting left by 48 then unsigned right by 16 drops its sign
         // extension), and the int fills bits 0 to 31 after the same trick. For seedHigh 1,
         // seedMid -1 and seedLow 5 the seed is 0x0001FFFF00000005.
         long seed = (long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32;
         long fallbackSeed = seed ^ 0x7ca542851222L;
         // Splits the derived seed with the inverse of the packing above: the top 16 bits, the
         // next 16 bits and the low 32 bits, later narrowed to char, short and int.
         int fallbackHigh = (int) (fallbackSeed >>> 48);
         int fallbackMid = (int) (fallbackSeed << 16 >>> 48);
         int fallbackLow = (int) (fallbackSeed << 32 >>> 32);
         String marker = ComponentRegistry.marker();
         // The field read uses the rebuilt seed, so the same three parts always reach the same
         // field.
         Descriptor current = (Descriptor) FieldLookup.field(5150550915266203406L, seed).get(this);
         String markerCopy = marker;
         Descriptor result;
         try {
            result = current;
            // With a null marker the stored value is returned as is, even when it is null, and the
            // delegated lookup never runs.
            if (markerCopy == null) {
               return result;
            }

            // A non-null stored descriptor short-circuits the delegated lookup.
            if (result != null) {
               return current;
            }
         } catch (IllegalArgumentException ex) {
            throw asThrowable(ex);
         }

         // Only reached when the field is null and the marker is set; the fallback parts are
         // narrowed back to the char, short, int shape of the signature.
         Object[] args = FieldLookup.args((char) fallbackHigh, (short) fallbackMid, fallbackLow);
         Method method = FieldLookup.method(5150609400789480081L, seed);
         try {
            result = (Descriptor) method.invoke(this, args);
            return result;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the ItemState read reflectively from this object. When that value is null and the
    * seed is zero or positive, a static method is first invoked with argument 1; if that call
    * returns normally, the null value is still returned.
    */
   @Override
   @NotNull
   public ItemState getContext(long seed) {
      try {
         try {
            ItemState state = (ItemState) FieldLookup.field(1157956257781134611L, seed).get(this);
            // A negative seed skips the null handling entirely and returns whatever the field
            // holds.
            if (seed >= 0L && state == null) {
               Object[] args = FieldLookup.args(1);
               Method method = FieldLookup.method(1158171856574624175L, seed);
               try {
                  method.invoke(null, args);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }
            }

            return state;
         } catch (IllegalArgumentException ex) {
            throw asThrowable(ex);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Ignores all three seed parts and returns null for every input.
    */
   @Override
   public Descriptor findItem(char seedHigh, short seedMid, int seedLow) {
      return null;
   }

   /**
    * Reads a field of this object, calls a no-argument method on it, and passes that result to a
    * static method whose return value is cast to Collection and returned.
    */
   @Override
   public Collection listItems(char seedHigh, short seedMid, int seedLow) {
      try {
         long seed = (long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32;
         // Both the field and the two methods are resolved with the seed rebuilt from the three
         // parameters.
         Object source = FieldLookup.field(-7043453512221744853L, seed).get(this);
         Object[] args = FieldLookup.noArgs();
         Method method = FieldLookup.method(-7085075784343999529L, seed);
         Object values;
         try {
            values = method.invoke(source, args);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         Object[] copyArgs = FieldLookup.args(values);
         Method copyMethod = FieldLookup.method(-7084983903427194363L, seed);
         try {
            // The static call has no receiver, so invoke is given null; a result that is not a
            // Collection fails the cast.
            return (Collection) copyMethod.invoke(null, copyArgs);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Looks the descriptor up in a map-like field. A miss returns null; a hit builds a Binding from
    * the descriptor, an Element taken from the node, the constant true, and a flag read from the
    * node's state object. Four derived seeds are computed up front, one per reflective step, each
    * by XOR with its own constant.
    */
   @Override
   public Binding resolveItem(Descriptor descriptor, char seedHigh, short seedMid, int seedLow) {
      try {
         long seed = (long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32;
         // Element seed, split into three parts the same way lookupItem splits its fallback seed.
         long elementSeed = seed ^ 0x6d5daa32c97fL;
         int elementHigh = (int) (elementSeed >>> 48);
         int elementMid = (int) (elementSeed << 16 >>> 48);
         int elementLow = (int) (elementSeed << 32 >>> 32);
         // State seed is passed whole as a long, unlike the element and flag seeds.
         long stateSeed = seed ^ 0x3b4d8ade7ec9L;
         long flagSeed = seed ^ 0x381fc50bd32fL;
         int flagHigh = (int) (flagSeed >>> 48);
         int flagMid = (int) (flagSeed << 16 >>> 48);
         int flagLow = (int) (flagSeed << 32 >>> 32);
         long bindingSeed = seed ^ 0x4c6f43277f76L;
         // The lookup argument is the descriptor itself, so equality of descriptors decides which
         // node is found.
         Object entryMap = FieldLookup.field(6888763589161279730L, seed).get(this);
         Object[] args = FieldLookup.args(descriptor);
         Method method = FieldLookup.method(6645416298834748020L, seed);
         Object found;
         try {
            found = method.invoke(entryMap, args);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         Node node = (Node) found;
         try {
            // Only a found node produces a Binding; an absent descriptor returns null rather than
            // throwing.
            if (node != null) {
               Object[] elementArgs = FieldLookup.args((char) elementHigh, (short) elementMid, elementLow);
               Method elementMethod = FieldLookup.method(6651015534851916212L, seed);
               Element element;
               try {
                  element = (Element) elementMethod.invoke(node, elementArgs);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }

               Object[] stateArgs = FieldLookup.args(stateSeed);
               Method stateMethod = FieldLookup.method(6661501164580506151L, seed);
               Object state;
               try {
                  // The flag comes from the object this call returns, not from the node;
                  // Method.invoke on an instance method throws NullPointerException if that object
                  // is null.
                  state = stateMethod.invoke(node, stateArgs);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }

               Object[] flagArgs = FieldLookup.args((char) flagHigh, (short) flagMid, flagLow);
               Method flagMethod = FieldLookup.method(6661946470872526094L, seed);
               boolean flag;
               try {
                  // Unboxing the Boolean result throws NullPointerException if the flag method
                  // returns null.
                  flag = (Boolean) flagMethod.invoke(state, flagArgs);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }

               // The third constructor argument is true on every path here; the fourth carries the
               // flag from the state object, and bindingSeed is passed through.
               return new Binding(descriptor, element, true, flag, bindingSeed);
            }

            return null;
         } catch (IllegalArgumentException ex) {
            throw asThrowable(ex);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Reports whether the node stored for the descriptor passes a reflective Boolean check. With
    * the marker set, a missing node yields false; otherwise the check is invoked on the node with
    * a three-part derived seed and its result is returned. A failure inside the check is unwrapped
    * from InvocationTargetException and rethrown.
    */
   @Override
   public boolean checkAccess(long seed, Descriptor descriptor) {
      try {
         long checkSeed = seed ^ 0x6504f3b07204L;
         int checkHigh = (int) (checkSeed >>> 48);
         int checkMid = (int) (checkSeed << 16 >>> 48);
         int checkLow = (int) (checkSeed << 32 >>> 32);
         String marker = ComponentRegistry.marker();
         // Same lookup pattern as resolveItem: a map-like field of this object queried with the
         // descriptor.
         Object entryMap = FieldLookup.field(8566568401406740873L, seed).get(this);
         Object[] args = FieldLookup.args(descriptor);
         Method method = FieldLookup.method(8449350504992459535L, seed);
         Object found;
         try {
            found = method.invoke(entryMap, args);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         Node node = (Node) found;
         String markerCopy = marker;
         InvocationTargetException invocationFailure;
         IllegalArgumentException argumentFailure;
         failed: {
            Object value;
            boolean allowed;
            evaluated: {
               try {
                  value = node;
                  // A negative seed jumps straight to the check without testing the node for null.
                  if (seed < 0L) {
                     break evaluated;
                  }

                  // A null marker also skips the null test; with a non-null marker an absent node
                  // answers false at once.
                  if (markerCopy != null) {
                     if (value == null) {
                        allowed = false;
                        return allowed;
                     }

                     value = node;
                  }
               } catch (IllegalArgumentException ex) {
                  throw asThrowable(ex);
               }

               try {
                  // The check receives the derived seed narrowed to char, short and int.
                  Object[] checkArgs = FieldLookup.args((char) checkHigh, (short) checkMid, checkLow);
                  Method checkMethod = FieldLookup.method(8433406480637645462L, seed);
                  Object receiver = value;
                  try {
                     value = checkMethod.invoke(receiver, checkArgs);
                  } catch (InvocationTargetException ex) {
                     // The InvocationTargetException is kept and handled after the labeled block,
                     // where its target is thrown.
                     invocationFailure = ex;
                     break failed;
                  }
               } catch (IllegalArgumentException ex) {
                  argumentFailure = ex;
                  throw asThrowable(argumentFailure);
               }
            }

            try {
               try {
                  if (false) {
                     throw (InvocationTargetException) null;
                  }

                  // Unboxes the check result; a null return raises NullPointerException here.
                  allowed = (Boolean) value;
               } catch (InvocationTargetException ex) {
                  invocationFailure = ex;
                  break failed;
               }

               // With or without a marker the check's own value is returned; the two branches
               // below only restate it.
               if (markerCopy == null) {
                  return allowed;
               }

               if (!allowed) {
                  allowed = false;
                  return allowed;
               }

               return true;
            } catch (IllegalArgumentException ex) {
               argumentFailure = ex;
               throw asThrowable(argumentFailure);
            }
         }

         try {
            // Rethrows the exception raised inside the check method itself; the catch only
            // intercepts IllegalArgumentException, which is then passed on through asThrowable.
            throw invocationFailure.getTargetException();
         } catch (IllegalArgumentException ex) {
            argumentFailure = ex;
         }

         throw asThrowable(argumentFailure);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the children of the model stored for the descriptor. A found model is asked for its
    * children with a derived seed; an absent one, with the marker set, yields the List returned by
    * a static no-argument method. When the result is null and the seed is positive, a static
    * method is invoked with argument 2 before null is returned.
    */
   @Override
   @NotNull
   public Collection getChildren(long seed, Descriptor descriptor) {
      try {
         long childrenSeed = seed ^ 0x765b9e5806abL;
         String marker = ComponentRegistry.marker();
         // This field maps descriptors to RemoteModelProxy values, so the result is cast to that
         // type.
         Object modelMap = FieldLookup.field(8620448740198533322L, seed).get(this);
         Object[] args = FieldLookup.args(descriptor);
         Method method = FieldLookup.method(8359089250381580876L, seed);
         Object found;
         try {
            found = method.invoke(modelMap, args);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         RemoteModelProxy model = (RemoteModelProxy) found;
         String markerCopy = marker;
         Collection collection;
         resolved: {
            Object value;
            InvocationTargetException invocationFailure;
            convert: {
               query: {
                  try {
                     value = model;
                     if (seed < 0L) {
                        break convert;
                     }

                     if (markerCopy == null) {
                        break query;
                     }

                     // A present model goes to the children call; an absent one falls through to
                     // the static default.
                     if (value != null) {
                        value = model;
                        break query;
                     }
                  } catch (IllegalArgumentException ex) {
                     throw asThrowable(ex);
                  }

                  // Default for a descriptor with no model; the static call has no receiver and
                  // its result is cast to List.
                  Object[] emptyArgs = FieldLookup.noArgs();
                  Method emptyMethod = FieldLookup.method(8370109094206091119L, seed);
                  try {
                     collection = (List) emptyMethod.invoke(null, emptyArgs);
                     break resolved;
                  } catch (InvocationTargetException ex) {
                     throw ex.getTargetException();
                  }
               }

               // Children seed passed whole as a long.
               Object[] childrenArgs = FieldLookup.args(childrenSeed);
               Method childrenMethod = FieldLookup.method(8386411816723841693L, seed);
               Object receiver = value;
               try {
                  value = childrenMethod.invoke(receiver, childrenArgs);
               } catch (InvocationTargetException ex) {
                  invocationFailure = ex;
                  throw invocationFailure.getTargetException();
               }
            }

            try {
               if (false) {
                  throw (InvocationTargetException) null;
               }

               // A result that is not a Collection fails this cast.
               collection = (Collection) value;
               break resolved;
            } catch (InvocationTargetException ex) {
               invocationFailure = ex;
            }

            throw invocationFailure.getTargetException();
         }

         try {
            // Only a positive seed triggers the null report; zero and negative seeds return null
            // without it.
            if (seed > 0L && collection == null) {
               Object[] reportArgs = FieldLookup.args(2);
               Method reportMethod = FieldLookup.method(8620157057788761629L, seed);
               try {
                  reportMethod.invoke(null, reportArgs);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }
            }

            return collection;
         } catch (IllegalArgumentException ex) {
            throw asThrowable(ex);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Finds the node for the descriptor, reads its state object, and takes the name from that
    * state. A missing node or a null name falls back to a method invoked on the descriptor itself.
    * The seed is a fixed constant rather than a parameter, so every call resolves the same field
    * and methods.
    */
   @Override
   public String getName(Descriptor descriptor) {
      try {
         long seed = 11311617960610L;
         // Three derived seeds, one each for the state, name and fallback calls, all fixed because
         // the base seed is.
         long stateSeed = seed ^ 0x630ae53c49faL;
         long nameSeed = seed ^ 0x3c1cec94f87L;
         long fallbackSeed = seed ^ 0x716ae6fb2c3bL;
         String name = null;
         String marker = ComponentRegistry.marker();
         Object entryMap = FieldLookup.field(7542005156887943105L, seed).get(this);
         Object[] args = FieldLookup.args(descriptor);
         Method method = FieldLookup.method(7713006643688035655L, seed);
         Object found;
         try {
            found = method.invoke(entryMap, args);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         Node node = (Node) found;
         String markerCopy = marker;
         resolved: {
            Node current;
            try {
               current = node;
               // With the marker set, an absent node skips straight to the fallback with name
               // still null.
               if (markerCopy != null) {
                  if (current == null) {
                     break resolved;
                  }

                  current = node;
               }
            } catch (IllegalArgumentException ex) {
               throw asThrowable(ex);
            }

            // The name is read from the node's state object, not from the node.
            Object[] stateArgs = FieldLookup.args(stateSeed);
            Method stateMethod = FieldLookup.method(7728511507218971924L, seed);
            Node receiver = current;
            Object state;
            try {
               state = stateMethod.invoke(receiver, stateArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }

            Object[] nameArgs = FieldLookup.args(nameSeed);
            Method nameMethod = FieldLookup.method(7730006108890997631L, seed);
            try {
               name = (String) nameMethod.invoke(state, nameArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }
         }

         String result;
         try {
            result = name;
            // A null marker returns whatever name holds, including null, without trying the
            // fallback.
            if (markerCopy == null) {
               return result;
            }

            // A found name wins; the descriptor is asked only when this is null.
            if (result != null) {
               return name;
            }
         } catch (IllegalArgumentException ex) {
            throw asThrowable(ex);
         }

         // Fallback: the descriptor supplies its own name through a reflective call with a derived
         // seed.
         Object[] fallbackArgs = FieldLookup.args(fallbackSeed);
         Method fallbackMethod = FieldLookup.method(7772788448703346410L, seed);
         try {
            result = (String) fallbackMethod.invoke(descriptor, fallbackArgs);
            return result;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Attaches an element to the node stored for the descriptor, then returns a Binding obtained by
    * resolving the descriptor again through a three-part method on this object. With a node, a
    * positive seed and the marker set, an attach call on a registry field returns an AttachResult;
    * only if its Boolean check succeeds are three follow-up calls made, in order: one on the node
    * with the element and true, then two on the same registry field. Without a node the attach
    * step is skipped and only the resolution runs.
    */
   @Override
   public Binding attachItem(long seed, Descriptor descriptor, Element element) {
      try {
         // Six derived seeds, each from its own XOR constant; the mark, notify, commit and
         // fallback seeds are split into three parts, the attach and check seeds stay whole.
         long attachSeed = seed ^ 0x44fe5b87967fL;
         long checkSeed = seed ^ 0x3428bbd05bf1L;
         long markSeed = seed ^ 0x186c90f7d82eL;
         int markHigh = (int) (markSeed >>> 48);
         int markMid = (int) (markSeed << 16 >>> 48);
         int markLow = (int) (markSeed << 32 >>> 32);
         long notifySeed = seed ^ 0x3b2f98b33998L;
         int notifyHigh = (int) (notifySeed >>> 48);
         int notifyMid = (int) (notifySeed << 16 >>> 48);
         int notifyLow = (int) (notifySeed << 32 >>> 32);
         long commitSeed = seed ^ 0x4bcbaa07a4cdL;
         int commitHigh = (int) (commitSeed >>> 48);
         int commitMid = (int) (commitSeed << 16 >>> 48);
         int commitLow = (int) (commitSeed << 32 >>> 32);
         long fallbackSeed = seed ^ 0xa0250dcac9eL;
         int fallbackHigh = (int) (fallbackSeed >>> 48);
         int fallbackMid = (int) (fallbackSeed << 16 >>> 48);
         int fallbackLow = (int) (fallbackSeed << 32 >>> 32);
         String marker = ComponentRegistry.marker();
         Object entryMap = FieldLookup.field(-934558503362179988L, seed).get(this);
         Object[] args = FieldLookup.args(descriptor);
         Method method = FieldLookup.method(-1105835020540555542L, seed);
         Object found;
         try {
            found = method.invoke(entryMap, args);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         Node node = (Node) found;
         String markerCopy = marker;
         Object target;
         InvocationTargetException invocationFailure;
         done: {
            fallback: {
               attach: {
                  try {
                     // No node: skip attaching and go straight to resolving the descriptor.
                     if (node == null) {
                        break attach;
                     }

                     target = this;
                     if (seed <= 0L) {
                        break done;
                     }

                     // A null marker also skips attaching, but still resolves the descriptor
                     // afterwards.
                     if (markerCopy == null) {
                        break fallback;
                     }
                  } catch (IllegalArgumentException ex) {
                     throw asThrowable(ex);
                  }

                  // The registry is read from this object; notify and commit below read the same
                  // field id again rather than reusing this value.
                  Object registry = FieldLookup.field(-934598506244400420L, seed).get(target);
                  // The node, the attach seed and the element go to the registry; the fourth
                  // argument is null.
                  Object[] attachArgs = FieldLookup.args(node, attachSeed, element, null);
                  Method attachMethod = FieldLookup.method(-1086320316558273666L, seed);
                  AttachResult result;
                  try {
                     result = (AttachResult) attachMethod.invoke(registry, attachArgs);
                  } catch (InvocationTargetException ex) {
                     throw ex.getTargetException();
                  }

                  try {
                     Object[] checkArgs = FieldLookup.args(checkSeed);
                     Method checkMethod = FieldLookup.method(-1096693737503555727L, seed);
                     boolean succeeded;
                     try {
                        // The AttachResult reports success through a Boolean method; unboxing
                        // fails with NullPointerException if it returns null.
                        succeeded = (Boolean) checkMethod.invoke(result, checkArgs);
                     } catch (InvocationTargetException ex) {
                        throw ex.getTargetException();
                     }

                     // Mark, notify and commit run only after a successful attach and in this
                     // order; a failure in any of them propagates and the later calls are skipped.
                     if (succeeded) {
                        // The element and the constant true travel with the mark seed's three
                        // parts, interleaved as char, element, true, short, int.
                        Object[] markArgs = FieldLookup.args((char) markHigh, element, true, (short) markMid, markLow);
                        Method markMethod = FieldLookup.method(-1083806149135790110L, seed);
                        try {
                           markMethod.invoke(node, markArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }

                        Object notifyTarget = FieldLookup.field(-934598506244400420L, seed).get(this);
                        // Notify is passed true, the three seed parts and a null in the fourth
                        // position.
                        Object[] notifyArgs = FieldLookup.args(true, (char) notifyHigh, (short) notifyMid, null, notifyLow);
                        Method notifyMethod = FieldLookup.method(-1091077306191853613L, seed);
                        try {
                           notifyMethod.invoke(notifyTarget, notifyArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }

                        Object commitTarget = FieldLookup.field(-934598506244400420L, seed).get(this);
                        Object[] commitArgs = FieldLookup.args((char) commitHigh, (short) commitMid, commitLow);
                        Method commitMethod = FieldLookup.method(-1085897773437567392L, seed);
                        try {
                           commitMethod.invoke(commitTarget, commitArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }
                     }
                  } catch (IllegalArgumentException ex) {
                     throw asThrowable(ex);
                  }
               }

               target = this;
            }

            // Reached after attaching, whether it succeeded or not, and on the no-node and
            // no-marker paths; its return value becomes the Binding.
            Object[] fallbackArgs = FieldLookup.args(descriptor, (char) fallbackHigh, (short) fallbackMid, fallbackLow);
            Method fallbackMethod = FieldLookup.method(-934852699851746115L, seed);
            Object receiver = target;
            try {
               target = fallbackMethod.invoke(receiver, fallbackArgs);
            } catch (InvocationTargetException ex) {
               invocationFailure = ex;
               throw invocationFailure.getTargetException();
            }
         }

         try {
            if (false) {
               throw (InvocationTargetException) null;
            }

            return (Binding) target;
         } catch (InvocationTargetException ex) {
            invocationFailure = ex;
         }

         throw invocationFailure.getTargetException();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Walks the children of the descriptor in two passes and then calls a finishing method on a
    * field of this object, on success and on failure alike. The children come from a method on
    * this object called with a derived seed and the descriptor. The first pass calls a release
    * method on each element and ignores any Throwable it raises; the second pass, over a fresh
    * iterator, detaches each element, reads its Asset, and hands elements whose asset check
    * answers false to a drop method together with the descriptor.
    */
   @Override
   public void releaseItems(long seed, Descriptor descriptor) {
      try {
         long childrenSeed = seed ^ 0x4439d0a8c960L;
         long releaseSeed = seed ^ 0x1db858ffe01cL;
         // Unlike the other derived seeds, this one is split into two ints, the high and low 32
         // bits, to match the release call's arguments.
         int releaseHigh = (int) (releaseSeed >>> 32);
         int releaseLow = (int) (releaseSeed << 32 >>> 32);
         long detachSeed = seed ^ 0x45f9b36bdec5L;
         long checkSeed = seed ^ 0x7fa74aafd1c9L;
         long dropSeed = seed ^ 0x7fb332114dc6L;
         long finishSeed = seed ^ 0x34789816e90bL;
         int finishHigh = (int) (finishSeed >>> 48);
         int finishMid = (int) (finishSeed << 16 >>> 48);
         int finishLow = (int) (finishSeed << 32 >>> 32);
         String marker = ComponentRegistry.marker();
         // The descriptor and a derived seed select the children; both passes iterate this one
         // collection object.
         Object[] childrenArgs = FieldLookup.args(childrenSeed, descriptor);
         Method childrenMethod = FieldLookup.method(-4701757046685772889L, seed);
         Collection children;
         String markerCopy;
         try {
            children = (Collection) childrenMethod.invoke(this, childrenArgs);
            markerCopy = marker;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         released: {
            try {
               Object[] iteratorArgs = FieldLookup.noArgs();
               Method iteratorMethod = FieldLookup.method(-4784493638166953050L, seed);
               Object iterator;
               try {
                  // The iterator for the first pass; the second pass replaces it with a new one
                  // from the same collection.
                  iterator = (Iterator) iteratorMethod.invoke(children, iteratorArgs);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }

               while (true) {
                  Object cursor = iterator;
                  Object[] hasNextArgs = FieldLookup.noArgs();
                  Method hasNextMethod = FieldLookup.method(-4784102302787437218L, seed);
                  boolean hasNext;
                  try {
                     hasNext = (Boolean) hasNextMethod.invoke(cursor, hasNextArgs);
                  } catch (InvocationTargetException ex) {
                     throw ex.getTargetException();
                  }

                  Object current = null;
                  int state;
                  // State 0 means an element is in hand for the release pass; state 1 means the
                  // first pass is over and the second should begin.
                  if (hasNext) {
                     Object source = iterator;
                     Object[] nextArgs = FieldLookup.noArgs();
                     Method nextMethod = FieldLookup.method(-4784023726076185717L, seed);
                     try {
                        current = nextMethod.invoke(source, nextArgs);
                     } catch (InvocationTargetException ex) {
                        throw ex.getTargetException();
                     }

                     state = 0;
                  } else {
                     state = 1;
                  }

                  while (true) {
                     Object pending = null;
                     int phase;
                     advance: {
                        if (state == 0) {
                           Element element = (Element) current;
                           detached: {
                              try {
                                 Object[] releaseArgs = FieldLookup.args(releaseHigh, releaseLow);
                                 Method releaseMethod = FieldLookup.method(-4815740571531268097L, seed);
                                 try {
                                    // Release failures are swallowed by the catch below, so one
                                    // element's failure does not stop the pass.
                                    releaseMethod.invoke(element, releaseArgs);
                                 } catch (InvocationTargetException ex) {
                                    throw ex.getTargetException();
                                 }
                              } catch (Throwable ignored) {
                                 break detached;
                              }

                              // pending briefly holds the marker copy; in the second pass it holds
                              // the iterator's Boolean answer instead.
                              pending = markerCopy;
                              if (seed < 0L) {
                                 phase = 1;
                                 break advance;
                              }

                              if (pending == null) {
                                 phase = 0;
                                 break advance;
                              }
                           }

                           // With a marker the inner loop is left and the outer loop fetches the
                           // next element; without one, control moves to the second pass after
                           // this first element.
                           if (markerCopy == null) {
                              state = 1;
                              continue;
                           }

                           break;
                        }

                        // Second pass starts with a fresh iterator over the same children
                        // collection.
                        Object[] restartArgs = FieldLookup.noArgs();
                        Method restartMethod = FieldLookup.method(-4784493638166953050L, seed);
                        try {
                           current = (Iterator) restartMethod.invoke(children, restartArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }

                        if (seed <= 0L) {
                           state = 0;
                           continue;
                        }

                        iterator = current;
                        phase = 0;
                     }

                     while (true) {
                        InvocationTargetException invocationFailure;
                        // Phase 0 asks the iterator whether more elements remain and stores the
                        // Boolean in pending; phase 1 consumes it and handles one child.
                        if (phase != 0) {
                           boolean more;
                           try {
                              if (false) {
                                 throw (InvocationTargetException) null;
                              }

                              more = (Boolean) pending;
                           } catch (InvocationTargetException ex) {
                              invocationFailure = ex;
                              throw invocationFailure.getTargetException();
                           }

                           if (more) {
                              Object source = iterator;
                              Object[] nextArgs = FieldLookup.noArgs();
                              Method nextMethod = FieldLookup.method(-4784023726076185717L, seed);
                              Object next;
                              try {
                                 next = nextMethod.invoke(source, nextArgs);
                              } catch (InvocationTargetException ex) {
                                 throw ex.getTargetException();
                              }

                              // The child is detached before its asset is read, so the asset check
                              // below runs on an element that has already been detached.
                              Element child = (Element) next;
                              Object[] detachArgs = FieldLookup.args(detachSeed);
                              Method detachMethod = FieldLookup.method(-4826433614014630524L, seed);
                              try {
                                 detachMethod.invoke(child, detachArgs);
                              } catch (InvocationTargetException ex) {
                                 throw ex.getTargetException();
                              }

                              // The asset is read with no arguments; a null asset is treated as
                              // kept below.
                              Object[] assetArgs = FieldLookup.noArgs();
                              Method assetMethod = FieldLookup.method(-4784377849321588618L, seed);
                              Asset asset;
                              try {
                                 asset = (Asset) assetMethod.invoke(child, assetArgs);
                              } catch (InvocationTargetException ex) {
                                 throw ex.getTargetException();
                              }

                              Throwable failure;
                              failed: {
                                 proceed: {
                                    Throwable wrappedFailure;
                                    wrapped: {
                                       InvocationTargetException checkFailure;
                                       invocationFailed: {
                                          Object assetValue;
                                          evaluate: {
                                             query: {
                                                checkAsset: {
                                                   Throwable guardFailure;
                                                   try {
                                                      if (markerCopy == null) {
                                                         return;
                                                      }

                                                      try {
                                                         assetValue = asset;
                                                         // With a non-negative seed and a marker, a null
                                                         // asset counts as kept: the element is neither
                                                         // checked nor dropped and the loop moves on.
                                                         if (seed >= 0L) {
                                                            if (markerCopy != null) {
                                                               if (assetValue != null) {
                                                                  break checkAsset;
                                                               }

                                                               break proceed;
                                                            }

                                                            break query;
                                                         }

                                                         break evaluate;
                                                      } catch (Throwable ex) {
                                                         guardFailure = ex;
                                                      }
                                                   } catch (Throwable ex) {
                                                      try {
                                                         throw asThrowable(ex);
                                                      } catch (Throwable rethrown) {
                                                         guardFailure = rethrown;
                                                      }
                                                   }

                                                   throw asThrowable(guardFailure);
                                                }

                                                assetValue = asset;
                                             }

                                             try {
                                                // The asset check uses its own derived seed passed
                                                // whole.
                                                Object[] checkArgs = FieldLookup.args(checkSeed);
                                                Method checkMethod = FieldLookup.method(-4776748246568667770L, seed);
                                                Object receiver = assetValue;
                                                try {
                                                   assetValue = checkMethod.invoke(receiver, checkArgs);
                                                } catch (InvocationTargetException ex) {
                                                   checkFailure = ex;
                                                   break invocationFailed;
                                                }
                                             } catch (Throwable ex) {
                                                wrappedFailure = ex;
                                                break wrapped;
                                             }
                                          }

                                          try {
                                             boolean tracked;
                                             try {
                                                if (false) {
                                                   throw (InvocationTargetException) null;
                                                }

                                                tracked = (Boolean) assetValue;
                                             } catch (InvocationTargetException ex) {
                                                checkFailure = ex;
                                                break invocationFailed;
                                             }

                                             // An asset whose check answers false causes the child
                                             // to be dropped through a method on this object,
                                             // given the drop seed, the descriptor and the child.
                                             if (!tracked) {
                                                try {
                                                   Object[] dropArgs = FieldLookup.args(dropSeed, descriptor, child);
                                                   Method dropMethod = FieldLookup.method(-4701657591458107883L, seed);
                                                   try {
                                                      dropMethod.invoke(this, dropArgs);
                                                   } catch (InvocationTargetException ex) {
                                                      throw ex.getTargetException();
                                                   }

                                                   if (seed >= 0L) {
                                                      if (markerCopy == null) {
                                                         break proceed;
                                                      }

                                                      break;
                                                   }

                                                   return;
                                                } catch (Throwable ex) {
                                                   failure = ex;
                                                   break failed;
                                                }
                                             }

                                             // A tracked asset leaves the child in place; phase
                                             // returns to 0 so the iterator is queried again.
                                             break proceed;
                                          } catch (Throwable ex) {
                                             wrappedFailure = ex;
                                             break wrapped;
                                          }
                                       }

                                       try {
                                          throw checkFailure.getTargetException();
                                       } catch (Throwable ex) {
                                          wrappedFailure = ex;
                                       }
                                    }

                                    try {
                                       throw asThrowable(wrappedFailure);
                                    } catch (Throwable ex) {
                                       failure = ex;
                                       break failed;
                                    }
                                 }

                                 try {
                                    if (markerCopy == null) {
                                       break;
                                    }

                                    phase = 0;
                                    continue;
                                 } catch (Throwable ex) {
                                    failure = ex;
                                 }
                              }

                              throw asThrowable(failure);
                           }

                           // pending was false: no children remain, so the pass ends and the
                           // finishing call below runs.
                           break;
                        }

                        Object source = iterator;
                        Object[] hasMoreArgs = FieldLookup.noArgs();
                        Method hasMoreMethod = FieldLookup.method(-4784102302787437218L, seed);
                        try {
                           pending = hasMoreMethod.invoke(source, hasMoreArgs);
                           phase = 1;
                           continue;
                        } catch (InvocationTargetException ex) {
                           invocationFailure = ex;
                        }

                        throw invocationFailure.getTargetException();
                     }

                     break released;
                  }
               }
            } catch (Throwable thrown) {
               // Error path: the same finishing call as on success runs before the throwable is
               // rethrown, acting like a finally block around both passes.
               Object finishTarget = FieldLookup.field(-4701234441415010534L, seed).get(this);
               Object[] finishArgs = FieldLookup.args((char) finishHigh, (short) finishMid, finishLow);
               Method finishMethod = FieldLookup.method(-4816492009507458138L, seed);
               try {
                  finishMethod.invoke(finishTarget, finishArgs);
               } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
               }

               throw thrown;
            }
         }

         // Normal completion runs the finishing call once and returns.
         Object finishTarget = FieldLookup.field(-4701234441415010534L, seed).get(this);
         Object[] finishArgs = FieldLookup.args((char) finishHigh, (short) finishMid, finishLow);
         Method finishMethod = FieldLookup.method(-4816492009507458138L, seed);
         try {
            finishMethod.invoke(finishTarget, finishArgs);
            return;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Hands update(force) to the application executor from AppExecutorUtil through a reflectively
    * resolved method that takes the Runnable; the seed only selects that method. update runs later
    * on an executor thread, so its exceptions are not thrown to this caller.
    */
   @Override
   public void scheduleUpdate(boolean force, long seed) {
      try {
         ExecutorService appExecutorService = AppExecutorUtil.getAppExecutorService();
         // The lambda captures force, so the value at scheduling time is the one update sees.
         Object[] args = FieldLookup.args((Runnable) () -> update(force));
         Method method = FieldLookup.method(-7104800325381437062L, seed);
         try {
            method.invoke(appExecutorService, args);
            return;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Runs one refresh cycle against a field of this object, using the same field id for every
    * call. A begin call returns an object that is then locked with a three-part seed. The forced
    * path issues a single force call; the normal path filters assets with isTrackable, collects
    * the filtered result into the registry, and reads a Boolean from it, and a false result
    * triggers a reset. The end call, given a second field of this object, runs after both success
    * and failure of the collect and reset steps.
    */
   private void update(boolean force) {
      try {
         // Fixed seed: every lookup and derived seed in this method is constant, independent of
         // the seed given to scheduleUpdate.
         long seed = 38954769964956L;
         long beginSeed = seed ^ 0x34a8285763e4L;
         long lockSeed = seed ^ 0x6232c47d150L;
         int lockHigh = (int) (lockSeed >>> 48);
         int lockMid = (int) (lockSeed << 16 >>> 48);
         int lockLow = (int) (lockSeed << 32 >>> 32);
         long forceSeed = seed ^ 0xc12c0d5e214L;
         long filterSeed = seed ^ 0x404eca4c170bL;
         int filterHigh = (int) (filterSeed >>> 48);
         int filterMid = (int) (filterSeed << 16 >>> 48);
         int filterLow = (int) (filterSeed << 32 >>> 32);
         long collectSeed = seed ^ 0x3b0d0e835fe4L;
         long resetSeed = seed ^ 0x1d2b03d8fe74L;
         int resetHigh = (int) (resetSeed >>> 48);
         int resetMid = (int) (resetSeed << 16 >>> 48);
         int resetLow = (int) (resetSeed << 32 >>> 32);
         long endSeed = seed ^ 0x31bbab265f65L;
         String marker = ComponentRegistry.marker();
         Object ownerRef = FieldLookup.field(-2480118911869242289L, seed).get(this);
         Object[] beginArgs = FieldLookup.args(beginSeed);
         Method beginMethod = FieldLookup.method(-2415727773502168594L, seed);
         Object lock;
         try {
            // The begin call receives its own derived seed and returns the object that is locked
            // next.
            lock = beginMethod.invoke(ownerRef, beginArgs);
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         Object[] lockArgs = FieldLookup.args((char) lockHigh, (short) lockMid, lockLow);
         Method lockMethod = FieldLookup.method(-2415679226231591361L, seed);
         String markerCopy;
         try {
            // The lock call comes before any force, filter, collect or reset call.
            lockMethod.invoke(lock, lockArgs);
            markerCopy = marker;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }

         ComponentRegistry registry;
         RemoteProxy proxy;
         finish: {
            Throwable failure;
            failed: {
               boolean changed;
               evaluate: {
                  collect: {
                     IllegalArgumentException argumentFailure;
                     try {
                        changed = force;
                        // Without a marker, changed keeps the force flag and the method goes
                        // straight to the reset check.
                        if (markerCopy == null) {
                           break evaluate;
                        }

                        try {
                           // Forced update with a marker: only the force call runs, then the
                           // method returns.
                           if (changed) {
                              Object forceTarget = FieldLookup.field(-2480118911869242289L, seed)
                                    .get(this);
                              Object[] forceArgs = FieldLookup.args(forceSeed);
                              Method forceMethod = FieldLookup.method(-2425081223867516776L, seed);
                              try {
                                 forceMethod.invoke(forceTarget, forceArgs);
                              } catch (InvocationTargetException ex) {
                                 throw ex.getTargetException();
                              }

                              if (markerCopy != null) {
                                 return;
                              }
                           }

                           break collect;
                        } catch (IllegalArgumentException ex) {
                           argumentFailure = ex;
                        }
                     } catch (IllegalArgumentException ex) {
                        try {
                           throw asThrowable(ex);
                        } catch (IllegalArgumentException rethrown) {
                           argumentFailure = rethrown;
                        }
                     }

                     throw asThrowable(argumentFailure);
                  }

                  try {
                     try {
                        // Registry and proxy are captured here so the end call after the labeled
                        // block can use them.
                        registry = (ComponentRegistry) FieldLookup.field(-2480118911869242289L, seed).get(this);
                        proxy = this;
                        if (markerCopy == null) {
                           break finish;
                        }

                        Object filterTarget = FieldLookup.field(-2480118911869242289L, seed).get(proxy);
                        // isTrackable decides which assets pass the filter; the leading false and
                        // the three seed parts are passed along unchanged.
                        Object[] filterArgs = FieldLookup.args(false, (char) filterHigh, (short) filterMid,
                              (Predicate<Asset>) RemoteProxy::isTrackable, filterLow);
                        Method filterMethod = FieldLookup.method(-2429465938344613568L, seed);
                        Object filtered;
                        try {
                           filtered = filterMethod.invoke(filterTarget, filterArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }

                        Object[] collectArgs = FieldLookup.args(collectSeed, filtered);
                        // The collect call receives the filtered result and its own seed; its
                        // return value carries the changed flag.
                        Method collectMethod = FieldLookup.method(-2429920374104396902L, seed);
                        ComponentRegistry collector = registry;
                        Object collected;
                        try {
                           collected = collectMethod.invoke(collector, collectArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }

                        Object[] resultArgs = FieldLookup.noArgs();
                        Method resultMethod = FieldLookup.method(-2422975576085823117L, seed);
                        try {
                           // Unboxed Boolean from the collected result; false means the reset
                           // below runs.
                           changed = (Boolean) resultMethod.invoke(collected, resultArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }
                     } catch (IllegalArgumentException ex) {
                        throw asThrowable(ex);
                     }
                  } catch (Throwable ex) {
                     failure = ex;
                     break failed;
                  }
               }

               try {
                  try {
                     // Reset runs only when nothing changed, or when force was false on the
                     // no-marker path.
                     if (!changed) {
                        Object resetTarget = FieldLookup.field(-2480118911869242289L, seed).get(this);
                        Object[] resetArgs = FieldLookup.args((char) resetHigh, (short) resetMid, resetLow);
                        Method resetMethod = FieldLookup.method(-2415486012560606759L, seed);
                        try {
                           resetMethod.invoke(resetTarget, resetArgs);
                        } catch (InvocationTargetException ex) {
                           throw ex.getTargetException();
                        }
                     }
                  } catch (IllegalArgumentException ex) {
                     throw asThrowable(ex);
                  }
               } catch (Throwable ex) {
                  failure = ex;
                  break failed;
               }

               registry = (ComponentRegistry) FieldLookup.field(-2480118911869242289L, seed).get(this);
               proxy = this;
               break finish;
            }

            // Failure path: the end call still runs before the throwable is rethrown, like a
            // finally block.
            Object endTarget = FieldLookup.field(-2480118911869242289L, seed).get(this);
            Object[] endArgs = FieldLookup.args(endSeed,
                  FieldLookup.field(-2479779740230709430L, seed).get(this));
            Method endMethod = FieldLookup.method(-2422037400351484374L, seed);
            try {
               endMethod.invoke(endTarget, endArgs);
            } catch (InvocationTargetException ex) {
               throw ex.getTargetException();
            }

            throw failure;
         }

         // Success path: end receives the derived seed and the value of a second field of this
         // object.
         Object[] endArgs = FieldLookup.args(endSeed,
               FieldLookup.field(-2479779740230709430L, seed).get(proxy));
         Method endMethod = FieldLookup.method(-2422037400351484374L, seed);
         ComponentRegistry endTarget = registry;
         try {
            endMethod.invoke(endTarget, endArgs);
            return;
         } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Predicate used by update's filter. Any asset that is not an AssetRef passes, a null asset
    * included since it is not an instance of anything, and an AssetRef passes only when its own
    * reflective Boolean check answers true. With a null marker the instanceof result is returned
    * directly, so non-AssetRef assets then fail and AssetRef ones pass unchecked.
    */
   private static boolean isTrackable(Asset asset) {
      try {
         long seed = 123148949028997L;
         long checkSeed = seed ^ 0xb4f2eba197fL;
         String marker = ComponentRegistry.marker();
         IllegalArgumentException failure;
         IllegalArgumentException rethrown;
         failed: {
            boolean result;
            try {
               result = asset instanceof AssetRef;
               if (marker == null) {
                  return result;
               }

               // Non-AssetRef assets are accepted without any reflective call.
               if (!result) {
                  result = true;
                  return result;
               }
            } catch (IllegalArgumentException ex) {
               try {
                  throw asThrowable(ex);
               } catch (IllegalArgumentException inner) {
                  failure = inner;
                  break failed;
               }
            }

            try {
               try {
                  // The cast is guarded by the instanceof test above, so it cannot fail here.
                  AssetRef ref = (AssetRef) asset;
                  Object[] args = FieldLookup.args(checkSeed);
                  Method method = FieldLookup.method(-9130257180416164654L, seed);
                  try {
                     // Unboxing throws NullPointerException if the check returns null.
                     result = (Boolean) method.invoke(ref, args);
                  } catch (InvocationTargetException ex) {
                     throw ex.getTargetException();
                  }

                  if (marker == null) {
                     return result;
                  }
               } catch (IllegalArgumentException ex) {
                  failure = ex;
                  break failed;
               }

               if (result) {
                  result = true;
                  return result;
               }

               return false;
            } catch (IllegalArgumentException ex) {
               rethrown = ex;
               throw asThrowable(rethrown);
            }
         }

         try {
            throw asThrowable(failure);
         } catch (IllegalArgumentException ex) {
            rethrown = ex;
         }

         throw asThrowable(rethrown);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Every path ends by throwing. A format string and its arguments are taken from the encrypted
    * table according to index, the message is formatted, and IllegalArgumentException is thrown
    * for the default case or IllegalStateException for index 1 or 2. Indexes 1 and 2 share one
    * format and take two arguments; any other index uses another format with three arguments, each
    * chosen per index.
    */
   private static void throwFormatted(int index) {
      try {
         // Fixed seed; its low 32 bits are passed to every decryptString call below.
         long seed = 3233027279903L;
         String marker = ComponentRegistry.marker();
         String format;
         chooseFormat: {
            try {
               switch (index) {
                  case 1:
                  case 2:
                     break;
                  default:
                     // The default index, 0 when called from the constructor, selects the first
                     // format; indexes 1 and 2 fall through to the second format below.
                     format = decryptString(1083031410 + (char) -7098, -1083162480 - -(char) -14057, (int) seed);
                     break chooseFormat;
               }
            } catch (IllegalArgumentException ex) {
               throw asThrowable(ex);
            }

            format = decryptString(1083031410 + (char) -7097, -1083031410 + -(char) -2885, (int) seed);
         }

         int argCount;
         countArgs: {
            IllegalArgumentException failure;
            try {
               // Argument count: 2 for index 1 or 2, 3 otherwise; with a null marker the index
               // itself is used as the count.
               argCount = index;
               if (marker == null) {
                  break countArgs;
               }

               switch (argCount) {
                  case 1:
                  case 2:
                     argCount = 2;
                     break countArgs;
                  default:
                     break;
               }
            } catch (IllegalArgumentException ex) {
               try {
                  throw asThrowable(ex);
               } catch (IllegalArgumentException rethrown) {
                  failure = rethrown;
                  throw asThrowable(failure);
               }
            }

            try {
               argCount = 3;
               break countArgs;
            } catch (IllegalArgumentException ex) {
               failure = ex;
            }

            throw asThrowable(failure);
         }

         Object[] formatArgs;
         fillFirst: {
            IllegalArgumentException failure;
            firstAlternative: {
               IllegalArgumentException innerFailure;
               rethrowFirst: {
                  try {
                     // Sized from the count above, so the default case has room for three
                     // arguments.
                     formatArgs = new Object[argCount];
                     if (marker == null) {
                        break fillFirst;
                     }

                     // First argument: indexes 1 and 2 share one table entry, any other index uses
                     // another.
                     switch (index) {
                        case 1:
                        case 2:
                           break firstAlternative;
                        default:
                           break;
                     }
                  } catch (IllegalArgumentException ex) {
                     try {
                        throw asThrowable(ex);
                     } catch (IllegalArgumentException rethrown) {
                        innerFailure = rethrown;
                        break rethrowFirst;
                     }
                  }

                  try {
                     try {
                        formatArgs[0] = decryptString(1083031410 + (char) -7096, 1083031410 + (char) -433, (int) seed);
                        if (marker == null) {
                           break firstAlternative;
                        }

                        break fillFirst;
                     } catch (IllegalArgumentException ex) {
                        innerFailure = ex;
                     }
                  } catch (IllegalArgumentException ex) {
                     failure = ex;
                     throw asThrowable(failure);
                  }
               }

               try {
                  throw asThrowable(innerFailure);
               } catch (IllegalArgumentException ex) {
                  failure = ex;
                  throw asThrowable(failure);
               }
            }

            try {
               formatArgs[0] = decryptString(1083031410 + (char) -7095, -1083031410 + -(char) -15446, (int) seed);
               break fillFirst;
            } catch (IllegalArgumentException ex) {
               failure = ex;
            }

            throw asThrowable(failure);
         }

         fillSecond: {
            IllegalArgumentException failure;
            secondAlternative: {
               IllegalArgumentException innerFailure;
               rethrowSecond: {
                  try {
                     // Second argument differs for each of the three cases: index 1, index 2 and
                     // the default read three separate table entries.
                     switch (index) {
                        case 1:
                           break;
                        case 2:
                           break secondAlternative;
                        default:
                           formatArgs[1] = decryptString(1083031410 + (char) -7094, 1083162480 - (char) -9252, (int) seed);
                           if (marker == null) {
                              break;
                           }

                           break fillSecond;
                     }
                  } catch (IllegalArgumentException ex) {
                     try {
                        throw asThrowable(ex);
                     } catch (IllegalArgumentException rethrown) {
                        innerFailure = rethrown;
                        break rethrowSecond;
                     }
                  }

                  try {
                     try {
                        formatArgs[1] = decryptString(1083031410 + (char) -7093, 1083031410 + (char) -4664, (int) seed);
                        if (marker == null) {
                           break secondAlternative;
                        }

                        break fillSecond;
                     } catch (IllegalArgumentException ex) {
                        innerFailure = ex;
                     }
                  } catch (IllegalArgumentException ex) {
                     failure = ex;
                     throw asThrowable(failure);
                  }
               }

               try {
                  throw asThrowable(innerFailure);
               } catch (IllegalArgumentException ex) {
                  failure = ex;
                  throw asThrowable(failure);
               }
            }

            try {
               formatArgs[1] = decryptString(1083031410 + (char) -7092, 1083162480 - (char) -5982, (int) seed);
               break fillSecond;
            } catch (IllegalArgumentException ex) {
               failure = ex;
            }

            throw asThrowable(failure);
         }

         try {
            switch (index) {
               case 1:
               case 2:
                  break;
               default:
                  // Only the default case has a third argument.
                  formatArgs[2] = decryptString(1083031410 + (char) -7091, -1083162480 - -(char) -9399, (int) seed);
                  break;
            }
         } catch (IllegalArgumentException ex) {
            try {
               throw asThrowable(ex);
            } catch (IllegalArgumentException rethrown) {
               throw asThrowable(rethrown);
            }
         }

         RuntimeException error;
         createError: {
            String message;
            try {
               // String.format fills the format with the prepared arguments; extra arguments are
               // ignored, and a format needing more than supplied throws
               // MissingFormatArgumentException.
               message = String.format(format, formatArgs);
               switch (index) {
                  case 1:
                  case 2:
                     break;
                  default:
                     // The default index yields IllegalArgumentException; indexes 1 and 2 yield
                     // IllegalStateException below.
                     error = new IllegalArgumentException(message);
                     break createError;
               }
            } catch (IllegalArgumentException ex) {
               throw asThrowable(ex);
            }

            error = new IllegalStateException(message);
         }

         throw error;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Identity helper: returns its argument unchanged, so the many throw asThrowable(ex) sites
    * rethrow the very same exception object.
    */
   private static Throwable asThrowable(Throwable throwable) {
      return throwable;
   }

   // Decrypts an entry of the string table once and caches the interned result.
   private static String decryptString(int index, int keyBits, int seed) {
      // Slot is the low 16 bits of index ^ seed ^ 0xffffefa7; the same index and seed map to the
      // same slot on every call, which is what lets the cache below work.
      int slot = (index ^ seed ^ 0xffffefa7) & 0xffff;
      // Decrypts only on first use; later calls return the cached interned string.
      if (decodedStrings[slot] == null) {
         // A copy of the encoded characters is decrypted in place; the encoded table keeps its
         // entry.
         char[] chars = encodedStrings[slot].toCharArray();
         int tableValue;
         // The low byte of the first encoded character selects a value from a 256-entry table;
         // that value is subtracted from both starting keys below.
         switch (chars[0] & 0xff) {
            case 0:
               tableValue = 209;
               break;
            case 1:
               tableValue = 143;
               break;
            case 2:
               tableValue = 1;
               break;
            case 3:
               tableValue = 244;
               break;
            case 4:
               tableValue = 111;
               break;
            case 5:
               tableValue = 149;
               break;
            case 6:
               tableValue = 234;
               break;
            case 7:
               tableValue = 90;
               break;
            case 8:
               tableValue = 103;
               break;
            case 9:
               tableValue = 71;
               break;
            case 10:
               tableValue = 3;
               break;
            case 11:
               tableValue = 240;
               break;
            case 12:
               tableValue = 171;
               break;
            case 13:
               tableValue = 98;
               break;
            case 14:
               tableValue = 201;
               break;
            case 15:
               tableValue = 165;
               break;
            case 16:
               tableValue = 0;
               break;
            case 17:
               tableValue = 83;
               break;
            case 18:
               tableValue = 68;
               break;
            case 19:
               tableValue = 124;
               break;
            case 20:
               tableValue = 8;
               break;
            case 21:
               tableValue = 108;
               break;
            case 22:
               tableValue = 195;
               break;
            case 23:
               tableValue = 45;
               break;
            case 24:
               tableValue = 48;
               break;
            case 25:
               tableValue = 208;
               break;
            case 26:
               tableValue = 226;
               break;
            case 27:
               tableValue = 199;
               break;
            case 28:
               tableValue = 238;
               break;
            case 29:
               tableValue = 120;
               break;
            case 30:
               tableValue = 126;
               break;
            case 31:
               tableValue = 210;
               break;
            case 32:
               tableValue = 30;
               break;
            case 33:
               tableValue = 167;
               break;
            case 34:
               tableValue = 212;
               break;
            case 35:
               tableValue = 218;
               break;
            case 36:
               tableValue = 32;
               break;
            case 37:
               tableValue = 89;
               break;
            case 38:
               tableValue = 52;
               break;
            case 39:
               tableValue = 202;
               break;
            case 40:
               tableValue = 33;
               break;
            case 41:
               tableValue = 157;
               break;
            case 42:
               tableValue = 9;
               break;
            case 43:
               tableValue = 85;
               break;
            case 44:
               tableValue = 113;
               break;
            case 45:
               tableValue = 133;
               break;
            case 46:
               tableValue = 248;
               break;
            case 47:
               tableValue = 139;
               break;
            case 48:
               tableValue = 132;
               break;
            case 49:
               tableValue = 27;
               break;
            case 50:
               tableValue = 227;
               break;
            case 51:
               tableValue = 6;
               break;
            case 52:
               tableValue = 58;
               break;
            case 53:
               tableValue = 254;
               break;
            case 54:
               tableValue = 94;
               break;
            case 55:
               tableValue = 114;
               break;
            case 56:
               tableValue = 130;
               break;
            case 57:
               tableValue = 22;
               break;
            case 58:
               tableValue = 151;
               break;
            case 59:
               tableValue = 102;
               break;
            case 60:
               tableValue = 137;
               break;
            case 61:
               tableValue = 97;
               break;
            case 62:
               tableValue = 140;
               break;
            case 63:
               tableValue = 203;
               break;
            case 64:
               tableValue = 13;
               break;
            case 65:
               tableValue = 242;
               break;
            case 66:
               tableValue = 192;
               break;
            case 67:
               tableValue = 17;
               break;
            case 68:
               tableValue = 26;
               break;
            case 69:
               tableValue = 255;
               break;
            case 70:
               tableValue = 252;
               break;
            case 71:
               tableValue = 75;
               break;
            case 72:
               tableValue = 82;
               break;
            case 73:
               tableValue = 153;
               break;
            case 74:
               tableValue = 16;
               break;
            case 75:
               tableValue = 10;
               break;
            case 76:
               tableValue = 107;
               break;
            case 77:
               tableValue = 163;
               break;
            case 78:
               tableValue = 205;
               break;
            case 79:
               tableValue = 236;
               break;
            case 80:
               tableValue = 24;
               break;
            case 81:
               tableValue = 237;
               break;
            case 82:
               tableValue = 176;
               break;
            case 83:
               tableValue = 141;
               break;
            case 84:
               tableValue = 241;
               break;
            case 85:
               tableValue = 172;
               break;
            case 86:
               tableValue = 31;
               break;
            case 87:
               tableValue = 79;
               break;
            case 88:
               tableValue = 15;
               break;
            case 89:
               tableValue = 178;
               break;
            case 90:
               tableValue = 217;
               break;
            case 91:
               tableValue = 166;
               break;
            case 92:
               tableValue = 29;
               break;
            case 93:
               tableValue = 12;
               break;
            case 94:
               tableValue = 185;
               break;
            case 95:
               tableValue = 173;
               break;
            case 96:
               tableValue = 250;
               break;
            case 97:
               tableValue = 39;
               break;
            case 98:
               tableValue = 95;
               break;
            case 99:
               tableValue = 21;
               break;
            case 100:
               tableValue = 207;
               break;
            case 101:
               tableValue = 184;
               break;
            case 102:
               tableValue = 187;
               break;
            case 103:
               tableValue = 206;
               break;
            case 104:
               tableValue = 142;
               break;
            case 105:
               tableValue = 128;
               break;
            case 106:
               tableValue = 186;
               break;
            case 107:
               tableValue = 81;
               break;
            case 108:
               tableValue = 169;
               break;
            case 109:
               tableValue = 18;
               break;
            case 110:
               tableValue = 49;
               break;
            case 111:
               tableValue = 54;
               break;
            case 112:
               tableValue = 115;
               break;
            case 113:
               tableValue = 196;
               break;
            case 114:
               tableValue = 109;
               break;
            case 115:
               tableValue = 84;
               break;
            case 116:
               tableValue = 155;
               break;
            case 117:
               tableValue = 194;
               break;
            case 118:
               tableValue = 38;
               break;
            case 119:
               tableValue = 214;
               break;
            case 120:
               tableValue = 221;
               break;
            case 121:
               tableValue = 245;
               break;
            case 122:
               tableValue = 168;
               break;
            case 123:
               tableValue = 219;
               break;
            case 124:
               tableValue = 93;
               break;
            case 125:
               tableValue = 106;
               break;
            case 126:
               tableValue = 162;
               break;
            case 127:
               tableValue = 147;
               break;
            case 128:
               tableValue = 65;
               break;
            case 129:
               tableValue = 222;
               break;
            case 130:
               tableValue = 61;
               break;
            case 131:
               tableValue = 66;
               break;
            case 132:
               tableValue = 43;
               break;
            case 133:
               tableValue = 145;
               break;
            case 134:
               tableValue = 249;
               break;
            case 135:
               tableValue = 228;
               break;
            case 136:
               tableValue = 91;
               break;
            case 137:
               tableValue = 231;
               break;
            case 138:
               tableValue = 51;
               break;
            case 139:
               tableValue = 193;
               break;
            case 140:
               tableValue = 116;
               break;
            case 141:
               tableValue = 122;
               break;
            case 142:
               tableValue = 78;
               break;
            case 143:
               tableValue = 232;
               break;
            case 144:
               tableValue = 216;
               break;
            case 145:
               tableValue = 69;
               break;
            case 146:
               tableValue = 144;
               break;
            case 147:
               tableValue = 230;
               break;
            case 148:
               tableValue = 152;
               break;
            case 149:
               tableValue = 136;
               break;
            case 150:
               tableValue = 150;
               break;
            case 151:
               tableValue = 28;
               break;
            case 152:
               tableValue = 87;
               break;
            case 153:
               tableValue = 76;
               break;
            case 154:
               tableValue = 131;
               break;
            case 155:
               tableValue = 170;
               break;
            case 156:
               tableValue = 86;
               break;
            case 157:
               tableValue = 197;
               break;
            case 158:
               tableValue = 20;
               break;
            case 159:
               tableValue = 229;
               break;
            case 160:
               tableValue = 19;
               break;
            case 161:
               tableValue = 88;
               break;
            case 162:
               tableValue = 188;
               break;
            case 163:
               tableValue = 74;
               break;
            case 164:
               tableValue = 101;
               break;
            case 165:
               tableValue = 191;
               break;
            case 166:
               tableValue = 62;
               break;
            case 167:
               tableValue = 63;
               break;
            case 168:
               tableValue = 125;
               break;
            case 169:
               tableValue = 190;
               break;
            case 170:
               tableValue = 180;
               break;
            case 171:
               tableValue = 220;
               break;
            case 172:
               tableValue = 80;
               break;
            case 173:
               tableValue = 251;
               break;
            case 174:
               tableValue = 121;
               break;
            case 175:
               tableValue = 14;
               break;
            case 176:
               tableValue = 177;
               break;
            case 177:
               tableValue = 134;
               break;
            case 178:
               tableValue = 2;
               break;
            case 179:
               tableValue = 110;
               break;
            case 180:
               tableValue = 158;
               break;
            case 181:
               tableValue = 36;
               break;
            case 182:
               tableValue = 44;
               break;
            case 183:
               tableValue = 164;
               break;
            case 184:
               tableValue = 223;
               break;
            case 185:
               tableValue = 5;
               break;
            case 186:
               tableValue = 189;
               break;
            case 187:
               tableValue = 73;
               break;
            case 188:
               tableValue = 127;
               break;
            case 189:
               tableValue = 55;
               break;
            case 190:
               tableValue = 146;
               break;
            case 191:
               tableValue = 183;
               break;
            case 192:
               tableValue = 213;
               break;
            case 193:
               tableValue = 224;
               break;
            case 194:
               tableValue = 123;
               break;
            case 195:
               tableValue = 67;
               break;
            case 196:
               tableValue = 57;
               break;
            case 197:
               tableValue = 148;
               break;
            case 198:
               tableValue = 50;
               break;
            case 199:
               tableValue = 200;
               break;
            case 200:
               tableValue = 129;
               break;
            case 201:
               tableValue = 179;
               break;
            case 202:
               tableValue = 225;
               break;
            case 203:
               tableValue = 53;
               break;
            case 204:
               tableValue = 41;
               break;
            case 205:
               tableValue = 112;
               break;
            case 206:
               tableValue = 40;
               break;
            case 207:
               tableValue = 42;
               break;
            case 208:
               tableValue = 135;
               break;
            case 209:
               tableValue = 59;
               break;
            case 210:
               tableValue = 25;
               break;
            case 211:
               tableValue = 47;
               break;
            case 212:
               tableValue = 46;
               break;
            case 213:
               tableValue = 100;
               break;
            case 214:
               tableValue = 4;
               break;
            case 215:
               tableValue = 174;
               break;
            case 216:
               tableValue = 37;
               break;
            case 217:
               tableValue = 56;
               break;
            case 218:
               tableValue = 72;
               break;
            case 219:
               tableValue = 77;
               break;
            case 220:
               tableValue = 182;
               break;
            case 221:
               tableValue = 247;
               break;
            case 222:
               tableValue = 23;
               break;
            case 223:
               tableValue = 60;
               break;
            case 224:
               tableValue = 161;
               break;
            case 225:
               tableValue = 138;
               break;
            case 226:
               tableValue = 104;
               break;
            case 227:
               tableValue = 34;
               break;
            case 228:
               tableValue = 154;
               break;
            case 229:
               tableValue = 233;
               break;
            case 230:
               tableValue = 159;
               break;
            case 231:
               tableValue = 156;
               break;
            case 232:
               tableValue = 70;
               break;
            case 233:
               tableValue = 117;
               break;
            case 234:
               tableValue = 181;
               break;
            case 235:
               tableValue = 235;
               break;
            case 236:
               tableValue = 198;
               break;
            case 237:
               tableValue = 99;
               break;
            case 238:
               tableValue = 175;
               break;
            case 239:
               tableValue = 118;
               break;
            case 240:
               tableValue = 92;
               break;
            case 241:
               tableValue = 246;
               break;
            case 242:
               tableValue = 160;
               break;
            case 243:
               tableValue = 11;
               break;
            case 244:
               tableValue = 253;
               break;
            case 245:
               tableValue = 211;
               break;
            case 246:
               tableValue = 204;
               break;
            case 247:
               tableValue = 64;
               break;
            case 248:
               tableValue = 105;
               break;
            case 249:
               tableValue = 215;
               break;
            case 250:
               tableValue = 96;
               break;
            case 251:
               tableValue = 239;
               break;
            case 252:
               tableValue = 119;
               break;
            case 253:
               tableValue = 35;
               break;
            case 254:
               tableValue = 243;
               break;
            default:
               tableValue = 7;
               break;
         }

         int shift = tableValue;
         int combined;
         // Even-position key: the low byte of keyBits ^ seed minus the table value, wrapped into 0
         // to 255. If that low byte is 0x20 and the table value is 0x30, then 32 - 48 = -16
         // becomes 240.
         int evenKey = ((combined = keyBits ^ seed) & 0xff) - shift;
         if (evenKey < 0) {
            evenKey += 256;
         }

         // Odd-position key: the second byte of the same XOR, adjusted the same way.
         int oddKey = ((combined & 0xffff) >>> 8) - shift;
         if (oddKey < 0) {
            oddKey += 256;
         }

         // Characters alternate between the two keys; after each character its key is rotated
         // right by three bits within a byte and XORed with the character just produced, so each
         // output depends on all earlier characters of the same parity. Example: key 25 gives 25
         // >>> 3 = 3 and 25 << 5 = 800, and 803 & 0xff = 35 before the character is mixed in.
         for (int i = 0; i < chars.length; i++) {
            int parity = i % 2;
            int position = i;
            char original = chars[position];
            if (parity == 0) {
               chars[position] = (char) (original ^ evenKey);
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
            } else {
               chars[position] = (char) (original ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
            }
         }

         // Interned so equal decrypted strings share one instance; once filled, the slot is not
         // decrypted again.
         decodedStrings[slot] = new String(chars).intern();
      }

      // Reads from the cache on both the first and later calls, so every caller gets the same
      // instance.
      return decodedStrings[slot];
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so any Throwable, checked ones included, is thrown
      // as is; the RuntimeException return type only lets callers write throw rethrow(t), and no
      // value is ever returned.
      throw (T) thrown;
   }
}
