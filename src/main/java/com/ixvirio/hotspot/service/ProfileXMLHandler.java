package com.ixvirio.hotspot.service;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler for a profile download:
 * <pre>
 * &lt;profiles count="2" total="2" id="1234"&gt;
 *   &lt;profile op="1" ssid="Cafe" cpid="7" priority="5" wildcard="0" psk="secret"/&gt;
 *   &lt;profile op="2" ssid="Old%" cpid="7"/&gt;
 * &lt;/profiles&gt;
 * </pre>
 * count is the number of profile entries in this response, total the number of changes the
 * server holds from the requested start, id the update id to start from next time. Missing
 * numbers are 0, missing keys null.
 */
public class ProfileXMLHandler extends DefaultHandler {
    private int mProfileCount;
    private int mProfileTotal;
    private String mProfileUpdateId;
    private ArrayList<HotspotProfile> mData = new ArrayList<HotspotProfile>();

    public void clear() {
        mProfileCount = 0;
        mProfileTotal = 0;
        mProfileUpdateId = null;
        mData = new ArrayList<HotspotProfile>();
    }

    private static String name(String localName, String qName) {
        return (localName != null && localName.length() > 0) ? localName : qName;
    }

    private static int number(Attributes a, String name) {
        String v = a.getValue(name);
        if (v == null) {
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        String n = name(localName, qName);
        if ("profiles".equals(n)) {
            mProfileCount = number(a, "count");
            mProfileTotal = number(a, "total");
            mProfileUpdateId = a.getValue("id");
        } else if ("profile".equals(n)) {
            HotspotProfile p = new HotspotProfile();
            p.op = number(a, "op");
            p.ssid = a.getValue("ssid");
            p.cpid = number(a, "cpid");
            p.priority = number(a, "priority");
            p.wildcard = number(a, "wildcard") != 0 || (p.ssid != null && p.ssid.endsWith("%"));
            p.psk = a.getValue("psk");
            p.wepkey = a.getValue("wepkey");
            mData.add(p);
        }
    }

    public int getProfileCount() {
        return mProfileCount;
    }

    public int getProfileTotal() {
        return mProfileTotal;
    }

    public String getProfileUpdateId() {
        return mProfileUpdateId;
    }

    public ArrayList<HotspotProfile> getData() {
        return mData;
    }
}
