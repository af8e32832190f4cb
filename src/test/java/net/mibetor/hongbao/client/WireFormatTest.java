/*
 * Checks the text wire format used between client and server. A TextMessage is turned into a
 * string, carried as the object of a TranObject, and parsed back through TranObject.objFromJson
 * and then TextMessage.objFromJson; every field must survive the trip. Unknown types and broken
 * input must parse to null. ClientInputThread, reading a real loopback socket, must cut a split
 * byte stream into whole TranObjects for its listener and drop REFRESH frames.
 */
package net.mibetor.hongbao.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.common.TranObjectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {
    /**
     * Sets every field to a distinct non-default value so that any lost field changes a compared
     * value. The text has a space, '&', '=' and non-ASCII characters, and the link has '?', '&'
     * and '=', so bad escaping shows up too.
     */
    private static TextMessage message(int type) {
        TextMessage tm = new TextMessage("恭喜 发财&=");
        tm.fromNick = "老王";
        tm.setFromUser(7);
        tm.setToUser(1);
        tm.fromImg = 9;
        tm.nType = type;
        tm.nMoney = 300;
        tm.strLink = "http://link.example/?a=1&b=2";
        tm.nSerId = 12;
        tm.created = 1700000000L;
        return tm;
    }

    /**
     * Gives the exact string form of a TranObject carrying the object; the socket test writes
     * these strings as its frames.
     */
    private static String wire(TranObjectType type, Object object) {
        TranObject<Object> t = new TranObject<>(type);
        t.setObject(object);
        return t.toString();
    }

    @Test
    public void hongbaoTravelsInsideATranObject() {
        // The inner message travels as a plain string field of the outer object, so it is parsed
        // in a second step after the type is read.
        TranObject back = TranObject.objFromJson(wire(TranObjectType.MESSAGE, message(2).toString()));
        assertEquals(TranObjectType.MESSAGE, back.getType());
        TextMessage got = TextMessage.objFromJson((String) back.getObject());
        assertEquals("恭喜 发财&=", got.getMessage());
        assertEquals("老王", got.fromNick);
        assertEquals(7, got.getFromUser());
        assertEquals(1, got.getToUser());
        assertEquals(9, got.fromImg);
        assertEquals(300, got.nMoney);
        assertEquals("http://link.example/?a=1&b=2", got.strLink);
        assertEquals(12, got.nSerId);
        assertEquals(1700000000L, got.created);
    }

    @Test
    public void unknownTypesAndBrokenJsonGiveNull() {
        // Types 11 and -1 are ones the test expects to be unknown. The third string is cut off
        // before its closing brace. The last holds only "msg", which is expected to be too little
        // for a TextMessage; all four must give null rather than throw.
        assertNull(TranObject.objFromJson("{\"type\":11,\"object\":\"x\"}"));
        assertNull(TranObject.objFromJson("{\"type\":-1,\"object\":\"x\"}"));
        assertNull(TranObject.objFromJson("{\"type\":5"));
        assertNull(TextMessage.objFromJson("{\"msg\":\"a\"}"));
    }

    @Test
    public void moneyLinkAndServerIdAreKeptOnlyForAHongbao() {
        // Type 1 instead of 2: the text must survive while money, link and server id come back as
        // 0, null and 0.
        TextMessage got = TextMessage.objFromJson(message(1).toString());
        assertEquals("恭喜 发财&=", got.getMessage());
        assertEquals(0, got.nMoney);
        assertNull(got.strLink);
        assertEquals(0, got.nSerId);
    }

    @Test
    public void inputThreadFramesObjectsSplitAcrossReadsAndSkipsRefresh() throws Exception {
        List<TranObject> got = new CopyOnWriteArrayList<>();
        // Backlog 1 on loopback, and port 0 picks a free port. The client connects before
        // accept(), which then returns the server side of that same connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            ClientInputThread in = new ClientInputThread(socket);
            in.setMessageListener(got::add);
            in.start();
            // The stream holds a MESSAGE frame, a stray CRLF, a REFRESH frame whose payload is
            // itself CRLF, and a LOGIN_RESP frame with no line end after it.
            String stream = wire(TranObjectType.MESSAGE, message(2).toString()) + "\r\n"
                    + wire(TranObjectType.REFRESH, "\r\n") + wire(TranObjectType.LOGIN_RESP, "ok");
            OutputStream out = peer.getOutputStream();
            // Cuts at character offsets 30 and 200 so that frames straddle reads. The 100 ms
            // pauses make each piece likely to arrive as a separate read.
            for (String piece : new String[] {stream.substring(0, 30), stream.substring(30, 200), stream.substring(200)}) {
                out.write(piece.getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(100);
            }
            // End of stream lets the reader thread finish; join waits at most 5 s, and the asserts
            // run either way.
            peer.shutdownOutput();
            in.join(5000);
        }
        // Two objects, not three: REFRESH is skipped. The list is copy-on-write because the
        // listener adds from the reader thread.
        assertEquals(2, got.size());
        assertEquals(TranObjectType.MESSAGE, got.get(0).getType());
        assertEquals(12, TextMessage.objFromJson((String) got.get(0).getObject()).nSerId);
        assertEquals(TranObjectType.LOGIN_RESP, got.get(1).getType());
    }
}
