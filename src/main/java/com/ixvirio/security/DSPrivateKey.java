/*
 * Private-exponent key that adds an algorithm name and a format string to DSKey's modulus and
 * exponent. Both crypt methods rebuild a PrivateKey through getPrivateKey and run a Cipher named
 * by mAlgo; failures print a stack trace and return null.
 */
package com.ixvirio.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

public class DSPrivateKey extends DSKey
{
	private static final long serialVersionUID = -3370750256542400771L;
	private final String mFormat;
	private final String mAlgo;

	/**
	 * algorithm goes to both KeyFactory and Cipher.getInstance, so it must suit both, for example
	 * RSA.
	 */
	public DSPrivateKey(String algorithm, String format, BigInteger modulus,
			BigInteger exponent) throws NoSuchAlgorithmException,
			InvalidKeySpecException
	{
		super(exponent, modulus);
		mFormat = format;
		mAlgo = algorithm;
	}

	public DSPrivateKey(KeyPair keypair) throws NoSuchAlgorithmException,
			InvalidKeySpecException
	{
		// Algorithm and format are taken from the pair's public key; the private key must convert
		// to an RSAPrivateKeySpec, or this throws InvalidKeySpecException.
		super(KeyFactory.getInstance(keypair.getPublic().getAlgorithm()).getKeySpec(
				keypair.getPrivate(), RSAPrivateKeySpec.class));
		mFormat = keypair.getPublic().getFormat();
		mAlgo = keypair.getPublic().getAlgorithm();
	}

	public String decryptData(byte[] data)
	{
		String retVal = null;
		try
		{
			PrivateKey privateKey = super.getPrivateKey();
			Cipher alg = Cipher.getInstance(mAlgo);
			alg.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] raw = alg.doFinal(data);
			// Decoded with the platform default charset, as encryptData's getBytes uses.
			retVal = new String(raw);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	public final byte[] encryptData(String data)
	{
		// This runs outside the try, so a null data throws NullPointerException instead of
		// returning null.
		byte[] raw = data.getBytes();
		byte[] cipherText = null;
		try
		{
			PrivateKey privateKey = super.getPrivateKey();
			Cipher cipher = Cipher.getInstance(mAlgo);
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			cipherText = cipher.doFinal(raw);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return cipherText;
	}

	@Override
	public final String getAlgorithm()
	{
		return mAlgo;
	}

	public final String getFormat()
	{
		return mFormat;
	}
}
