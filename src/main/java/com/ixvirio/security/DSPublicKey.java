/*
 * Public-exponent counterpart of DSPrivateKey: getPublicKey rebuilds a PublicKey from DSKey's
 * fields, and each method runs a Cipher named by mAlgo. decryptData filters the plaintext through
 * toString, decryptDataAsByteArray returns it unchanged, and encryptData encodes with the default
 * charset. Any failure prints a stack trace and yields null.
 */
package com.ixvirio.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public final class DSPublicKey extends DSKey {

	private static final long serialVersionUID = -2823434442022632890L;
	private final String mAlgo;
	private final String mFormat;
	
	public DSPublicKey(String algorithm, String format, 
			BigInteger modulus, BigInteger exponent) 
	throws NoSuchAlgorithmException, InvalidKeySpecException {
		super(exponent, modulus);
		mFormat = format;
		mAlgo = algorithm;
	}
	
	/**
	 * Only the pair's public key is used; it must convert to an RSAPublicKeySpec, or this throws
	 * InvalidKeySpecException.
	 */
	public DSPublicKey(KeyPair keypair)
	throws NoSuchAlgorithmException, InvalidKeySpecException{
		super(KeyFactory.getInstance(keypair.getPublic().getAlgorithm()).
				getKeySpec(keypair.getPublic(), RSAPublicKeySpec.class));
		mFormat = keypair.getPublic().getFormat();
		mAlgo = keypair.getPublic().getAlgorithm();
	}

	// Keeps only printable ASCII characters.
	private final String toString(byte[] data) {
		// Example: bytes 0x48, 0x0A, 0x69 give "Hi", since 0x0A is below 32; bytes at or above 127
		// are dropped too, so non-ASCII text loses characters.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			int ch = data[i] & 0xFF;
			if (ch > 31 && ch < 127) {
				sb.append((char)ch);
			}
		}
		return sb.toString();
	}
	
	public String decryptData(byte[] data) {
		String retVal = null;
		try {
			PublicKey privateKey = super.getPublicKey();
			Cipher alg = Cipher.getInstance(mAlgo);
			alg.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] raw = alg.doFinal(data);
			retVal = toString(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	public byte[] decryptDataAsByteArray(byte[] device)	{
		byte[] retVal = null;
		try {
			PublicKey privateKey = super.getPublicKey();
			Cipher alg = Cipher.getInstance(mAlgo);
			alg.init(Cipher.DECRYPT_MODE, privateKey);
			retVal = alg.doFinal(device);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}	
	
	public final byte[] encryptData(String data) {
		// This runs outside the try, so a null data throws NullPointerException instead of
		// returning null.
		byte[] raw = data.getBytes();
		byte[] cipherText = null;
		try {
			PublicKey pvtKey =  super.getPublicKey();
			Cipher cipher = Cipher.getInstance(mAlgo);
			cipher.init(Cipher.ENCRYPT_MODE, pvtKey);
			cipherText = cipher.doFinal(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherText;
	}
	
	@Override
	public final String getAlgorithm() {
		return mAlgo;
	}

	public final String getFormat() {
		return mFormat;
	}
}
