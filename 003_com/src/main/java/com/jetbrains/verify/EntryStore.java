/*
 * Stores certificates, looks up strings and computes ints, each taking a key.
 */
package com.jetbrains.verify;

interface EntryStore {

   void store(String certificate, long key, int value);

   String lookup(int autoRenewPart, long key);

   int compute(char keyHigh, String text, short keyMid, int keyLow);
}
