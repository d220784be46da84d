/*
 * Round-trips a key pair through a PNG file. A plain 2x2 RGB image is written to a temporary
 * folder, and an Imagery opened on it embeds the pair's DSPublicKey and writes a second file. A
 * fresh Imagery reads that file back; its public key must decrypt what the pair's DSPrivateKey
 * encrypted, it must find no private key, and the keyed file must still read as a 2-pixel-wide
 * image.
 */
package com.ixvirio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageryKeyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void publicKeyInPngChunkDecryptsWhatPrivateKeyEncrypted() throws Exception {
        KeyPair pair = KeyGenerator.createPair();
        File plain = tmp.newFile("plain.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", plain);
        Imagery writer = new Imagery();
        writer.open(new FileInputStream(plain));
        writer.insertKey(new DSPublicKey(pair));
        File keyed = new File(tmp.getRoot(), "logo.png");
        writer.write(keyed.getPath());

        Imagery reader = new Imagery();
        reader.open(keyed.getPath());
        DSPublicKey publicKey = reader.extractPublicKey();
        byte[] secret = new DSPrivateKey(pair).encryptData("LOGGING=true");
        assertEquals("LOGGING=true", publicKey.decryptData(secret));
        assertNull(reader.extractPrivateKey());
        // the keyed file is still a PNG that image readers accept
        assertEquals(2, ImageIO.read(keyed).getWidth());
    }
}
