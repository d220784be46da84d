/*
 * Holds a modulus and one exponent and turns them into JCA RSA keys, serialized bytes or a file.
 * Subclasses name the algorithm through getAlgorithm, which getPrivateKey and getPublicKey pass to
 * KeyFactory. exp is read as the private or the public exponent depending on which getter is
 * called. getKey and saveKey both write mod then exp as serialized BigIntegers, so readers must
 * read them back in that order.
 */
package com.ixvirio.security;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public abstract class DSKey implements Serializable {

	static final long serialVersionUID = 4545980911854157603L;
	
	protected final BigInteger mod;
	protected final BigInteger exp;
	
	/**
	 * Arguments are exponent first, then modulus, the reverse of the JDK RSA spec constructors.
	 */
	public DSKey(BigInteger exponent, BigInteger modulus) {
		mod = modulus;
		exp = exponent;
	}
	
	public DSKey(RSAPrivateKeySpec privKeySpec) {
		mod = privKeySpec.getModulus();
		exp = privKeySpec.getPrivateExponent();
	}
	
	public DSKey(RSAPublicKeySpec pubKeySpec) {
		mod = pubKeySpec.getModulus();
		exp = pubKeySpec.getPublicExponent();
	}

	abstract String getAlgorithm();
	
	/**
	 * Null if getKey throws, which only a failure while closing its streams can cause; getKey
	 * returns null itself for other failures.
	 */
	public final byte[] getEncoded() {
		byte[] ret = null;
		try {
			ret = getKey();
		} catch (IOException e) {
			// do nothing
		}
		return ret;
	}
	
	public final BigInteger getExponent() {
		return exp;
	}	
	
	// Serializes the modulus and exponent into a byte array.
	protected byte[] getKey() throws IOException {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream bos = null;
		byte[] data = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(new BufferedOutputStream(bos));
			oos.writeObject(mod);
			oos.writeObject(exp);
			// The buffer keeps written bytes until flushed; without this, toByteArray could miss
			// some or all of them.
			oos.flush();
			data = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				oos.close();
				if (bos != null) {
					bos.close();
				}
			}
		}
		return data;
	}

	public final BigInteger getModulus() {
		return mod;
	}
	
	/**
	 * Reads exp as the private exponent whichever constructor set it; returns null if getAlgorithm
	 * names no KeyFactory algorithm or the spec is rejected.
	 */
	public PrivateKey getPrivateKey() {
		PrivateKey pvtKey = null;
		RSAPrivateKeySpec spec = new RSAPrivateKeySpec(mod, exp);
		try {
			pvtKey = KeyFactory.getInstance(getAlgorithm()).generatePrivate(spec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();			
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return pvtKey;
	}
	
	public PublicKey getPublicKey() {
		PublicKey pubKey = null;
		RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
		try {
			pubKey = KeyFactory.getInstance(getAlgorithm()).generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();			
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
	/**
	 * Builds a new generator on each call: SHA1PRNG from the SUN provider if present, else the
	 * default SecureRandom.
	 */
	public final SecureRandom getRandom() {
		SecureRandom rng = null;
		try {
			rng = SecureRandom.getInstance("SHA1PRNG", "SUN");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			rng = new SecureRandom();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			rng = new SecureRandom();
		}
		return rng;
	} 
	
	public void saveKey(String fileName) throws IOException {
		
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			oos.writeObject(mod);
			// There is no explicit flush here; the buffered bytes reach the file when oos is
			// closed in the finally block.
			oos.writeObject(exp);				
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		} finally {
			if (oos != null) {
				oos.close();
				if (fos != null) {
					fos.close();
				}
			}
		}
	}
}
