/*
 * Tests the session handshake in AdSessionManager against server answers read from a
 * handshake.properties file that each test writes into App.DATA before calling initSession. Each
 * test starts the app and writes settings, runs the handshake, then checks the returned status
 * string, the stored key or download URL, the Config TLS entry, or the request last captured by
 * Handshake. AdSessionManager and SessionStore are shared singletons, so restore() resets the file
 * to App.ADS_OFF and puts back the session key read when the test instance was built.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.Handshake;

public class HandshakeTest {
    /**
     * Both fields hold process-wide singletons, so a key or setting changed here is still there
     * for the next test unless restore() undoes it.
     */
    private final AdSessionManager handshake = AdSessionManager.getInstance();
    private final SessionStore store = SessionStore.getInstance();
    /**
     * JUnit builds a new instance for each test method, so this holds the key as it stood before
     * the current test.
     */
    private final String savedKey = store.sessionKey;

    private void settings(String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(App.DATA, "handshake.properties"))) {
            w.write(text + "promotional.ad_engine=NONE\n");
        }
    }

    @After
    public void restore() throws Exception {
        // Without this reset a later test would still get an answer such as http_status=500 from
        // this test's settings.
        settings(App.ADS_OFF);
        store.sessionKey = savedKey;
    }

    @Test
    public void aConnectedDeviceGetsItsKeyAndAResetDropsIt() throws Exception {
        App.start();
        store.sessionKey = "0|0-0|0";
        // Registers this device's udid with bob's account; the returned key is what initSession is
        // expected to store.
        String key = App.standIns.accounts().connectDevice(store.udid, "bob");
        assertEquals("OK", handshake.initSession());
        assertEquals(key, handshake.getSessionKey());
        assertEquals("OK", handshake.resetSession());
        assertEquals("0|0-0|0", handshake.getSessionKey());
        assertNull(App.standIns.accounts().keyForDevice(store.udid));
    }

    @Test
    public void updateStatusesAndServerErrors() throws Exception {
        App.start();
        settings("update.status=1\nupdate.title=New\nupdate.download_url=http://x.example/d\n");
        assertEquals("NON_MANDATORY_UPDATE", handshake.initSession());
        assertEquals("http://x.example/d", handshake.getDownloadUrl());
        settings("update.status=2\n");
        assertEquals("MANDATORY_UPDATE", handshake.initSession());
        settings("session.use_tls=true\n");
        handshake.initSession();
        assertEquals(Config.TLS_ON, Config.getInstance().get(Config.TLS_KEY));
        // Clears the TLS entry so later handshakes do not start with TLS already on.
        Config.getInstance().put(Config.TLS_KEY, null);
        settings("http_status=500\n");
        assertEquals("NETWORK_ERROR", handshake.initSession());
    }

    @Test
    public void aRecordedErrorGoesWithTheNextHandshakeOnce() throws Exception {
        App.start();
        DeviceInfo.getInstance().record("NETWORK_ERROR1");
        handshake.initSession();
        // The recorded error goes out under errors.error1 in the next handshake request; the
        // second request's empty map shows it is sent only once.
        assertEquals("NETWORK_ERROR1", ((Map) Handshake.lastRequest.get("errors")).get("error1"));
        handshake.initSession();
        assertEquals(0, ((Map) Handshake.lastRequest.get("errors")).size());
    }
}
