/*
 * A realPlay report entry; its int setters store cid and encryptMode as numbers, so the JSON holds
 * them unquoted.
 */
package com.lorreno.opensdk.data;

/**
 * Report of one live play: the channel and the encrypt mode are numbers here.
 */
public class RealPlayData extends ReportData {

    public RealPlayData() {
        super("realPlay");
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }
}
