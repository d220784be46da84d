/*
 * Builds an Android WifiConfiguration for an enterprise hotspot profile from text settings: a
 * quoted SSID, key management, identity, password, EAP and phase-2 methods, and optionally a CA
 * certificate parsed from the given text. Text values select settings only on exact,
 * case-sensitive matches; anything else leaves the platform default. Certificate problems surface
 * as HotspotDataException, so the caller gets either the built configuration or that exception.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.exceptions.HotspotDataException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class WifiConfigs {
    public static WifiConfiguration createWifiConfiguration(String ssid, String username,
            String password, String keyManagement, String eapMethod,
            String phase2Method, String caCert, int hiddenSSID,
            boolean lockScreenSecure) throws HotspotDataException {
        // WifiConfiguration expects a plain-text SSID in double quotes; e.g. MyNet becomes
        // "MyNet".
        String s = "\"" + ssid + "\"";

        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = s;
        // Only the value 1 marks the network hidden; any other number leaves it visible.
        config.hiddenSSID = hiddenSSID == 1;
        // IEEE8021X is set in every case; WPA_EAP is added only when the text matches exactly.
        if (keyManagement.contentEquals("WPA_EAP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        }
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        // Priority is always 0, and the identity is set before the certificate, password and
        // methods.
        config.priority = 0;
        enterpriseConfig.setIdentity(username);
        // The CA certificate is attached only with a secure lock screen and an API level of 20 or
        // higher. Otherwise the profile carries no CA certificate.
        if (lockScreenSecure && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            setCaCertificate(caCert, enterpriseConfig);
        }
        enterpriseConfig.setPassword(password);
        // An unrecognised method string sets nothing. AKA is applied only from Lollipop, so on
        // older releases it also leaves the default.
        if (eapMethod.contentEquals("TTLS")) {
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        } else if (eapMethod.contentEquals("AKA")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
            }
        } else if (eapMethod.contentEquals("NONE")) {
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.NONE);
        } else if (eapMethod.contentEquals("PEAP")) {
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        } else if (eapMethod.contentEquals("PWD")) {
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PWD);
        }

        // Only MSCHAPv2 sets a phase-2 method; any other text leaves the default.
        if (phase2Method.contentEquals("MSCHAPv2")) {
            enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
        }

        config.enterpriseConfig = enterpriseConfig;
        EventLogger.logDebug("networkConfiguration", "New WiFi config is " + config.status);
        return config;
    }
    /**
     * Reads the certificates in the text one after another and returns the last one parsed, or
     * null when the text is empty, since the loop then never runs. The bytes come from the
     * platform default charset. Any factory, read or close failure becomes a HotspotDataException
     * with the same message.
     */
    private static X509Certificate parseCertificate(String caCert) throws HotspotDataException {
        InputStream certInputStream = new ByteArrayInputStream(caCert.getBytes());
        BufferedInputStream certBufferedInputStream = new BufferedInputStream(certInputStream);
        CertificateFactory certificateFactory;
        X509Certificate cert = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new HotspotDataException("Error generating the certificate for the wifi profile");
        }
        try {
            while (certBufferedInputStream.available() > 0) {
                cert = (X509Certificate) certificateFactory.generateCertificate(certBufferedInputStream);
            }
        } catch (IOException | CertificateException e) {
            throw new HotspotDataException("Error generating the certificate for the wifi profile");        }

        try {
            certBufferedInputStream.close();
            certInputStream.close();
        } catch (IOException e) {
            throw new HotspotDataException("Error generating the certificate for the wifi profile");        }

        return cert;
    }

    /**
     * Wraps the IllegalArgumentException that setCaCertificate can throw, keeping its text in the
     * message, so HotspotDataException is the only exception reaching createWifiConfiguration.
     */
    private static void setCaCertificate(String caCert,
                                         WifiEnterpriseConfig enterpriseConfig) throws HotspotDataException {
        try {
            enterpriseConfig.setCaCertificate(parseCertificate(caCert));
        } catch (IllegalArgumentException e) {
            throw new HotspotDataException("Error adding the certificate to the wifi profile : " + e);
        }
    }
}
