/*
 * Tests Socket_BTClient over Robolectric's shadow Bluetooth socket. Two handlers on the main
 * looper record each connect and receive message in got as tag, what and payload text. start waits
 * for the connect message before a test goes on. The tests cover a send and receive round trip, a
 * silent link closed after its offline time, and regular sends that keep the link open.
 */
package com.cynoria.uuzodll;

import static com.cynoria.uuzodll.LibTests.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Socket_BTClient over the RFCOMM socket of Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BTClientTest {
    final List<String> got = new ArrayList<>();
    Socket_BTClient c;

    @After
    public void tearDown() {
        c.Destroy();
    }

    private Handler handler(String tag) {
        return new Handler(Looper.getMainLooper()) {
            // A receive with what 0 and bytes "world" is recorded as "r0world"; a connect with
            // what 1 and no payload as "c1".
            @Override public void handleMessage(Message m) { got.add(tag + m.what + (m.obj == null ? "" : new String((byte[]) m.obj))); }
        };
    }

    private void start(long offline) throws InterruptedException {
        c = new Socket_BTClient(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC"),
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), offline);
        c.ConnectHandler = handler("c");
        c.ReceiveHandler = handler("r");
        c.Start();
        // The tests read _BluetoothSocket right after this, so the connect message must have
        // arrived first.
        waitFor(() -> got.contains("c1"));
    }

    @Test
    public void connectSendReceiveDestroy() throws Exception {
        start(30);
        // The shadow exposes the sink of what the client writes and a feeder for what it reads.
        ShadowBluetoothSocket s = shadowOf(c._BluetoothSocket);
        c.SendBytesList_Add("hello".getBytes());
        InputStream sent = s.getOutputStreamSink();
        waitFor(() -> { try { return sent.available() >= 5; } catch (Exception e) { return false; } });
        assertEquals("hello", new String(sent.readNBytes(5)));
        s.getInputStreamFeeder().write("world".getBytes());
        waitFor(() -> got.size() == 2);
        assertEquals(List.of("c1", "r0world"), got);
        c.Destroy();
        // Destroy drops the connection flag and the socket reference.
        assertFalse(c.IsConnect);
        assertNull(c._BluetoothSocket);
    }

    @Test
    public void silentLinkIsClosedAfterCheckOfflineTime() throws Exception {
        start(1);
        BluetoothSocket s = c._BluetoothSocket;
        long t = System.currentTimeMillis();
        waitFor(() -> got.contains("c0"));
        // At least half a second passes after the connect before the link with offline time 1 is
        // closed and c0 is posted.
        assertTrue(System.currentTimeMillis() - t >= 500);
        assertEquals(List.of("c1", "c0"), got.subList(0, 2));
        assertFalse(s.isConnected());
    }

    @Test
    public void sendsKeepTheLinkOpen() throws Exception {
        // Ten sends 400 ms apart span four seconds, twice the offline time of 2, but no gap
        // between sends reaches it, so nothing follows c1.
        start(2);
        for (int i = 0; i < 10; i++) {
            c.SendBytesList_Add("x".getBytes());
            Thread.sleep(400);
        }
        waitFor(() -> true);
        assertEquals(List.of("c1"), got);
    }
}
