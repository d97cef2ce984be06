/*
 * Starts and stops two-way audio talk with a device through one shared AudioTalker; all the work
 * runs as tasks queued on RunnableRest and held under the class lock. A start task gets the device
 * from a status lookup, or in the newer overload decodes it from a play token. It then picks a
 * route: a netsdk handle, a shared link (request "second"), or an RTSP address built from stream
 * info or a play-address lookup. It sets the encrypt mode and key, fills a TalkerParam and calls
 * startTalk, startSampleAudio and playSound in that order. TalkerListener passes talker callbacks
 * to the app listener and saves TalkData reports.
 */
package com.lorreno.opensdk.media;

import android.text.TextUtils;

import com.lorreno.common.crypt.Encrypter;
import com.lorreno.common.log.Logger;
import com.lorreno.common.talk.AudioTalker;
import com.lorreno.common.talk.AudioTalkerListener;
import com.lorreno.common.talk.TalkerParam;
import com.lorreno.opensdk.OpenSdkLoader;
import com.lorreno.opensdk.api.client.ServerParam;
import com.lorreno.opensdk.data.Call;
import com.lorreno.opensdk.data.InterfaceStatisticsData;
import com.lorreno.opensdk.data.TalkData;
import com.lorreno.opensdk.data.ClientInfoHolder;
import com.lorreno.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lorreno.opensdk.utils.LCOpenSDK_DeviceInfo_Util;
import com.lorreno.opensdk.utils.MD5Utils;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class LCOpenSDK_Talk
{
    private static final String TAG = "LCOpenSDK_Talk";

    /**
     * The one talker used by every task and by playSound/stopSound; each start task replaces it
     * after ending the old one, and endTalker releases it and sets it to null.
     */
    private static AudioTalker                                  audioTalker = null;

    /**
     * One app callback for the whole process. The start tasks call onTalkResult on it with no null
     * check, so setListener must be called before playTalk. TalkerListener does check it for null.
     */
    private static LCOpenSDK_TalkerListener listener;

    /**
     * Replaces the callback at once, outside the queue and without the class lock.
     */
    public static void setListener(LCOpenSDK_TalkerListener listener){LCOpenSDK_Talk.listener = listener;}

    public static LCOpenSDK_TalkerListener getListener() {
        return listener;
    }

    /**
     * Connection values kept from a start until play-ready, stopTalk or the next start clears
     * them; the netsdk branches clear it themselves before returning.
     */
    private static VideoPlayParameter playParameter;

    /**
     * Report record for the current session, replaced by each start task; saveReport stamps
     * whichever record is current, so reports go to the latest start.
     */
    private static TalkData                                     talkData    = null;

    /**
     * Runs once, when the class is first initialized, so OpenSdkLoader.prepare() has finished
     * before any static method here runs.
     */
    static
    {
        OpenSdkLoader.prepare();
    }

    /**
     * Queues the start task and returns at once; every result arrives only through the listener.
     * With optimize set, "/talk" is passed as the addition to the device status lookup.
     */
    public static void playTalk(final String accessToken, final String deviceId, final String psk, final boolean optimize)
    {
        InterfaceStatisticsData.getInstance().setCalls(new Call("playTalk"));
        // The anonymous task extends RePlayTalkRunnable but overrides run, so only the body below
        // runs for it.
        RunnableRest.addTask(new RePlayTalkRunnable()
        {
            @Override
            public void run(long id)
            {
                // The lock keeps this body from interleaving with stopTalk's task or with another
                // start task.
                synchronized (LCOpenSDK_Talk.class)
                {
                    // Cleared first; it is set again only after the device lookup passes.
                    playParameter = null;
                    talkData = new TalkData();
                    // A talk still going is ended before its talker is replaced.
                    endTalker();
                    audioTalker = new AudioTalker();
                    // Begin time is epoch milliseconds as text; saveReport later subtracts it from
                    // the end time.
                    talkData.setBeginTime(String.valueOf(System.currentTimeMillis()));
                    talkData.setDid(deviceId);
                    // This path has no channel, so the report's cid is the literal text "null".
                    talkData.setCid("null");
                    talkData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
                    talkData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());

                    String addition = "";
                    if (optimize)
                    {
                        addition = "/talk";
                    }
                    Device device = getDeviceStatus(accessToken, deviceId, addition);
                    // When getBreakPoint(id) is true the task returns without reporting anything,
                    // whatever the lookup gave.
                    if (getBreakPoint(id)) return;

                    // Any code other than "0" is saved, reported with type 99 and ends the task;
                    // the new talker stays in place until the next start or stop ends it.
                    if (!mErrorCode.equals("0"))
                    {
                        Logger.e(TAG, "talk get DeviceInfo error");
                        saveReport(mErrorCode);
                        listener.onTalkResult(mErrorCode, 99);
                        return;
                    }

                    // The device id is kept as the serial. RePlayTalkRunnable reads the access
                    // token and the serial back for getNetsdk(accessToken, deviceId, 0).
                    playParameter = new VideoPlayParameter()
                            .setAccessToken(accessToken)
                            .setDeviceSerial(deviceId)
                            .setDeviceSecret(psk)
                            .setPlatform(device.platForm);

                    // Devices on this route skip the address and key steps: a nonzero handle from
                    // getNetsdk drives the talker directly, and zero is reported as "-1".
                    if (device.isEasy4ipDevice())
                    {
                        getEasy4ipP2PPlayAddress(accessToken, deviceId, device);
                        long netsdk = getNetsdk(playParameter.getAccessToken(), playParameter.getDeviceSerial(), 0);
                        if (netsdk != 0)
                        {
                            TalkerParam param = new TalkerParam(netsdk, false, 0, true);
                            param.setSampleDepth(16);
                            param.setSampleRateMode(0);
                            param.setEncodeType(14);

                            // Each step is checked against 1, but a failed step only reports "-1"
                            // and the next step is still tried, so the listener can hear up to
                            // three results.
                            try
                            {
                                audioTalker.setTalkerParam(param);
                                audioTalker.setListener(new TalkerListener());
                                int ret = audioTalker.startTalk();
                                if (ret != 1)
                                {
                                    listener.onTalkResult("-1",99);
                                }

                                ret = audioTalker.startSampleAudio();
                                if (ret != 1)
                                {
                                    listener.onTalkResult("-1",99);
                                }

                                ret = audioTalker.playSound();
                                if (ret != 1)
                                {
                                    listener.onTalkResult("-1",99);
                                }
                            }
                            catch (Exception e)
                            {
                                Logger.e(TAG, e.toString());
                                listener.onTalkResult("-1",99);
                            }
                        }
                        else
                        {
                            listener.onTalkResult("-1",99);
                        }

                        // Cleared on both outcomes before returning.
                        playParameter = null;
                        return;
                    }

                    // "TSVS" in the ability selects request "second"; here that value only goes to
                    // getRtspUrl, and the address path below still runs.
                    String request = "first";
                    if (device.getAbility().contains("TSVS"))
                    {
                        request = "second";
                    }

                    // Starts at 0, becomes 1 for an encrypted device and 3 when "TCM" is present;
                    // TCM is checked last, so an encrypted TCM device ends at 3.
                    int encryptMode = 0;
                    if (device.isEncrypt())
                    {
                        encryptMode = 1;
                    }

                    if (device.getAbility().contains("TCM"))
                    {
                        encryptMode = 3;
                    }

                    // With stream info the URL comes from getRtspUrl, with an empty device id and
                    // the parsed entry server, which may be null. Otherwise getPlayAddress gets a
                    // path such as "/talk/encrypt/TCM" for an encrypted TCM device.
                    String rtspAddress = null;
                    if (device.getStreamInfo() != null)
                    {
                        rtspAddress = getRtspUrl(device.getStreamInfo(), accessToken, "",
                                createServerParam(device.getStreamInfo().streamEntryAddr), request);
                    }
                    else
                    {
                        String flag = "/talk";
                        if (device.isEncrypt)
                        {
                            flag = flag + "/encrypt";
                        }
                        if (device.getAbility().contains("TCM"))
                        {
                            flag = flag + "/TCM";
                        }
                        rtspAddress = getPlayAddress(flag, accessToken, deviceId, false, "first");
                    }

                    // Checked again after the address lookup, with the same rules as after the
                    // device lookup.
                    if (getBreakPoint(id)) return;
                    if (!mErrorCode.equals("0"))
                    {
                        saveReport(mErrorCode);
                        listener.onTalkResult(mErrorCode, 99);
                        return;
                    }

                // A null address reaches the listener as the current mErrorCode, even when that
                // code is "0".
                if (rtspAddress != null)
                {
                    String key = "";

                    // Platform 2: the lowercase MD5 hex of the psk goes to computeSecretKey, which
                    // fills up to 1024 bytes and writes the length it used back into secLen[0];
                    // only that many bytes become the key, decoded with the default charset.
                    if (device.platForm == 2)
                    {
                        try
                        {
                            String md5Psk = MD5Utils.getMD5(psk);
                            key = md5Psk.toLowerCase(Locale.getDefault());

                            Encrypter encrypter = new Encrypter();
                            encrypter.initEncrypter(0);
                            byte[] encryptKey = new byte[1024];
                            int secLen[] = new int[1];
                            secLen[0] = 1024;
                            boolean result = encrypter.computeSecretKey(key, encryptKey, secLen);
                            // On failure the listener hears "-1" with type 99.
                            if (!result)
                            {
                                Logger.e("key", "computeSecretKey failed");
                                encrypter.destroyEncrypter();
                                listener.onTalkResult("-1", 99);
                                return;
                            }
                            // The encrypter is destroyed on both outcomes, before any return or
                            // use of the key.
                            encrypter.destroyEncrypter();
                            byte[] codekey = new byte[secLen[0]];
                            System.arraycopy(encryptKey, 0, codekey, 0, secLen[0]);
                            key = new String(codekey);
                        }
                        catch (NoSuchAlgorithmException e)
                        {
                            // If getMD5 throws, key is still the empty string and the talk goes
                            // ahead with it.
                            e.printStackTrace();
                        }
                    }
                    else if (device.platForm == 3 || device.platForm == 4)
                    {
                        // Platforms 3 and 4 use the lowercase MD5 of the psk when the device's
                        // encrypt mode is 1, and the device id itself otherwise; any other
                        // platform keeps the empty key.
                        if (device.getEncryptMode() == 1)
                        {
                            try
                            {
                                String md5Psk = MD5Utils.getMD5(psk);
                                key = md5Psk.toLowerCase(Locale.getDefault());
                            }
                            catch (NoSuchAlgorithmException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            key = deviceId;
                        }
                    }
                    // This form takes the RTSP address, the encrypt mode, the key, the device id
                    // and the device login name and password.
                    TalkerParam param = new TalkerParam(rtspAddress, encryptMode, key,
                            deviceId, device.getDevLoginName(), device.getDevLoginPassword());
                    // Sample depth, rate mode and encode type get the same fixed values on every
                    // route in this class.
                    param.setSampleDepth(16);

                    param.setSampleRateMode(0);
                    param.setEncodeType(14);

                    try
                    {
                        audioTalker.setTalkerParam(param);
                        audioTalker.setListener(new TalkerListener());
                        // Failures save the report codes -2000, -3000, -4000, and -5000 for an
                        // exception. The listener gets the same code for the first two, but "-4"
                        // and "-5" for the last two. A failed step does not stop the next one.
                        int ret = audioTalker.startTalk();
                        if (ret != 1)
                        {
                            Logger.e(TAG, "talk startTalk error");
                            saveReport("-2000");
                            listener.onTalkResult("-2000",99);
                        }

                        ret = audioTalker.startSampleAudio();
                        if (ret != 1)
                        {
                            Logger.e(TAG, "talk startSampleAudio error");
                            saveReport("-3000");
                            listener.onTalkResult("-3000",99);
                        }

                        ret = audioTalker.playSound();
                        if (ret != 1)
                        {
                            Logger.e(TAG, "talk playSound error");
                            saveReport("-4000");
                            listener.onTalkResult("-4",99);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.e(TAG, e.toString());
                        saveReport("-5000");
                        listener.onTalkResult("-5",99);
                    }
                }
                else
                {
                    listener.onTalkResult(mErrorCode,99);
                }
            }
        }
        },"Talk",RunnableRest.STRAGET_START,0);
    }

    //对讲协议优化v3.10.0
    public static void playTalk(final LCOpenSDK_ParamTalk param){
        // Every value of param is read here, when the task is queued, so changing param afterwards
        // does not affect this start; the statistics name differs from the older overload's
        // "playTalk".
        InterfaceStatisticsData.getInstance().setCalls(new Call("playTalk_3.10.0"));
        RunnableRest.addTask(new PlayTalkRunnable(param.getAccessToken(), param.getDeviceID(), param.getChannelId(), param.getPsk(), param.getPlayToken(),param.isOpt()),"Talk",RunnableRest.STRAGET_START,0);
    }

    /**
     * Parses a stream entry address ("host", "host:port", "proto://host" or "proto://host:port")
     * into a server parameter; returns null when the address is empty or malformed.
     */
    private static ServerParam createServerParam(String streamEntryAddr)
    {
        if (TextUtils.isEmpty(streamEntryAddr))
        {
            return null;
        }
        String[] parts = streamEntryAddr.split(":");
        ServerParam serverParam = new ServerParam();
        if (parts.length == 1)
        {
            serverParam.setHost(parts[0]);
            // A bare host gets port 80 over http.
            serverParam.setPort(80);
            serverParam.setProtocol("http");
            Logger.d(TAG, "createServerParam length == 1, parameter: " + serverParam.getDescription());
        }
        else if (parts.length == 2)
        {
            // With an "http" prefix the leading "//" is stripped from the host; "http" gets port
            // 80, "https" gets 443, and another prefix such as "httpx" returns null.
            if (parts[0].startsWith("http"))
            {
                if (parts[1].startsWith("//"))
                {
                    parts[1] = parts[1].substring(2);
                }
                serverParam.setHost(parts[1]);
                serverParam.setProtocol(parts[0]);
                if (parts[0].equalsIgnoreCase("http"))
                {
                    serverParam.setPort(80);
                }
                else
                {
                    if (!parts[0].equalsIgnoreCase("https"))
                    {
                        Logger.e(TAG, "invalid proto type");
                        return null;
                    }
                    serverParam.setPort(443);
                }
            }
            else
            {
                // Plain host:port. The protocol is https whenever the whole address ends in "443",
                // so both "h:443" and "h:8443" get https. A non-numeric port makes
                // Integer.parseInt throw NumberFormatException instead of returning null.
                serverParam.setHost(parts[0]);
                serverParam.setPort(Integer.parseInt(parts[1]));
                serverParam.setProtocol(streamEntryAddr.endsWith("443") ? "https" : "http");
            }
            Logger.d(TAG, "createServerParam length == 2, parameter: " + serverParam.getDescription());
        }
        else
        {
            if (parts.length != 3)
            {
                Logger.e(TAG, "the format of streamEntryAddr returned by pass-server is invalid");
                return null;
            }
            if (parts[1].startsWith("//"))
            {
                parts[1] = parts[1].substring(2);
            }
            serverParam.setHost(parts[1]);
            serverParam.setPort(Integer.parseInt(parts[2]));
            serverParam.setProtocol(parts[0]);
            Logger.d(TAG, "createServerParam length == 3, parameter: " + serverParam.getDescription());
        }
        return serverParam;
    }

    /**
     * Start task for the parameter-object overload; its final fields keep the values read at queue
     * time so run can build the session later on the task thread.
     */
    private static class PlayTalkRunnable extends RunnableRest{
        final String accessToken;
        final String deviceId;
        final int channelId;
        final String psk;
        final String playToken;
        final boolean opt;
        PlayTalkRunnable(String accessToken, String deviceId, int channelId, String psk, String playToken,boolean opt){
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.psk = psk;
            this.playToken = playToken;
            this.opt = opt;
        }

        @Override
        public void run(long id) {
            // The whole start runs under the class lock, like the older overload's task and
            // stopTalk's task.
            synchronized (LCOpenSDK_Talk.class)
            {
                // Set in the task, after any stop queued before it, as the other overload does.
                // ahReplay is forced false so the AH check always runs for AH-capable devices.
                playParameter = new VideoPlayParameter()
                        .setAccessToken(accessToken)
                        .setDeviceSerial(deviceId)
                        .setChannelNo(channelId)
                        .setDeviceSecret(psk)
                        .setPlayToken(playToken)
                        .setOpt(opt)
                        .setAhReplay(false);
                // A talk still going is ended before its talker is replaced.
                endTalker();
                audioTalker = new AudioTalker();
                talkData = new TalkData();
                talkData.setBeginTime(String.valueOf(System.currentTimeMillis()));
                talkData.setDid(deviceId);
                // The cid is the channel as text, for example "-1" for a whole-device talk.
                talkData.setCid(String.valueOf(channelId));
                talkData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
                talkData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
                Device device = null;

                String addition = "";
                int ahResult = -1;
                // A non-empty play token together with a stored key lets the device be decoded
                // locally; if either is missing or decoding gives null, the status lookup below
                // runs.
                if (null != playToken && playToken.length() > 0) {
                    String key = LCOpenSDK_Strore.getInstance().getKey();
                    if (null != key && key.length() > 0) {
                        device = LCOpenSDK_DeviceInfo_Util.PlayTokenToObject(playToken, deviceId, key);
                    }
                }

                if (null != device) {
                    Logger.d(TAG, "PlayTalk routing new optimize...");
                    // Marks a decoded device's stream info as a talk request; a decoded device
                    // must have stream info here.
                    device.getStreamInfo().requestType = "talk";
                } else {
                    if (opt) {
                        addition = "/talk";
                    }
                    device = getDeviceStatus(accessToken, deviceId, addition);
                    if (getBreakPoint(id)) return;
                    if (!mErrorCode.equals("0")) {
                        Logger.e(TAG, "talk get DeviceInfo error");
                        saveReport(mErrorCode);
                        listener.onTalkResult(mErrorCode, 99);

                        return;
                    }
                }
                // Only when stream info exists: "HSEncrypt" in the ability sets encrypt "1" and
                // replaces the device's encrypt flag, and its absence clears the flag; "TCM" then
                // overrides encrypt to "3"; channel -1 marks deviceType "device".
                if (device.getStreamInfo() != null) {
                    if (device.getAbility().contains("HSEncrypt")) {
                        device.getStreamInfo().encrypt = "1";
                        device.setEncrypt(true);
                    } else {
                        device.setEncrypt(false);
                    }
                    if (device.getAbility().contains("TCM")) {
                        device.getStreamInfo().encrypt = "3";
                    }
                    if (-1 == channelId) {
                        device.getStreamInfo().deviceType = "device";
                    } else {
                        device.getStreamInfo().deviceType = "channel";
                    }
                    device.getStreamInfo().streamId = "5";
                    device.getStreamInfo().channelId = channelId + "";
                }
                playParameter.setPlatform(device.platForm);

                // ahResult stays -1 unless this runs; later code uses only a result of 1, for
                // encrypt mode 4 and for getPlayAddress's flag.
                if (device.getAbility().contains("AH") && !playParameter.isAhReplay()) {
                    ahResult = getEncryptDetail(accessToken, deviceId, String.valueOf(channelId));
                }

                // Same netsdk route as in the older overload, but using this task's accessToken
                // and deviceId fields directly.
                if (device.isEasy4ipDevice()) {
                    getEasy4ipP2PPlayAddress(accessToken, deviceId, device);
                    Logger.d(TAG, "netsdk talk...");

                    long netsdk = getNetsdk(accessToken, deviceId, 0);
                    if (netsdk != 0) {
                        TalkerParam param = new TalkerParam(netsdk, false, 0, true);
                        param.setSampleDepth(16);
                        param.setSampleRateMode(0);
                        param.setEncodeType(14);
                        try {
                            audioTalker.setTalkerParam(param);
                            audioTalker.setListener(new TalkerListener());
                            int ret = audioTalker.startTalk();
                            if (ret != 1) {
                                listener.onTalkResult("-1", 99);
                            }

                            ret = audioTalker.startSampleAudio();
                            if (ret != 1) {
                                listener.onTalkResult("-1", 99);
                            }

                            ret = audioTalker.playSound();
                            if (ret != 1) {
                                listener.onTalkResult("-1", 99);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e.toString());
                            listener.onTalkResult("-1", 99);
                        }
                    } else {
                        listener.onTalkResult("-1", 99);
                    }

                    playParameter = null;
                    return;
                }
                String request = "first";
                // The shared-link request "second" needs "TSVS" and a catalog other than "NVR";
                // with it, the address lookup below is skipped entirely.
                if (device.getAbility().contains("TSVS") && !device.getDeviceCatalog().equals("NVR")) {
                    request = "second";
                }

                // Mode goes 0, then 1 if encrypted, 3 with TCM, and 4 when the AH check gave 1 and
                // the AH service started; each later match wins. For example, TCM plus AH result 1
                // with a ready service ends at 4. talkData keeps the final value.
                int encryptMode = 0;
                talkData.setEncryptMode(String.valueOf(encryptMode));
                if (device.isEncrypt() || device.isEasy4ipDevice()) {
                    encryptMode = 1;
                    talkData.setEncryptMode(String.valueOf(encryptMode));
                }
                if (device.getAbility().contains("TCM")) {
                    encryptMode = 3;
                    talkData.setEncryptMode(String.valueOf(encryptMode));
                }

                if (ahResult == 1 && LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess()) {
                    encryptMode = 4;
                    if (null != device.getStreamInfo()) {
                        device.getStreamInfo().encrypt = "4";
                    }
                    talkData.setEncryptMode(String.valueOf(encryptMode));
                }

                String rtspAddress = null;
                if (!request.equals("second")) {
                    if (device.getStreamInfo() != null) {
                        talkData.setOptimize(true);
                        // Unlike the older overload, the real device id is passed to getRtspUrl.
                        rtspAddress = getRtspUrl(device.getStreamInfo(), accessToken, deviceId,
                                createServerParam(device.getStreamInfo().streamEntryAddr), request);
                    } else {
                        talkData.setOptimize(false);
                        // For example, an encrypted TCM device on channel 2 gives
                        // "/talk/encrypt/2/TCM"; channel -1 adds no channel segment.
                        String str = "/talk";
                        if (device.isEncrypt) {
                            str = str + "/encrypt";
                        }
                        if (-1 != channelId) {
                            str = str + "/" + channelId;
                        }
                        if (device.getAbility().contains("TCM")) {
                            str = str + "/TCM";
                        }
                        rtspAddress = getPlayAddress(str, accessToken, deviceId, ahResult == 1, request);
                    }

                    if (getBreakPoint(id)) return;
                    if (!mErrorCode.equals("0")) {
                        Logger.e(TAG, "get talk address failed");
                        saveReport(mErrorCode);
                        listener.onTalkResult(mErrorCode, 99);
                        return;
                    }
                }
                // Only the "first" route needs an address; "second" gets past this check with
                // rtspAddress still null.
                if( request.equals("first") && rtspAddress == null ){
                    Logger.e(TAG,"talk routing unshared link, but the rtspAddress == null !!!");
                    listener.onTalkResult(mErrorCode,99);
                    return ;
                }

                // Key rules match the older overload: platform 2 uses the secret computed from the
                // psk's MD5, 3 and 4 use the MD5 or the device id, and others use the empty
                // string.
                String key = "";
                if (device.platForm == 2) {
                    try {
                        String md5Psk = MD5Utils.getMD5(psk);
                        key = md5Psk.toLowerCase(Locale.getDefault());

                        Encrypter encrypter = new Encrypter();
                        encrypter.initEncrypter(0);
                        byte[] encryptKey = new byte[1024];
                        int secLen[] = new int[1];
                        secLen[0] = 1024;
                        boolean result = encrypter.computeSecretKey(key, encryptKey, secLen);
                        if (!result) {
                            Logger.e("key", "computeSecretKey failed");
                            encrypter.destroyEncrypter();
                            listener.onTalkResult("-1", 99);
                            return;
                        }
                        encrypter.destroyEncrypter();
                        byte[] codeKey = new byte[secLen[0]];
                        System.arraycopy(encryptKey, 0, codeKey, 0, secLen[0]);
                        key = new String(codeKey);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else if (device.platForm == 3 || device.platForm == 4) {
                    if (device.getEncryptMode() == 1) {
                        try {
                            String md5Psk = MD5Utils.getMD5(psk);
                            key = md5Psk.toLowerCase(Locale.getDefault());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        key = deviceId;
                    }
                }
                TalkerParam param = null;
                // Shared link: the URL is empty and dev is the device id, "+" and the channel,
                // with -1 sent as 0. "ABC" on channel -1 gives "ABC+0", on channel 2 gives
                // "ABC+2".
                if (request.equals("second")) {
                    talkData.setShare(true);
                    String dev = deviceId + "+";
                    dev += (channelId == -1 ? 0 : channelId);

                    //datatransferType = talk,添加对讲独立参数：device/channel
                    param = new TalkerParam("", encryptMode, key, device.getDevLoginName(), device.getDevLoginPassword(), 2, dev, false, "", deviceId, "", "talk");
                } else {
                    talkData.setShare(false);
                    param = new TalkerParam(rtspAddress, encryptMode, key, deviceId, device.getDevLoginName(), device.getDevLoginPassword());
                }

                param.setSampleDepth(16);
                param.setSampleRateMode(0);
                param.setEncodeType(14);
                // Both routes report stream type "MTS" and private false.
                talkData.setStreamType("MTS");
                talkData.setPrivate(false);

                try {
                    audioTalker.setTalkerParam(param);
                    audioTalker.setListener(new TalkerListener());
                    // Failures save -2000, -3000 or -4000 and report the same code to the
                    // listener. An exception saves -5000 but reports "-1". Each failed step still
                    // lets the next one run.
                    int ret = audioTalker.startTalk();
                    if (ret != 1) {
                        Logger.e(TAG, "startTalk  error");
                        saveReport("-2000");
                        listener.onTalkResult("-2000", 99);
                    }

                    ret = audioTalker.startSampleAudio();
                    if (ret != 1) {
                        Logger.e(TAG, "startSampleAudio  error");
                        saveReport("-3000");
                        listener.onTalkResult("-3000", 99);
                    }

                    ret = audioTalker.playSound();
                    if (ret != 1) {
                        Logger.e(TAG, "playSound  error");
                        saveReport("-4000");
                        listener.onTalkResult("-4000", 99);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e.toString());
                    saveReport("-5000");
                    listener.onTalkResult("-1", 99);
                }
            }
        }
    }


    /**
     * Restarts talk over a netsdk handle, using the token and serial kept in playParameter; when
     * nothing is kept it only logs and returns. Its run does not take the class lock itself.
     */
    static class RePlayTalkRunnable extends RunnableRest
    {
        @Override
        public void run(long id)
        {
            if(playParameter == null){
                Logger.d("RePlayTalkRunnable","parameter is null");
                return ;
            }
            // A zero handle is reported as "-1"; playParameter is cleared after either outcome.
            long netsdk = getNetsdk(playParameter.getAccessToken(), playParameter.getDeviceSerial(), 0);
            if (netsdk != 0)
            {
                TalkerParam param = new TalkerParam(netsdk, false, 0, true);
                param.setSampleDepth(16);
                param.setSampleRateMode(0);
                param.setEncodeType(14);

                // No try/catch here, unlike the start tasks, so an exception from the talker
                // leaves run before playParameter is cleared.
                audioTalker.setTalkerParam(param);
                audioTalker.setListener(new TalkerListener());
                int ret = audioTalker.startTalk();
                if (ret != 1)
                {
                    listener.onTalkResult("-1",99);
                }

                ret = audioTalker.startSampleAudio();
                if (ret != 1)
                {
                    listener.onTalkResult("-1",99);
                }

                ret = audioTalker.playSound();
                if (ret != 1)
                {
                    listener.onTalkResult("-1",99);
                }
            }
            else
            {
                listener.onTalkResult("-1",99);
            }

            playParameter = null;
            return;
        }
    }

    /**
     * Queued like the starts but with the STRAGET_STOP strategy, and returns at once. Its body
     * takes the class lock, so it waits for a running start to finish and then ends whatever
     * talker that start left.
     */
    public static void stopTalk()
    {
        RunnableRest.addTask(new RunnableRest() {
            @Override
            public void run(long id) {
                synchronized (LCOpenSDK_Talk.class)
                {
                    // Clearing this first means a RePlayTalkRunnable that runs later finds nothing
                    // and returns.
                    playParameter = null;
                    endTalker();
                }
            }
        },"Talk",RunnableRest.STRAGET_STOP,0);
    }

    /**
     * The talker is stopped, then sampling stops, then it is released. The field is nulled so
     * playSound and stopSound report -1 afterwards. Callers hold the class lock.
     */
    private static void endTalker()
    {
        // The null check makes a second call, such as a stop after a stop, do nothing.
        if (audioTalker != null)
        {
            audioTalker.stopTalk();
            audioTalker.stopSampleAudio();
            audioTalker.release();
            audioTalker = null;
        }
    }

    /**
     * Runs on the caller's thread without the class lock, on the talker read once. It returns -1
     * when no talker exists, otherwise the talker's own result, where the start tasks treat 1 as
     * success.
     */
    public static int playSound()
    {
        AudioTalker talker = audioTalker;
        if (talker != null)
        {
            return talker.playSound();
        }

        Logger.e(TAG, "mAudioTalker is null");
        return -1;
    }

    /**
     * Reads the field once like playSound, so the null check and the call use the same reference;
     * it returns -1 when no talker exists.
     */
    public static int stopSound()
    {
        AudioTalker talker = audioTalker;
        if (talker != null)
        {
            return talker.stopSound();
        }

        Logger.e(TAG, "mAudioTalker is null");
        return -1;
    }


    /**
     * Codes "1000" and "4" are not saved. Otherwise the end time is stamped and consume is end
     * minus begin in milliseconds: begin "1000" and end "3500" give "2500". This needs talkData
     * from a start task.
     */
    private static void saveReport(String code)
    {

        if (code.equals("1000") || code.equals("4"))
        {
            return;
        }
        talkData.setEndTime(String.valueOf(System.currentTimeMillis()));
        long time = Long.parseLong(talkData.getEndTime()) - Long.parseLong(talkData.getBeginTime());
        talkData.setConsume(String.valueOf(time));
        talkData.setCode(code);

        // The same talkData can be saved more than once; an error after play-ready saves it again
        // with the new code and end time.
        RunnableRest.ReportDataList.getInstance().saveData(talkData);
    }


    /**
     * Passes AudioTalker callbacks to the app listener; each talker gets a new instance, and the
     * only state it uses is the class's static fields.
     */
    private static class TalkerListener implements AudioTalkerListener
    {
        public void onTalkPlayReady()
        {
            // Play-ready saves code "0" and drops playParameter, since the session is up.
            saveReport("0");
        	playParameter = null;
            if (null != listener)
            {
                listener.onTalkPlayReady();
            }
        }

        /**
         * The report gets the raw code, but the app sees "1000" with type 5 as "4" with type 0.
         * Trace: ("1000",5) leads saveReport to skip "1000", and the listener gets ("4",0). "1000"
         * with any other type is passed on unchanged.
         */
        public void onTalkResult(String errorCode, int type)
        {
            saveReport(errorCode);
            if (null != listener)
            {
                if (errorCode.equals("1000") && type == 5)
                {
                    errorCode = "4";
                    type = 0;
                }
                listener.onTalkResult(errorCode, type);
            }
        }

        /**
         * Received audio goes to the listener as given; with no listener it is dropped after a log
         * line.
         */
        public void onAudioReceive(byte[] nData, int nBytes, int nOpt, int nResV, int nResvEx)
        {
            if (null != listener)
            {
                listener.onAudioReceive(nData,nBytes,nOpt,nResV,nResvEx);
            }
            else
            {
                Logger.e(TAG, "mListener is null");
            }
        }

        /**
         * Talk log messages, stream log info and IVS info callbacks are ignored.
         */
        public void onTalkLogMessage(String logMessage)
        {

        }

        /**
         * Data length goes to the listener, or is logged as missing a listener.
         */
        public void onDataLength(int length)
        {
            if (null != listener)
            {
                listener.onDataLength(length);
            }
            else
            {
                Logger.e(TAG, "mListener is null");
            }
        }

        public void onTalkStreamLogInfo(String log)
        {
        }

        public void onIVSInfo(String strJsonInfo, long nLength, long nVideo, long nAudio)
        {
        }

        @Override
        public void onAudioRecord(byte[] buffer, int nBytes, int nOpt, int nResV, int nResvEx) {
            if (null != listener)
            {
                listener.onAudioRecord(buffer,nBytes,nOpt,nResV,nResvEx);
            }
            else
            {
                Logger.e(TAG, "mListener is null");
            }
        }
    }

}
