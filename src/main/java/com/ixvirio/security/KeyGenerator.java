package com.ixvirio.security;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * <p>
 * This is a simple front for the static use of {@link KeyPairGenerator} to
 * generate new RSA-based key pairs. The key pairs are generated using the
 * {@link SecureRandom#getInstance(String, String)} with Sun's random generator.
 * 
 * 
 */
public class KeyGenerator {

	/**
	 * Create a new RSA-based key pair generator and generate a new key based on
	 * {@link SecureRandom}.
	 * 
	 * @return {@link KeyPair}
	 */
	public static KeyPair createPair() {
		KeyPair kp = null;

		KeyPairGenerator gen = null;

		try {
			gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048, getRandom());
			kp = gen.genKeyPair();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return kp;
	}

	/**
	 * Get a new secure randomly generated item which can be used to generate a
	 * key pair.
	 * 
	 * @return {@link SecureRandom}
	 */
	public static final SecureRandom getRandom() {
		SecureRandom rand = null;
		try {
			rand = SecureRandom.getInstance("SHA1PRNG", "SUN");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			rand = new SecureRandom();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			rand = new SecureRandom();
		}

		return rand;
	}

	/**
	 * Saves the given key values to a file.
	 * 
	 * @param filename
	 *            - Path to where key data is to be saved.
	 * @param mod
	 *            - First key value to be saved.
	 * @param exp
	 *            - Second key value to be saved.
	 * @throws IOException
	 *             - thrown when the specified file can't be written or closed.
	 */
	public static void saveKeys(String filename, BigInteger mod, BigInteger exp)
			throws IOException {
		FileOutputStream fout = null;

		ObjectOutputStream out = null;

		try {
			fout = new FileOutputStream(filename);
			out = new ObjectOutputStream(new BufferedOutputStream(fout));

			out.writeObject(mod);
			out.writeObject(exp);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		} finally {
			if (out != null) {
				out.close();
				if (fout != null) {
					fout.close();
				}
			}
		}
	}
}
