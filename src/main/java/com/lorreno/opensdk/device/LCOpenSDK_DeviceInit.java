/*
 * Finds one device on the local network by serial number through INetSDK device search, and sets a
 * device's admin password or tests a password by logging in. The three search methods share
 * deviceSerial, firstFoundTime, deviceSearched and the single deviceInitInfo object that the
 * search callbacks fill, so one search should run at a time and each returns the same object.
 * searchDeviceInitInfoEx runs timed restarts on a HandlerThread and blocks until stopSearchAndQuit
 * ends that thread; searchDeviceInitInfo and searchDeviceInitInfo1 block the calling thread in a
 * loop of 5 second rounds. stopSearchDeviceEx stops the handler search, stopSearchDevice the
 * loops.
 */
package com.lorreno.opensdk.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.company.NetSDK.CB_fSearchDevicesCB;
import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_IN_INIT_DEVICE_ACCOUNT;
import com.company.NetSDK.NET_OUT_INIT_DEVICE_ACCOUNT;
import com.lorreno.common.log.Logger;
import com.lorreno.common.login.LoginManager;
import com.lorreno.opensdk.media.DeviceInitInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备初始化
 *
 */
public class LCOpenSDK_DeviceInit {
    private static final String TAG = "LCOpenSDK_DeviceInit";

    /**
     * One object reused by every search and returned by all three search methods; only mStatus is
     * reset when a search starts, so a miss returns it with mStatus -1 and any mMac, mIp and mPort
     * from an earlier match.
     */
    private DeviceInitInfo deviceInitInfo = new DeviceInitInfo();
    private String deviceSerial; // 设备序列号
    /**
     * Cleared by stopSearchDevice, a failed stop or an interrupt; only the two loop searches check
     * it, at the top of each round.
     */
    boolean searchRunning = true;
    /**
     * Time in ms of the first report that matched the serial, 0 while none has; reset to 0 when
     * each search returns.
     */
    long firstFoundTime = 0;
    /**
     * Set to end a search: 15 s after the first match through searchCallback, at once through
     * searchCallbackWithStop.
     */
    private boolean deviceSearched; // 设备是否搜索到

    /**
     * Handle from StartSearchDevices, 0 when no search is open or starting failed.
     */
    private long searchHandle; // 搜索设备的句柄
    /**
     * Bound to the looper of the thread started by the latest searchDeviceInitInfoEx call; null
     * until that is first called.
     */
    private Handler handler;
    /**
     * Runs on the search thread every 3 s: once deviceSearched is set it quits, otherwise it stops
     * the open search and starts a fresh one.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if(deviceSearched){
                stopSearchAndQuit("configWifi success");
                return;
            }
            // Closing the previous handle first keeps only one native search open at a time.
            if(searchHandle != 0){
                handler.removeCallbacks(searchRunnable);
                Logger.d(TAG, "--------StopSearchDevices");
                if (!INetSDK.StopSearchDevices(searchHandle)) {
                    // Masking with 0x7fffffff clears the sign bit, so 0x80000017 is logged as 23.
                    Logger.e(TAG, "StopSearchDevices failed," +
                            "error:" + (INetSDK.GetLastError() & 0x7fffffff));
                }
            }
            Logger.d(TAG, "--------StartSearchDevices");
            searchHandle = INetSDK.StartSearchDevices(searchCallback);
            // A failed start is only logged; the reschedule below still retries 3 s later.
            if (searchHandle == 0) {
                Logger.e(TAG, "StartSearchDevices failed," +
                        "error:" + (INetSDK.GetLastError() & 0x7fffffff));
            }
            // Reposting itself is what makes the 3 s cycle; it ends only when the looper quits.
            handler.postDelayed(searchRunnable, 3000);
        }
    };
    /**
     * Called by INetSDK for each device the search reports; only reports whose trimmed serial
     * equals deviceSerial and whose IP passes isValidIp are copied into deviceInitInfo.
     */
    CB_fSearchDevicesCB searchCallback = new CB_fSearchDevicesCB() {
        @Override
        public void invoke(DEVICE_NET_INFO_EX pDeviceNetInfoEx) {
            // The whole reported serial is compared, trimmed as the IP is.
            byte[] sn = new byte[pDeviceNetInfoEx.szSerialNo.length];
            System.arraycopy(pDeviceNetInfoEx.szSerialNo, 0, sn, 0, sn.length);
            // trim() drops all chars up to U+0020, so the zero bytes padding the fixed array are
            // cut off; bytes are decoded with the default charset.
            String snStr = new String(sn).trim();
            byte[] ip = new byte[pDeviceNetInfoEx.szIP.length];
            System.arraycopy(pDeviceNetInfoEx.szIP, 0, ip, 0, pDeviceNetInfoEx.szIP.length);
            String ipStr = new String(ip).trim();

            Logger.d(TAG, "sn : " + snStr + ", IP : " + ipStr);

            // deviceSerial is assigned before any search registers this callback, so it is
            // non-null here.
            if (deviceSerial.equals(snStr) && isValidIp(ipStr)) {

                // Only the first match is timed; later matches still refresh the copied fields
                // below.
                if(0 == firstFoundTime){
                    firstFoundTime = System.currentTimeMillis();
                }

                // 获取设备的信息
                deviceInitInfo.mStatus = pDeviceNetInfoEx.byInitStatus & 0x3;
                // mStatus above keeps the low two bits of byInitStatus, 0 to 3, so any match
                // replaces the -1 set before searching.
                byte[] bMac = new byte[pDeviceNetInfoEx.szMac.length];
                System.arraycopy(pDeviceNetInfoEx.szMac, 0, bMac, 0, pDeviceNetInfoEx.szMac.length);
                deviceInitInfo.mMac = new String(bMac).trim();

                byte[] bIp = new byte[pDeviceNetInfoEx.szIP.length];
                System.arraycopy(pDeviceNetInfoEx.szIP, 0, bIp, 0, pDeviceNetInfoEx.szIP.length);
                deviceInitInfo.mIp = new String(bIp).trim();

                deviceInitInfo.mPort = pDeviceNetInfoEx.nPort;
            }
            // 首次搜索到设备超过15秒后设为true
           if(System.currentTimeMillis() - firstFoundTime > 15*1000 && 0 != firstFoundTime){
               // The 15 s test runs on every callback, matching or not, so a report of any device
               // more than 15 s after the first match sets this: a match at t and any report at
               // t+16 s.
               deviceSearched = true;
               Logger.d(TAG, "-------mIsCurDeviceSearched == true");
           }
        }
    };

    /**
     * Quitting the looper ends the search thread that searchDeviceInitInfoEx waits for.
     * searchHandle is zeroed so a second call skips StopSearchDevices.
     */
    private void stopSearchAndQuit(String text){
        if(searchHandle != 0){
            handler.removeCallbacks(null);
            if (!INetSDK.StopSearchDevices(searchHandle)) {
                Logger.e(TAG, "StopSearchDevices failed," +
                        "error:" + (INetSDK.GetLastError() & 0x7fffffff));
            }
            searchHandle = 0 ;
            Logger.d(TAG, "--------StopSearchDevices " + "  quit  " + text);
        }
        // handler is null if searchDeviceInitInfoEx has never run; Looper.quit drops pending
        // messages, so neither the timeout nor the next 3 s restart runs afterwards.
        if(null != handler){
            handler.getLooper().quit();
        }
    }
    private boolean isValidIp(String ip) {
        if(null == ip || 0 == ip.length())
            return false;
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ip);
        return m.matches();
    }


    /**
     * Holder class: the instance, and the LoginManager init in its constructor, are created once,
     * on the first getInstance call, under the JVM's class initialization lock.
     */
    private static class Instance{
        static LCOpenSDK_DeviceInit instance = new LCOpenSDK_DeviceInit();
    }

    public static LCOpenSDK_DeviceInit getInstance() {
        return Instance.instance;
    }

    private LCOpenSDK_DeviceInit() {
        LoginManager.getInstance().init();
    }

    /**
     *  搜索设备初始化信息
     * @param deviceSerial            设备序列号
     * @param timeout                   超时时间 （单位毫秒）
     * @return                          成功:设备初始化时信息 失败:null
     */
    public DeviceInitInfo searchDeviceInitInfoEx(final String deviceSerial, int timeout) {
        Logger.d(TAG,"searchDeviceInitInfo deviceId: " + deviceSerial + ", timeout: " + timeout);
        // Set before the argument check, so an empty serial also leaves mStatus -1 on the shared
        // object.
        deviceInitInfo.mStatus = -1;
        if (null == deviceSerial || deviceSerial.isEmpty()) {
            Logger.e(TAG, "searchDeviceInitInfo failed, input param  deviceId is empty");
            return null;
        }
        this.deviceSerial = deviceSerial;
        // Cleared so a deviceSearched left true by an earlier search does not end this one at the
        // first tick.
        deviceSearched = false;

        // Each search runs on a looper thread of its own: a looper that was quit can't loop again,
        // and the caller's own looper is never quit.
        HandlerThread searchThread = new HandlerThread("openSDK_searchDevice");
        searchThread.start();
        // getLooper() waits until the new thread's looper is ready.
        handler = new Handler(searchThread.getLooper());

        // The first search starts at once; searchRunnable then repeats every 3 s.
        handler.post(searchRunnable);

        // The timeout stops the search whether or not the device was found; if a match quits the
        // looper first, this runnable is dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSearchAndQuit("configWifi Time out");
            }
        }, timeout);

        // Does not return until stopSearchAndQuit quits the search thread's looper.
        try {
            searchThread.join();
        } catch (InterruptedException e) {
            // The search is stopped from the calling thread, then the interrupt flag is restored
            // for the caller.
            stopSearchAndQuit("interrupted");
            Thread.currentThread().interrupt();
        }

        // Reset so the next search, of any kind, starts with no first match time.
        firstFoundTime = 0;
        return deviceInitInfo;
    }

    /**
     * Quits the latest searchDeviceInitInfoEx search at once; that call then returns the object as
     * filled so far.
     */
    public void stopSearchDeviceEx(){
        stopSearchAndQuit("user stopSearchDevice");
    }

    /**
     *  搜索设备初始化信息
     * @param deviceSerial            设备序列号
     * @param timeout                   超时时间 （单位毫秒）
     * @return                          成功:设备初始化时信息 失败:null
     */
    public DeviceInitInfo searchDeviceInitInfo(final String deviceSerial, int timeout) {
        Logger.d(TAG,"searchDeviceInitInfo deviceId ： " + deviceSerial);
        deviceInitInfo.mStatus = -1;
        if (null == deviceSerial || deviceSerial.isEmpty()) {
            Logger.e(TAG, "searchDeviceInitInfo failed, input param  deviceId is empty");
            return null;
        }
        this.deviceSerial = deviceSerial;
        deviceSearched = false;
        searchRunning = true;
        // Each round lasts 5 s and takes 5000 from timeout, and rounds start only while more than
        // 3000 remains: timeout 12000 gives rounds at 12000 and 7000, about 10 s; 3000 or less
        // gives none and returns mStatus -1.
        while (searchRunning && timeout > 3000 && !deviceSearched) {
            Logger.d(TAG, "--------StartSearchDevices");
            searchHandle = INetSDK.StartSearchDevices(searchCallback);
            if (searchHandle == 0) {
                Logger.e(TAG, "StartSearchDevices failed," +
                        "error:" + (INetSDK.GetLastError() & 0x7fffffff));
            }

            try {
                // An interrupt ends the search after this round, and stays set for the caller.
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                searchRunning = false;
                Thread.currentThread().interrupt();
            }

            // A failed stop ends the loop after this round.
            if (searchHandle != 0) {
                Logger.d(TAG, "--------StopSearchDevices");
                if (!INetSDK.StopSearchDevices(searchHandle)) {
                    searchRunning = false;
                    Logger.e(TAG, "StopSearchDevices failed," +
                            "error:" + (INetSDK.GetLastError() & 0x7fffffff));
                }
            }
            timeout -= 1000 * 5;

            // 首次搜索到设备超过15秒后设为true
           if(System.currentTimeMillis() - firstFoundTime > 15*1000 && 0 != firstFoundTime){
               // Same 15 s rule as searchCallback, checked at each round's end: a match 2 s into
               // round 1 first passes at the end of round 4, about 20 s in, if timeout allows.
               deviceSearched = true;
               Logger.d(TAG, "-------mIsCurDeviceSearched == true");
           }
        }
        firstFoundTime = 0;
        return deviceInitInfo;
    }

    /**
     *  搜索设备初始化信息 和searchDeviceInitInfo的区别是找到设备就会在指定的搜索时间内停止搜索
     * @param deviceSerial            设备序列号
     * @param timeout                   超时时间 （单位毫秒）
     * @return                          成功:设备初始化时信息 失败:null
     */
    public DeviceInitInfo searchDeviceInitInfo1(final String deviceSerial, int timeout) {
        Logger.d(TAG,"searchDeviceInitInfo1 deviceId: " + deviceSerial + ", timeout: " + timeout);
        deviceInitInfo.mStatus = -1;
        if (null == deviceSerial || deviceSerial.isEmpty()) {
            Logger.e(TAG, "searchDeviceInitInfo failed, input param  deviceId is empty");
            return null;
        }
        this.deviceSerial = deviceSerial;
        deviceSearched = false;
        searchRunning = true;
        // Same round arithmetic as searchDeviceInitInfo, but searchCallbackWithStop sets
        // deviceSearched on the first match, so the loop ends after the round in which the device
        // first appears.
        while (searchRunning && timeout > 3000 && !deviceSearched) {
            Logger.d(TAG, "--------StartSearchDevices");
            searchHandle = INetSDK.StartSearchDevices(searchCallbackWithStop);
            if (searchHandle == 0) {
                Logger.e(TAG, "StartSearchDevices failed," +
                        "error:" + (INetSDK.GetLastError() & 0x7fffffff));
            }

            try {
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                searchRunning = false;
                Thread.currentThread().interrupt();
            }

            if (searchHandle != 0) {
                Logger.d(TAG, "--------StopSearchDevices");
                if (!INetSDK.StopSearchDevices(searchHandle)) {
                    searchRunning = false;
                    Logger.e(TAG, "StopSearchDevices failed," +
                            "error:" + (INetSDK.GetLastError() & 0x7fffffff));
                }
            }
            timeout -= 1000 * 5;
            // Repeats the callback's test, so a first match during this round ends the loop here
            // too.
            if(0 != firstFoundTime){
                deviceSearched = true;
                Logger.d(TAG, "-------mIsCurDeviceSearched == true");
            }
        }
        firstFoundTime = 0;
        return deviceInitInfo;
    }

    /**
     * Same matching and copying as searchCallback, except a match sets deviceSearched at once
     * instead of after 15 s.
     */
    CB_fSearchDevicesCB searchCallbackWithStop = new CB_fSearchDevicesCB() {
        @Override
        public void invoke(DEVICE_NET_INFO_EX pDeviceNetInfoEx) {
            byte[] sn = new byte[pDeviceNetInfoEx.szSerialNo.length];
            System.arraycopy(pDeviceNetInfoEx.szSerialNo, 0, sn, 0, sn.length);
            String snStr = new String(sn).trim();

            byte[] ip = new byte[pDeviceNetInfoEx.szIP.length];
            System.arraycopy(pDeviceNetInfoEx.szIP, 0, ip, 0, pDeviceNetInfoEx.szIP.length);
            String ipStr = new String(ip).trim();

            Logger.d(TAG, "sn : " + snStr + ", IP : " + ipStr);

            if (deviceSerial.equals(snStr) && isValidIp(ipStr)) {

                if(0 == firstFoundTime){
                    firstFoundTime = System.currentTimeMillis();
                }

                // 获取设备的信息
                deviceInitInfo.mStatus = pDeviceNetInfoEx.byInitStatus & 0x3;
                byte[] bMac = new byte[pDeviceNetInfoEx.szMac.length];
                System.arraycopy(pDeviceNetInfoEx.szMac, 0, bMac, 0, pDeviceNetInfoEx.szMac.length);
                deviceInitInfo.mMac = new String(bMac).trim();

                byte[] bIp = new byte[pDeviceNetInfoEx.szIP.length];
                System.arraycopy(pDeviceNetInfoEx.szIP, 0, bIp, 0, pDeviceNetInfoEx.szIP.length);
                deviceInitInfo.mIp = new String(bIp).trim();

                deviceInitInfo.mPort = pDeviceNetInfoEx.nPort;

                //搜索到设备后及时停止
                if(0 != firstFoundTime){
                    // firstFoundTime was just set above, so this branch is taken on every match.
                    deviceSearched = true;
                    Logger.d(TAG, "-------mIsCurDeviceSearched == true");
                }
            }
        }
    };

    /**
     * 停止搜索设备
     */
    public void stopSearchDevice(){
        // Only the two loop searches read this, at the top of the next round, so a search in
        // progress still finishes its current 5 s round.
        searchRunning = false;
    }

    /**
     *  初始化设备操作 (组播)
     * @param mac                        设备mac地址
     * @param pwd                          需要初始化设置的密码
     * @return                              0 代表操作成功
     *                                      -1 参数错误
     *                                      非0和-1 代表操作失败
     */
    public int initDevice(String mac, String pwd) {
        Logger.d(TAG, "initializing Device by multicast...");

        // -1 for empty input; otherwise the return is 0 or the masked INetSDK error code.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(pwd)) {
            Logger.e(TAG, "init Device by multicast failed, input param is empty");
            return -1;
        }
        NET_IN_INIT_DEVICE_ACCOUNT in = new NET_IN_INIT_DEVICE_ACCOUNT();
        NET_OUT_INIT_DEVICE_ACCOUNT out = new NET_OUT_INIT_DEVICE_ACCOUNT();

        // The account name is fixed; mac, name and pwd bytes go to the start of the fixed arrays
        // in NET_IN_INIT_DEVICE_ACCOUNT, and a value longer than its array makes arraycopy throw
        // IndexOutOfBoundsException.
        String username = "admin";
        System.arraycopy(mac.getBytes(), 0, in.szMac, 0, mac.getBytes().length);
        System.arraycopy(username.getBytes(), 0, in.szUserName, 0, username.getBytes().length);
        System.arraycopy(pwd.getBytes(), 0, in.szPwd, 0, pwd.getBytes().length);

        // Passed to InitDevAccount as its timeout.
        int timeout = 15 * 1000;

        if (!INetSDK.InitDevAccount(in, out, timeout, null)) {
            Logger.e(TAG, "InitDevAccount error: " + (INetSDK.GetLastError() & 0x7fffffff));
            // GetLastError is read again for the return value, masked the same way as in the log.
            return INetSDK.GetLastError() & 0x7fffffff;
        }
        return 0;
    }

    /**
     *  初始化设备操作 (单播)
     * @param mac                           设备的mac地址
     * @param ip                                   设备的ip地址
     * @param pwd                            需要初始化设置的密码
     * @return                              0 代表操作成功
     *                                      -1 参数错误
     *                                      非0和-1 代表操作失败
     */
    public int initDeviceByIP(String mac, String ip,String pwd) {
        // Same checks, copying and return codes as initDevice; ip is also required and passed to
        // InitDevAccountByIP.
        Logger.d(TAG, "initializing Device by unicast...");
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(ip) || TextUtils.isEmpty(pwd)) {
            Logger.e(TAG, "init Device by unicast failed, input param is empty");
            return -1;
        }
        NET_IN_INIT_DEVICE_ACCOUNT in = new NET_IN_INIT_DEVICE_ACCOUNT();
        NET_OUT_INIT_DEVICE_ACCOUNT out = new NET_OUT_INIT_DEVICE_ACCOUNT();

        String username = "admin";

        System.arraycopy(mac.getBytes(), 0, in.szMac, 0, mac.getBytes().length);
        System.arraycopy(username.getBytes(), 0, in.szUserName, 0, username.getBytes().length);
        System.arraycopy(pwd.getBytes(), 0, in.szPwd, 0, pwd.getBytes().length);

        int timeout = 15 * 1000;

        if (!INetSDK.InitDevAccountByIP(in, out, timeout, null, ip)) {
            Logger.e(TAG, "InitDevAccountByIP error: " + (INetSDK.GetLastError() & 0x7fffffff));
            return INetSDK.GetLastError() & 0x7fffffff;
        }
        return 0;
    }

    /**
     * 检查  密码是否有效
     * @param mac                          设备mac地址
     * @param ip                                   设备的ip地址
     * @param port                               设备端口
     * @param pwd                            检查的密码
     * @return                              0 代表操作成功
     *                                      -1 参数错误
     *                                      -2 密码无效
     */
    public int checkPwdValidity(String mac, String ip, int port, String pwd) {

        // ip, pwd and mac must be non-null: isEmpty on null throws NullPointerException before -1
        // can be returned.
        if(ip.isEmpty() || pwd.isEmpty() || mac.isEmpty())
        {
            Logger.e(TAG, "checkParamValidity" + " failed, input param is empty");
            return  -1;
        }
        // Port 0 or below is rejected with -1; there is no upper bound check.
        if(0 >= port)
        {
            Logger.e(TAG,"port is invalid");
            return  -1;
        }
        // error is only boxed into the Integer passed to LoginEx2; this method never reads it
        // afterwards.
        int error = -1;
        // A return of 0 from LoginEx2 is treated as a rejected password and reported as -2. A
        // session that opened has done its work and is logged out.
        long loginHandle = INetSDK.LoginEx2(ip, port, "admin", pwd, 0, null, null, new Integer(error));
        if(0 == loginHandle)
        {
            Logger.e(TAG," checkPwdValidity LoginEx2 failed," + "error: " + (INetSDK.GetLastError() & 0x7fffffff));
            return -2;
        }
        INetSDK.Logout(loginHandle);
        return 0;
    }
}
