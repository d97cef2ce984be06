/*
 * Calls RunnableRest.getDeviceStatus directly through a subclass whose run does nothing, so the
 * returned Device and the mErrorCode field can be checked without the task queue. Each test loads
 * a two-device table first. One test checks that an encrypted NVR's fields, and the stream info
 * built from the path argument, come back as the table gives them. The other feeds a series of
 * failures and one success into the same helper and checks that mErrorCode always holds the code
 * of the latest call.
 */
package com.lorreno.opensdk.media;

import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorreno.opensdk.data.SdkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The platform client as RunnableRest's helpers use it: a request goes to the platform
 * stand-in and its answer, or its error code, comes back to the helper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformClientTest {

    /**
     * NVR7 is encrypted and has a full set of ports and abilities. IPC2 differs in every checked
     * field (user, platform, encrypt mode, port), so a mixed-up device would show.
     */
    private static final String TABLE = """
            {"tokens": ["client-token"],
             "devices": [{"id": "NVR7", "user": "admin", "password": "nvr-pass", "ability": "HSEncrypt,RTSV1",
                          "platform": 3, "encryptMode": 1, "port": 37777, "rtspPort": 554, "httpPort": 80,
                          "catalog": "NVR"},
                         {"id": "IPC2", "user": "guest", "password": "ipc-pass", "ability": "RTSV1",
                          "platform": 1, "encryptMode": 0, "port": 37778, "catalog": "IPC"}]}
            """;

    /** What a task of the SDK is: a RunnableRest whose helpers it calls. */
    static class Helper extends RunnableRest {
        @Override
        public void run(long taskId) {
        }
    }

    /**
     * There is one helper per test instance, and its mErrorCode carries over between calls within
     * a test, which the second test relies on.
     */
    private final Helper helper = new Helper();

    @Before
    public void platform() {
        useTable(TABLE);
    }

    @Test
    public void getDeviceStatusAnswersFromThePlatform() {
        // The path "/real/1/0" yields request type "real" and channel "1" in the stream info
        // checked at the end.
        Device device = helper.getDeviceStatus("client-token", "NVR7", "/real/1/0");

        assertEquals("0", helper.mErrorCode);
        assertTrue(device.isEncrypt());
        assertEquals(1, device.getEncryptMode());
        assertEquals(3, device.getPlatForm());
        assertEquals("admin", device.getDevLoginName());
        assertEquals("nvr-pass", device.getDevLoginPassword());
        assertEquals(554, device.getRtspPort());
        assertEquals("HSEncrypt,RTSV1", device.getAbility());
        assertEquals("NVR", device.getDeviceCatalog());
        assertEquals("real", device.getStreamInfo().requestType);
        assertEquals("1", device.getStreamInfo().channelId);
        assertEquals(SdkInfo.getInstance().getEndpoint(), device.getStreamInfo().streamEntryAddr);
    }

    @Test
    public void eachFailureLeavesItsCodeAndTheNextSuccessClearsIt() {
        // An unknown device gives DV1002, and a token missing from the table gives OP1012.
        helper.getDeviceStatus("client-token", "NOPE", "");
        assertEquals("DV1002", helper.mErrorCode);
        helper.getDeviceStatus("stranger-token", "NVR7", "");
        assertEquals("OP1012", helper.mErrorCode);

        Device plain = helper.getDeviceStatus("client-token", "IPC2", "");
        assertEquals("0", helper.mErrorCode);
        assertFalse(plain.isEncrypt());
        assertEquals("guest", plain.getDevLoginName());
        // An empty path leaves the stream info null, and the success resets the code to "0".
        assertNull(plain.getStreamInfo());

        String endpoint = SdkInfo.getInstance().getEndpoint();
        // The endpoint is shared process-wide through SdkInfo. It is restored in finally so later
        // tests reach the working server even when an assertion here fails.
        try {
            // An extra path segment makes the server answer 404, and that status becomes the error
            // code.
            SdkInfo.getInstance().setEndpoint(endpoint + "/elsewhere");
            helper.getDeviceStatus("client-token", "NVR7", "");
            assertEquals("404", helper.mErrorCode);
            // Nothing listens on loopback port 1, so the connection fails; that failure is
            // reported as -1000.
            SdkInfo.getInstance().setEndpoint("http://127.0.0.1:1");
            helper.getDeviceStatus("client-token", "NVR7", "");
            assertEquals("-1000", helper.mErrorCode);
        } finally {
            SdkInfo.getInstance().setEndpoint(endpoint);
        }
    }
}
