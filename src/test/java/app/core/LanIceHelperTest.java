package app.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanIceHelperTest {
    private static final int COOKIE = 0x2112A442;

    private final LanIceHelper helper;
    private final DatagramSocket sender;

    public LanIceHelperTest() throws Exception {
        helper = LanIceHelper.open("127.0.0.1");
        sender = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        sender.setSoTimeout(3000);
    }

    @After
    public void close() {
        sender.close();
        helper.close();
    }

    private void send(int type, int cookie, byte[] transaction) throws Exception {
        byte[] request = ByteBuffer.allocate(20).putShort((short) type).putShort((short) 0).putInt(cookie).put(transaction).array();
        sender.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), helper.socket.getLocalPort()));
    }

    private ByteBuffer receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            sender.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    @Test
    public void bindingRequestGetsTheSendersXorMappedAddress() throws Exception {
        byte[] transaction = "txn-12-bytes".getBytes("US-ASCII");
        send(0x0001, COOKIE, transaction);

        ByteBuffer response = receive();
        assertEquals(32, response.remaining());
        assertEquals(0x0101, response.getShort() & 0xffff);
        assertEquals(12, response.getShort());
        assertEquals(COOKIE, response.getInt());
        byte[] echoed = new byte[12];
        response.get(echoed);
        assertArrayEquals(transaction, echoed);
        assertEquals(0x0020, response.getShort());
        assertEquals(8, response.getShort());
        assertEquals(0x01, response.getShort());
        assertEquals(sender.getLocalPort(), (response.getShort() ^ (COOKIE >>> 16)) & 0xffff);
        assertEquals(InetAddress.getByName("127.0.0.1"), InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(response.getInt() ^ COOKIE).array()));
        // The sender is remembered by its port (just after the answer), for a .local candidate on that port.
        for (int i = 0; i < 100 && !helper.candidates.containsKey(sender.getLocalPort()); i++) Thread.sleep(10);
        assertEquals("127.0.0.1", ((LanCandidate) helper.candidates.get(sender.getLocalPort())).address);
    }

    @Test
    public void onlyBindingRequestsAreAnsweredAtMost32ASecond() throws Exception {
        byte[] transaction = new byte[12];
        sender.setSoTimeout(1200);
        send(0x0001, 0x01020304, transaction);
        send(0x0111, COOKIE, transaction);
        assertNull(receive());
        assertTrue(helper.candidates.isEmpty());

        for (int i = 0; i < 40; i++) send(0x0001, COOKIE, transaction);
        int answers = 0;
        while (receive() != null) answers++;
        assertEquals(32, answers);
    }
}
