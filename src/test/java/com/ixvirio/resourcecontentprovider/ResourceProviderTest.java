/*
 * Tests ResourceProvider and ResourceHelper: loading an encrypted config from an asset apk,
 * storing and reading named string and id entries, and the content resolver's query, update and
 * delete paths. assetsApk builds the apk at run time. It embeds a fresh public key in a one-pixel
 * PNG and encrypts each config line with the matching private key. The apk is added to the
 * application's asset paths before the provider is created. The lookups expect KEY=value lines to
 * be readable, a comment line and a=b not to be, and a repeated insert under the same name to
 * replace the value.
 */
package com.ixvirio.resourcecontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.ixvirio.security.DSPrivateKey;
import com.ixvirio.security.DSPublicKey;
import com.ixvirio.security.Imagery;
import com.ixvirio.security.KeyGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Test data made here, never shipped: an asset-only apk holding images/logo.png with a fresh
     * public key and config/test.cfg with lines encrypted by its private key.
     */
    private File assetsApk(String... configLines) throws Exception {
        // A new key pair on every call, so each apk carries its own key.
        KeyPair pair = KeyGenerator.createPair();
        File plain = tmp.newFile("plain.png");
        // A one-pixel RGB PNG serves as the carrier image for the key.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", plain);
        Imagery imagery = new Imagery();
        imagery.open(new FileInputStream(plain));
        // The public key is inserted into the image, which is then written out as logo.png for the
        // apk entry.
        imagery.insertKey(new DSPublicKey(pair));
        File logo = new File(tmp.getRoot(), "logo.png");
        imagery.write(logo.getPath());

        DSPrivateKey privateKey = new DSPrivateKey(pair);
        File apk = new File(tmp.getRoot(), "assets.apk");
        // try-with-resources closes the zip so its central directory is written before the asset
        // manager opens the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/images/logo.png"));
            zip.write(Files.readAllBytes(logo.toPath()));
            zip.putNextEntry(new ZipEntry("assets/config/test.cfg"));
            for (String line : configLines) {
                // Each line is encrypted separately and written as a single Base64 line without
                // wrapping, so every encrypted record occupies exactly one line.
                byte[] secret = privateKey.encryptData(line);
                zip.write((Base64.encodeToString(secret, Base64.NO_WRAP) + "\n").getBytes("UTF-8"));
            }
        }
        return apk;
    }

    @Test
    public void loadsEncryptedConfigAndReadsBackInsertedValues() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File apk = assetsApk("# comment", "LOGGING=true", "WEBAPI=http://localhost:8080/", "ECHO=", "a=b");
        // addAssetPath returns 0 on failure, so a nonzero cookie means the apk's assets are
        // reachable.
        assertTrue(ctx.getAssets().addAssetPath(apk.getPath()) != 0);
        // Created only after the apk is added, so the config asset is already present.
        Robolectric.buildContentProvider(ResourceProvider.class).create(ResourceProvider.PROVIDER_NAME);

        assertEquals(Boolean.TRUE, ResourceHelper.getBoolean(ctx, "LOGGING"));
        assertEquals("http://localhost:8080/", ResourceHelper.getString(ctx, "WEBAPI"));
        // "ECHO=" gives an empty string rather than null, while the comment line and a=b give
        // null.
        assertEquals("", ResourceHelper.getString(ctx, "ECHO"));
        assertNull(ResourceHelper.getString(ctx, "a"));
        assertNull(ResourceHelper.getString(ctx, "# comment"));

        ResourceHelper.insertId(ctx, "tc_dialog", 0x7f0b0042);
        ResourceHelper.insertString(ctx, "ok", 0x7f0e0001, "OK");
        assertEquals(0x7f0b0042, ResourceHelper.getId(ctx, "tc_dialog"));
        assertEquals("OK", ResourceHelper.getString(ctx, "OK"));
        // An unknown name gives -1 from getId.
        assertEquals(-1, ResourceHelper.getId(ctx, "missing"));

        // Inserting the same name and id again replaces the value "OK" with "Okay".
        ResourceHelper.insertString(ctx, "ok", 0x7f0e0001, "Okay");
        assertEquals("Okay", ResourceHelper.getString(ctx, "ok"));
    }

    @Test
    public void rowsAreWalkedToTheEndUpdatedDeletedByIdAndInsertedOnlyWhereAbsent() {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(ResourceProvider.class).create(ResourceProvider.PROVIDER_NAME);
        ResourceHelper.insertString(ctx, "first_text", 0x7e000001, "First");
        ResourceHelper.insertString(ctx, "second_text", 0x7e000002, "Second");
        ContentResolver resolver = ctx.getContentResolver();

        Cursor all = resolver.query(ResourceProvider.CONTENT_URI, null, null, null, null);
        int rows = 0;
        // Capping rows at getCount plus one ends the loop even if isAfterLast never turns true, so
        // the assertion fails instead of the test spinning.
        for (all.moveToFirst(); !all.isAfterLast() && rows <= all.getCount(); all.moveToNext()) {
            rows++;
        }
        assertEquals(all.getCount(), rows);
        // the same walk on a fresh cursor, without moveToFirst
        Cursor fresh = resolver.query(ResourceProvider.CONTENT_URI, null, null, null, null);
        rows = 0;
        // A new cursor starts before the first row, so moveToNext alone visits every row.
        while (fresh.moveToNext() && rows <= fresh.getCount()) {
            rows++;
        }
        assertEquals(fresh.getCount(), rows);

        // This entry reuses first_text's id under a new name; nothing is inserted and first_text
        // keeps its value, so the if-absent check goes by id.
        ResourceHelper.insertStringIfAbsent(ctx, "other_text", 0x7e000001, "Other");
        assertEquals("First", ResourceHelper.getString(ctx, "first_text"));
        assertNull(ResourceHelper.getString(ctx, "other_text"));

        // The /id/ path addresses one row by its numeric id; a second delete of the same row
        // returns 0 because the row is already gone.
        Uri second = Uri.parse("content://" + ResourceProvider.PROVIDER_NAME + "/id/" + 0x7e000002);
        assertEquals(1, resolver.delete(second, null, null));
        assertNull(ResourceHelper.getString(ctx, "second_text"));
        assertEquals(0, resolver.delete(second, null, null));

        // An update through the base URI, carrying the name, id and new value; exactly one row is
        // expected to change.
        ContentValues changed = new ContentValues();
        changed.put(ResourceProvider.NAME, "first_text");
        changed.put(ResourceProvider.ID, 0x7e000001);
        changed.put(ResourceProvider.VALUE, "Premier");
        assertEquals(1, resolver.update(ResourceProvider.CONTENT_URI, changed, null, null));
        assertEquals("Premier", ResourceHelper.getString(ctx, "first_text"));
    }
}
