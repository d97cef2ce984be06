/*
 * Static helpers that decrypt picture data and play-token data, each call building a new
 * Decrypter, and that can route saved stream data to a directory. The picture variants first turn
 * a key string into a lower-case MD5 hex key.
 */
package com.lorreno.opensdk.utils;

import com.lorreno.common.crypt.Decrypter;
import com.lorreno.common.log.Logger;
import com.lorreno.common.play.PlayerParam;
import com.lorreno.common.talk.TalkParam;
import com.lorreno.opensdk.OpenSdkLoader;
import com.lorreno.opensdk.media.Device;

import java.security.NoSuchAlgorithmException;

public class LCOpenSDK_Utils {
	private static final String LOG_TAG = "LCopen_LCOpenSDK_Utils";

	static {
		// Runs once when the class loads, so the SDK is prepared before any helper here executes.
		OpenSdkLoader.prepare();
	}

	public enum StreamType {
		TYPE_REAL(0), TYPE_PLAYBACK_LOCAL(1), TYPE_TALK(2), TYPE_DOWNLOAD(3);
		private int value;

		private StreamType(int value) {
			this.value = value;
		}

		@Override
		public String toString() {
			// Yields the numeric code rather than the constant name, e.g. TYPE_DOWNLOAD gives "3".
			return String.valueOf(this.value);
		}
	}

	/**
	 * A false flag does nothing, so saving that was turned on earlier stays on. Talk streams go
	 * through TalkParam; every other type goes through PlayerParam.
	 */
	public static void setSaveStreamFlag(boolean flag, StreamType type) {
		if (flag) {
			if (StreamType.TYPE_TALK == type) {
				TalkParam.setStreamSaveDirectory("/sdcard/data/");
			}
			else {
				PlayerParam.setStreamSaveDirectory("/sdcard/data/");
			}
		}
	}

	public static int decryptPic(byte[] data, int len, String strDeviceID, String strCameraID, byte[] decryptedData,
			int[] outLen) {
		String keyMD5 = strCameraID;
		// Fall back to the device id when no key string is given
		if (strCameraID == null || strCameraID.equals("")) {
			keyMD5 = strDeviceID;
		}
		try {
			// If MD5 is unavailable, the exception is only printed and the unhashed id is passed
			// on as the key.
			keyMD5 = MD5Utils.getMD5(keyMD5);
			keyMD5 = keyMD5.toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		Decrypter decrypter = new Decrypter();
		decrypter.initDecrypter(0);

		return decrypter.decryptDataWithoutHead(data, len, keyMD5, strDeviceID, "", decryptedData, outLen);
	}

	public static int decryptPic(String deviceSN, byte[] data, int len, String deviceCode, String deviceKey,
			byte[] decryptedData, int[] outLen) {
		// Looked up only to supply the login password for the first decrypt attempt.
		Device device = LCOpenSDK_DeviceInfo_Util.getDeviceStatus(deviceSN, deviceCode);

		String keyMD5 = "";
		String hashSource = deviceKey;
		// Fall back to the device code when no key is given
		if (deviceKey == null || deviceKey.equals("")) {
			hashSource = deviceCode;
		}
		try {
			keyMD5 = MD5Utils.getMD5(hashSource);
			keyMD5 = keyMD5.toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		Decrypter decrypter = new Decrypter();
		decrypter.initDecrypter(0);

		// A null login password is sent as "".
		int res = decrypter.decryptDataWithoutHead(data, len, keyMD5, deviceCode,
				device.getDevLoginPassword() == null ? "" : device.getDevLoginPassword(), decryptedData, outLen);

		// Result 2: retry with the raw device key instead of the login password
		if (2 == res) {
			Logger.d(LOG_TAG, "decryptDataWithoutHead failed, reDecypt");
			// The retry reuses the same decrypter and output buffers, so its result replaces the
			// first attempt's.
			res = decrypter.decryptDataWithoutHead(data, len, keyMD5, deviceCode,
					deviceKey == null ? "" : deviceKey, decryptedData, outLen);
		}

		return res;
	}

	/**
	 * No key hashing here; the arguments go straight to the decrypter.
	 */
	public static int decryptPlayToken(String strUUID, int msgService, String mec, int nMec, String mgc, int nMgc,
			byte[] decryptedData, int[] nOffset) {
		Decrypter decrypter = new Decrypter();
		decrypter.initDecrypter(0);

		return decrypter.decryptDeviceInfoData(strUUID, msgService, mec, nMec, mgc, nMgc, decryptedData, nOffset);
	}
}
