package com.lorreno.common.crypt;

import com.lorreno.standin.Cipher;

import java.util.Base64;

/**
 * Stand-in for the native decrypter of pictures and play tokens: data made by Cipher.encrypt
 * opens with the passphrase it was made with. Results: 0 opened, 1 bad input, 2 the key does not
 * open the data.
 */
public class Decrypter {

    private static final int OK = 0;
    private static final int BAD_INPUT = 1;
    private static final int WRONG_KEY = 2;

    public void initDecrypter(int mode) {
    }

    /**
     * Opens the first len bytes of data with pwd (when given) or with key.
     */
    public int decryptDataWithoutHead(byte[] data, int len, String key, String deviceId, String pwd, byte[] out,
                                      int[] outLen) {
        if (data == null || len <= 0 || len > data.length || out == null || outLen == null || outLen.length == 0) {
            return BAD_INPUT;
        }
        byte[] sealed = new byte[len];
        System.arraycopy(data, 0, sealed, 0, len);
        byte[] plain = null;
        if (pwd != null && !pwd.isEmpty()) {
            plain = Cipher.decrypt(sealed, pwd);
        }
        if (plain == null && key != null && !key.isEmpty()) {
            plain = Cipher.decrypt(sealed, key);
        }
        return copy(plain, out, outLen);
    }

    /**
     * mec is the Base64 text of the token encrypted with mgc.
     */
    public int decryptDeviceInfoData(String uuid, int msgService, String mec, int nMec, String mgc, int nMgc,
                                     byte[] out, int[] nOffset) {
        if (mec == null || mec.isEmpty() || mgc == null || mgc.isEmpty() || out == null || nOffset == null
                || nOffset.length == 0) {
            return BAD_INPUT;
        }
        byte[] sealed;
        try {
            sealed = Base64.getDecoder().decode(mec.trim());
        } catch (IllegalArgumentException e) {
            return BAD_INPUT;
        }
        return copy(Cipher.decrypt(sealed, mgc), out, nOffset);
    }

    private static int copy(byte[] plain, byte[] out, int[] outLen) {
        if (plain == null) {
            return WRONG_KEY;
        }
        if (plain.length > out.length) {
            return BAD_INPUT;
        }
        System.arraycopy(plain, 0, out, 0, plain.length);
        outLen[0] = plain.length;
        return OK;
    }
}
