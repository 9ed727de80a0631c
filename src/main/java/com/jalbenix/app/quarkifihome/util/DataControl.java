package com.jalbenix.app.quarkifihome.util;

import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.ServiceEndpoints;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes and decodes the payloads exchanged with the devices: CoAP bodies, state packets and the
 * check part of the discovery service names. The 16-character key is used as an AES-128 key
 * (AES/ECB/PKCS5Padding) and the cipher text is written as lowercase hex, so it fits in a JSON
 * string and in an mDNS label ("x" gives 32 characters).
 */
public class DataControl {

    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final int KEY_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();

    private DataControl() {
    }

    public static String encode(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(data.length * 2);
            for (byte b : data) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Failed to encode data " + e.getMessage(), e);
        }
    }

    /**
     * Text that is not hex, or was encoded with another key, gives an empty string, which is
     * neither valid JSON nor the discovery check value.
     */
    public static String decode(String encoded, String key) {
        try {
            String hex = encoded.trim();
            if (hex.length() == 0 || hex.length() % 2 != 0) {
                return "";
            }
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int high = Character.digit(hex.charAt(2 * i), 16);
                int low = Character.digit(hex.charAt(2 * i + 1), 16);
                if (high < 0 || low < 0) {
                    return "";
                }
                data[i] = (byte) ((high << 4) | low);
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    /**
     * The key kept with the stored WiFi record; the default key while no record with a key exists.
     */
    public static String retrieveCorrectKey() {
        WifiHandler wifiHandler = StorageHandler.getInstance().getWifiHandler();
        if (wifiHandler != null) {
            WiFiConnectionInfo wifi = wifiHandler.getWiFi();
            if (wifi != null && wifi.getKey() != null && wifi.getKey().length() == KEY_LENGTH) {
                return wifi.getKey();
            }
        }
        return retrieveDefaultKey();
    }

    public static String retrieveDefaultKey() {
        return ServiceEndpoints.PASS1 + ServiceEndpoints.PASS2;
    }

    public static String generatekey() {
        StringBuilder key = new StringBuilder(KEY_LENGTH);
        for (int i = 0; i < KEY_LENGTH; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }
}
