/*
 * Drives Socket_TCPClient and Socket_UDPClient against real sockets on the loopback address under
 * Robolectric. The clients report connection changes and received data through two main-looper
 * Handlers that append to lists, and waitFor idles the main looper so those messages are delivered
 * before each list is checked. The TCP test covers sends queued before Start, sending and
 * receiving, reconnecting after the server closes, moving to a second server with ReInit, and
 * Destroy. The UDP test sends one datagram each way.
 */
package com.cynoria.uuzodll;

import static com.cynoria.uuzodll.LibTests.waitFor;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Socket_TCPClient and Socket_UDPClient against loopback peers. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    /**
     * Each connection message's what code, in arrival order; the tests read 1 as connected and 0
     * as disconnected.
     */
    final List<Integer> conn = new ArrayList<>();
    final List<String> recv = new ArrayList<>();
    final Handler connH = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message m) { conn.add(m.what); }
    };
    final Handler recvH = new Handler(Looper.getMainLooper()) {
        // Stored as "what:text", so a received "back" with what 0 becomes "0:back"; obj is cast to
        // byte[], so any other payload throws on the main looper.
        @Override public void handleMessage(Message m) { recv.add(m.what + ":" + new String((byte[]) m.obj)); }
    };

    private static String read(Socket s, int n) throws Exception {
        // readNBytes blocks until n bytes or end of stream, and this timeout turns a silent client
        // into a SocketTimeoutException rather than a hung test.
        s.setSoTimeout(10000);
        return new String(s.getInputStream().readNBytes(n));
    }

    @Test
    public void tcpConnectSendReceiveReconnectReInitDestroy() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             ServerSocket ss2 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept throws SocketTimeoutException after these limits, so a client that never
            // connects fails the test.
            ss.setSoTimeout(20000);
            ss2.setSoTimeout(30000);
            // The host is padded with spaces, and the test still expects a connection to ss.
            Socket_TCPClient c = new Socket_TCPClient(" 127.0.0.1 ", ss.getLocalPort(), 130, connH, recvH);
            c.Send("1".getBytes());
            c.Send("2".getBytes()); // queued before the connection: sent oldest first
            c.Start();
            Socket s = ss.accept();
            waitFor(20000, () -> conn.contains(1));
            c.Send("hello".getBytes());
            // "1" + "2" + "hello" is exactly 7 bytes, so this checks both the order and that
            // nothing else was sent.
            assertEquals("12hello", read(s, 7));
            s.getOutputStream().write("back".getBytes());
            waitFor(20000, () -> recv.contains("0:back"));
            // the server closes: the next sends fail, the client reports 0 and connects again
            s.close();
            // Cleared so the indexOf checks below only see events after the server's close.
            conn.clear();
            c.Send("x".getBytes()); // may still pass; the peer answers it with a reset
            // Gives the reset time to arrive, so the send of "y" fails.
            Thread.sleep(300);
            c.Send("y".getBytes());
            waitFor(20000, () -> conn.contains(0));
            Socket s2 = ss.accept();
            // A 1 after the first 0 means the client connected again.
            waitFor(20000, () -> conn.lastIndexOf(1) > conn.indexOf(0));
            // ReInit drops the connection and connects to the new address
            conn.clear();
            c.ReInit("127.0.0.1", ss2.getLocalPort());
            Socket s3 = ss2.accept();
            // The first event after ReInit must be the drop (0), followed by a connect (1).
            waitFor(20000, () -> conn.indexOf(0) == 0 && conn.contains(1));
            s2.setSoTimeout(5000);
            // readAllBytes returns only at end of stream, so finishing within the 5 s timeout
            // shows the client closed s2.
            s2.getInputStream().readAllBytes(); // ends: the old connection was closed
            c.Destroy();
            s3.setSoTimeout(5000);
            assertEquals(-1, s3.getInputStream().read());
        }
    }

    @Test
    public void udpSendAndReceive() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            Socket_UDPClient c = new Socket_UDPClient("127.0.0.1", peer.getLocalPort(), 0, recvH);
            c.Start();
            c.Send("ping".getBytes());
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            peer.receive(p);
            assertEquals("ping", new String(p.getData(), 0, p.getLength()));
            // Replies to the datagram's source address, the client's own socket, so the text
            // should reach recvH as "0:pong".
            peer.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
            waitFor(20000, () -> recv.contains("0:pong"));
            c.Destroy();
        }
    }
}
