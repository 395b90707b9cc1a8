/*
 * Holds one value that its constructor, getter and setter reach through FieldLookup. Each builds a
 * 64-bit key from char, short and int parts in the layout CertificateVerifier uses. create and
 * unwrapValue take a whole key, XOR it with a constant and split it into those parts.
 */
package com.jetbrains.verify;

import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveBox<T> {
	private T value;
	public ReflectiveBox() {
		// Splits a fixed XOR of two constants into the three key parts and stores null.
		this(null, (char) (int) ((0x158a4a6ba570L ^ 0x723c0db59f09L) >>> 48),
				(short) (int) ((0x158a4a6ba570L ^ 0x723c0db59f09L) << 16 >>> 48),
				(int) ((0x158a4a6ba570L ^ 0x723c0db59f09L) << 32 >>> 32));
	}
	public ReflectiveBox(Object value, char keyHigh, short keyMid, int keyLow) {
		try {
			// the three key parts are packed into one lookup key
			long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
			FieldLookup.field(4524905302153016241L, key).set(this, value);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
   public Object getValue(char keyHigh, short keyMid, int keyLow) {
      try {
         return FieldLookup.field(-5756448837875516058L,
               (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32).get(this);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }
	public void setValue(Object value, char keyHigh, short keyMid, int keyLow) {
		try {
			FieldLookup.field(-6703619137515868275L,
					(long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32).set(this, value);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public static ReflectiveBox create(Object value, long key) {
		long boxKey = key ^ 0xbc5e1e95557L;
		char keyHigh = (char) (int) (boxKey >>> 48);
		// The short may come out negative, but the constructor's shift discards sign extension, so
		// the parts reassemble exactly to boxKey; for example, 0x0001000200000003 splits into 1, 2
		// and 3.
		short keyMid = (short) (int) (boxKey << 16 >>> 48);
		int keyLow = (int) (boxKey << 32 >>> 32);
		return new ReflectiveBox<>(value, keyHigh, keyMid, keyLow);
	}
	
	public static Object unwrapValue(ReflectiveBox box, long key) {
	   try {
	      long getterKey = key ^ 0x5b392a94449fL;
	      int keyHigh = (int) (getterKey >>> 48);
	      int keyMid = (int) (getterKey << 16 >>> 48);
	      int keyLow = (int) (getterKey << 32 >>> 32);
	      
	      // A null box yields null only while the flow switch is nonzero.
	      if (VerifyException.getFlowSwitch() != 0 && box == null) {
	         return null;
	      }
	      
	      Object[] args = FieldLookup.args((char) keyHigh, (short) keyMid, keyLow);
	      Method getter = FieldLookup.method(-1007500995259088604L, key);
	      try {
	         // The getter is invoked on the box with the key parts derived above.
	         return getter.invoke(box, args);
	      } catch (InvocationTargetException e) {
	         throw e.getTargetException();
	      }
	   } catch (Throwable thrown) {
	      throw sneakyThrow(thrown);
	   }
	}
	
	public String toString() {
		try {
			// String.valueOf renders a null field value as "null".
			return String.valueOf(FieldLookup.field(-3101950773868930679L, 139530636742721L).get(this));
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Rethrows any Throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
