/*
 * Turns a certificate string into a CertificateContext. createVerifier packs its char, short and
 * int arguments into one key and derives sub-keys by XOR. It decodes part 2 as the certificate,
 * parts from 3 on as chain entries, and part 1 as the payload. It then runs a chain check on a
 * reflectively created factory and unwraps the result to a Certificate. The Certificate's public
 * key is bound to the id in part 0. A flow counter kept in VerifyException is read at entry and
 * written back at exit.
 */
package com.jetbrains.verify;

import com.intellij.ide.flow.FlowState;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;

class CertificateVerifier extends VerifierFactory {
	

	/**
	 * Message for a certificate with fewer than three parts.
	 */
	private static final String malformedMessage;
	
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		// XOR-decodes the message in place; the first step always runs
		do {
			char mask;
			switch(index % 7) {
			case 0:
				mask = 'X';
				break;
			case 1:
				mask ='\031';
				break;
			case 2:
				mask = 'p';
				break;
			case 3:
				mask = 'w';
				break;
			case 4:
				mask = '6';
				break;
			case 5:
				mask = 't';
				break;
			default:
				mask = ';';
			}
			
			chars[index] = (char) (chars[index] ^ (112 ^ mask));
			index++;
		} while (index < chars.length);
		malformedMessage = new String(chars).intern();
	}
	
	
	@Override
	public CertificateContext createVerifier(char botModelStatus, short from, String certificate, String signaturesText, int simpleEntryAsUnnamed) throws VerifyException {
		// Bits 48-63 hold botModelStatus, bits 32-47 the low 16 bits of from, and bits 0-31
		// simpleEntryAsUnnamed; for example, 1, 2 and 3 give 0x0001000200000003.
		long key = (long)botModelStatus << 48 | ((long)from << 48) >>> 16 | ((long)simpleEntryAsUnnamed << 32) >>> 32;
		long decodeKey = key ^ 0x16f3f5fe7bd5L;
		// Split decodeKey back into the same three fields for the decoder's char, short and int
		// parameters.
		int decodeHigh = (int) (decodeKey >>> 48);
		int decodeMid = (int) (decodeKey << 16 >>> 48);
		int decodeLow = (int) (decodeKey << 32 >>> 32);
		long factoryKey = key ^ 0x66d6d28e40e3L;
		long chainKey = key ^ 0x17b895565812L;
		long unwrapKey = key ^ 0x6a88dd153a92L;
		long bindingKey = key ^ 0x63afa035fe6bL;
		int counter = VerifyException.getFlowCounter();
		CertificateContext context;
		try {
			// parts are separated by '-'
			String[] parts = certificate.split(String.valueOf((char) (720 >> 4)));
			// The length check runs only while the counter is zero; otherwise too few parts end in
			// an index exception, which the catch below reports as a VerifyException.
			if (counter == 0 && parts.length < 3) {
				throw new VerifyException(malformedMessage);
			}
			String id = parts[0];
			String encodedPayload = parts[1];
			Object[] certArgs = FieldLookup.args((char) decodeHigh, parts[2].getBytes(StandardCharsets.UTF_8),
					(short) decodeMid, decodeLow);
			Method decodeCert = FieldLookup.method(-3923221145079616312L, key);
			byte[] certBytes;
			try {
				certBytes = (byte[]) decodeCert.invoke(null, certArgs);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
			Collection chain = new ArrayList<>();
			int index = 3;
			outer:
			while (true) {
				boolean pending;
				if (index < parts.length) {
					Object[] chainArgs = FieldLookup.args((char) decodeHigh,
							parts[index].getBytes(StandardCharsets.UTF_8), (short) decodeMid, decodeLow);
					Method decodeChain = FieldLookup.method(-3923221145079616312L, key);
					byte[] chainBytes;
					try {
						chainBytes = (byte[]) decodeChain.invoke(null, chainArgs);
					} catch (InvocationTargetException e) {
						throw e.getTargetException();
					}
					chain.add(chainBytes);
					index++;
					pending = true;
				} else {
					pending = false;
				}
				while (true) {
					if (pending) {
						if (counter != 0) {
							pending = false;
							continue;
						}
						break;
					}
					if (from >= 0) {
						Object[] payloadArgs = FieldLookup.args((char) decodeHigh,
								encodedPayload.getBytes(StandardCharsets.UTF_8), (short) decodeMid, decodeLow);
						Method decodePayload = FieldLookup.method(-3923221145079616312L, key);
						byte[] payload;
						try {
							payload = (byte[]) decodePayload.invoke(null, payloadArgs);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
						Object[] factoryArgs = FieldLookup.args(null, factoryKey);
						Method factoryMethod = FieldLookup.method(-3923716049521214679L, key);
						Object factory;
						try {
							factory = factoryMethod.invoke(null, factoryArgs);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
						// The accumulated chain and false go along with the certificate bytes; the
						// returned box is unwrapped to the Certificate whose public key is used.
						Object[] chainCheckArgs = FieldLookup.args(chainKey, certBytes, chain, false);
						Method chainCheck = FieldLookup.method(-3923639016445236376L, key);
						Object box;
						try {
							box = chainCheck.invoke(factory, chainCheckArgs);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
						Object[] unwrapArgs = FieldLookup.args((ReflectiveBox) box, unwrapKey);
						Method unwrap = FieldLookup.method(-3923437069908937780L, key);
						Object unwrapped;
						try {
							unwrapped = unwrap.invoke(null, unwrapArgs);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
						Certificate cert = (Certificate) unwrapped;
						Object[] publicKeyArgs = FieldLookup.noArgs();
						Method publicKeyMethod = FieldLookup.method(-3923537420660507379L, key);
						PublicKey publicKey;
						try {
							publicKey = (PublicKey) publicKeyMethod.invoke(cert, publicKeyArgs);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
						context = new CertificateContext<>(payload, new KeyBinding(bindingKey, id, publicKey));
						break outer;
					}
					pending = true;
				}
			}
		} catch (VerifyException e) {
			// Any other failure, including exceptions unwrapped from the reflective calls, becomes
			// a VerifyException built from its message alone.
			throw e;
		} catch (Throwable e) {
			throw new VerifyException(e.getMessage());
		}
		// A negative last argument increments the counter only while FlowState flags are set; with
		// no flags, the method returns before storing the counter.
		if (simpleEntryAsUnnamed < 0) {
			if (FlowState.getFlags() == null) {
				return context;
			}
			counter++;
		}
		VerifyException.setFlowCounter(counter);
		return context;
	}
}
