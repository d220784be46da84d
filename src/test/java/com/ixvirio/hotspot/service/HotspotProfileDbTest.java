/*
 * Parses a profile XML document with ProfileXMLHandler and writes the profiles into HotspotDB in
 * one transaction. It then reads them back through a second HotspotDB created with the other
 * constructor flag. The lookups expect a choice between two profiles with the same SSID, and a
 * wildcard match where % stands for any suffix. They also expect the profile deleted by cpid to be
 * gone and the stored update id to equal the document's id attribute.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.ixvirio.hotspot.core.SSID;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class HotspotProfileDbTest {

    /** A profile download parsed and applied the way HotspotProfileUpdateTask does it. */
    @Test
    public void downloadedProfilesLandInTheDatabaseAndAreFoundBySsid() throws Exception {
        // The two CafeNet profiles differ in cpid and priority; Station% is a wildcard name; Gone
        // exists only to be deleted through its cpid of 8.
        String xml = "<profiles count=\"4\" total=\"4\" id=\"77\">"
                + "<profile op=\"1\" ssid=\"CafeNet\" cpid=\"7\" priority=\"5\" psk=\"secret\"/>"
                + "<profile op=\"1\" ssid=\"CafeNet\" cpid=\"9\" priority=\"6\"/>"
                + "<profile op=\"1\" ssid=\"Station%\" cpid=\"7\" priority=\"1\"/>"
                + "<profile op=\"1\" ssid=\"Gone\" cpid=\"8\"/></profiles>";
        ProfileXMLHandler handler = new ProfileXMLHandler();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // Resets the handler's collected data before the parse.
        handler.clear();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        assertEquals(4, handler.getProfileCount());

        Context context = RuntimeEnvironment.getApplication();
        HotspotDB db = new HotspotDB(context, false);
        db.dbOpen(0);
        SQLiteStatement add = db.createAddProfileSqlStatement();
        // profileExists skips an insert when the same SSID and cpid pair is already stored, so a
        // repeated download adds no duplicates.
        db.transStart();
        for (HotspotProfile p : handler.getData()) {
            if (!db.profileExists(p.ssid, p.cpid)) {
                db.addProfile(add, p.ssid, p.priority, p.wildcard, p.psk, p.wepkey, p.cpid);
            }
        }
        // The update id from the id attribute, 77, is stored in the same transaction as the
        // profiles.
        db.setLastUpdateId(handler.getProfileUpdateId());
        db.transSuccessful();
        db.transEnd();
        add.close();
        // Deletes by cpid alone, with a null SSID, which removes the Gone profile.
        db.deleteProfile(null, 8);
        db.dbClose();

        HotspotDB read = new HotspotDB(context, true);
        read.dbOpen(0);
        // With true, the lookup returns the cpid 7 profile (priority 5, with its psk); with false,
        // it returns the cpid 9 profile (priority 6).
        HotspotProfile cafe = read.getProfile(new SSID("\"CafeNet\""), true);
        assertEquals("secret", cafe.psk);
        assertEquals(7, cafe.cpid);
        assertEquals(9, read.getProfile(new SSID("\"CafeNet\""), false).cpid);
        // "Station 12" matches the stored pattern Station%, and the returned profile keeps the
        // pattern as its ssid.
        assertEquals("Station%", read.getProfile(new SSID("\"Station 12\""), false).ssid);
        assertNull(read.getProfile(new SSID("\"Gone\""), false));
        assertEquals("77", read.getLastUpdateId());
        // Two profiles remain under cpid 7: CafeNet and Station%.
        assertEquals(2, read.getProfilesForCpid(7).size());
        read.dbClose();
    }
}
