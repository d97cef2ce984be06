/*
 * Two ways to get a Device: a platform lookup through RunnableRest's three-argument
 * getDeviceStatus, and decoding a play token locally with Decrypter and the stored key. The token
 * path decrypts into a byte buffer, parses the plain text as JSON into DeviceInfo.ResponseData
 * through RandomStringUtils.fromJson, then copies the fields a player needs onto a new Device.
 * Every failure on that path gives null, so callers fall back to the platform lookup.
 */
package com.lorreno.opensdk.utils;

import com.lorreno.common.crypt.Decrypter;
import com.lorreno.common.log.Logger;
import com.lorreno.opensdk.api.utils.RandomStringUtils;
import com.lorreno.opensdk.media.Device;
import com.lorreno.opensdk.media.DeviceInfo;
import com.lorreno.opensdk.media.RunnableRest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class LCOpenSDK_DeviceInfo_Util {
    private static final String TAG = "LCOpenSDK_DeviceInfo_Util";

    /**
     * Looks the device up on the platform, as the play tasks do. A failed lookup gives a Device
     * with only its defaults.
     */
    public static Device getDeviceStatus(final String token, final String deviceId) {
        // A throwaway anonymous RunnableRest exists only so lookUp can call its getDeviceStatus;
        // its run is left empty and is not called here, and the lookup runs on the caller's
        // thread.
        return new RunnableRest() {
            @Override
            public void run(long id) {
            }

            Device lookUp() {
                return getDeviceStatus(token, deviceId, "");
            }
        }.lookUp();
    }

    /**
     * Decodes a play token: the platform's device description (the fields of a device lookup,
     * with its stream info), encrypted with the key the app stored. Null when the key does not
     * open it or it is not a device description.
     */
    public static Device PlayTokenToObject(String playToken, String deviceId, String key) {
        Decrypter decrypter = new Decrypter();
        decrypter.initDecrypter(0);
        // plainLength starts as the buffer's size and is read back after decryption as the number
        // of plain bytes written.
        byte[] plain = new byte[playToken.length()];
        int[] plainLength = {plain.length};
        // The lengths are counted in chars, not bytes; a null token or key throws
        // NullPointerException here, so callers must check the stored key first.
        int result = decrypter.decryptDeviceInfoData(deviceId, 0, playToken, playToken.length(), key, key.length(),
                plain, plainLength);
        // Any nonzero result is a failure; it is logged and the caller gets null, as for text that
        // is not a device.
        if (result != 0) {
            Logger.e(TAG, "PlayTokenToObject: decrypt failed, " + result);
            return null;
        }
        DeviceInfo.ResponseData data;
        try {
            // Only the first plainLength[0] bytes are decoded as UTF-8; the unused tail of the
            // buffer is ignored.
            data = RandomStringUtils.fromJson(
                    new JSONObject(new String(plain, 0, plainLength[0], StandardCharsets.UTF_8)),
                    DeviceInfo.ResponseData.class);
        } catch (JSONException e) {
            Logger.e(TAG, "PlayTokenToObject: not a device, " + e);
            return null;
        }
        // A null from fromJson is treated the same as a parse failure.
        if (data == null) {
            return null;
        }
        Device device = new Device();
        device.setEncryptMode(data.encryptMode);
        device.setPlatForm(data.platForm);
        device.setDevLoginName(data.devLoginName);
        device.setDevLoginPassword(data.devLoginPassword);
        device.setRtspPort(data.rtspPort);
        device.setHttpPort(data.httpPort);
        device.setPort(data.port);
        device.setAbility(data.ability);
        device.setDeviceCatalog(data.deviceCatalog);
        // A missing streamInfo becomes an empty one, so the returned Device never holds null
        // stream info.
        device.setStreamInfo(data.streamInfo != null ? data.streamInfo : new DeviceInfo.ResponseData.StreamInfo());
        return device;
    }
}
