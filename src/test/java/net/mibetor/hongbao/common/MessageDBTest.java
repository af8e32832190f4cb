/*
 * Checks MessageDB on the Robolectric application context. A saved ChatMsgEntity must read back
 * field for field through its server id, and a second row with the same nonzero server id is
 * refused. History returns at most twenty rows, newest first, chosen by sender or by receiver, and
 * unread counts follow setRead.
 */
package net.mibetor.hongbao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDBTest {
    private final MessageDB db = new MessageDB(RuntimeEnvironment.getApplication());

    /**
     * Only sender, receiver, server id and text vary; nick, time, image 3, the incoming flag, type
     * 2, money 150 and the link are fixed. Returns saveMsg's result, which the tests expect to be
     * a positive row id, or -1 when the row is refused.
     */
    private int save(int from, int to, int serId, String text) {
        ChatMsgEntity entity = new ChatMsgEntity(from, to, "老王", 1700000000L, text, 3, true);
        entity.nSerId = serId;
        entity.nType = 2;
        entity.nMoney = 150;
        entity.strLink = "http://link.example/a?b=1";
        return db.saveMsg(entity);
    }

    @Test
    public void savedMessageReadsBackByServerId() {
        int id = save(7, 1, 42, "恭喜发财");
        ChatMsgEntity got = db.getMsgBySerid(42);
        assertEquals(id, got.nId);
        assertEquals(7, got.fromId);
        assertEquals(1, got.toId);
        assertEquals("老王", got.getName());
        assertEquals("恭喜发财", got.getMessage());
        assertEquals(3, got.getImg());
        assertTrue(got.getMsgCome());
        assertEquals(2, got.nType);
        assertEquals(150, got.nMoney);
        assertEquals("http://link.example/a?b=1", got.strLink);
        assertEquals(1700000000L, got.nCreated);
        assertNull(db.getMsgBySerid(43));
    }

    @Test
    public void secondMessageWithTheSameServerIdIsRefusedButMessagesWithoutOneAreNot() {
        assertTrue(save(7, 1, 5, "a") > 0);
        // A repeated server id 5 gives -1 and keeps the first row. Server id 0 counts as none, so
        // two identical rows with 0 are both stored.
        assertEquals(-1, save(8, 1, 5, "b"));
        assertEquals("a", db.getMsgBySerid(5).getMessage());
        assertTrue(save(7, 1, 0, "c") > 0);
        assertTrue(save(7, 1, 0, "c") > 0);
    }

    @Test
    public void lastTwentyBySenderOrByReceiverNewestFirst() {
        // All 25 rows share one created time, so the expected order, m24 down to m5 (24 - 19),
        // must follow insertion order. The cap of 20 drops m0 to m4.
        for (int i = 0; i < 25; i++) {
            save(7, 1, 0, "m" + i);
        }
        save(8, 2, 0, "other");
        List<ChatMsgEntity> fromSeven = db.getMsg(7, true);
        assertEquals(20, fromSeven.size());
        assertEquals("m24", fromSeven.get(0).getMessage());
        assertEquals("m5", fromSeven.get(19).getMessage());
        List<ChatMsgEntity> toTwo = db.getMsg(2, false);
        assertEquals(1, toTwo.size());
        assertEquals("other", toTwo.get(0).getMessage());
    }

    @Test
    public void unreadCountsBySenderOrReceiverFollowTheReadFlagAndExt1IsSet() {
        // Row 11 is marked read. Sender 7 then has row 12 unread, giving 1; receiver 1 has rows 12
        // and 13, giving 2; sender 9 has none. ext1 is changed only on the row whose id is passed.
        int first = save(7, 1, 11, "a");
        save(7, 1, 12, "b");
        save(8, 1, 13, "c");
        db.setRead(first);
        assertEquals(1, db.countNew(7, true));
        assertEquals(2, db.countNew(1, false));
        assertEquals(0, db.countNew(9, true));
        db.setExt1(first, 6);
        assertEquals(6, db.getMsgBySerid(11).ext1);
        assertEquals(0, db.getMsgBySerid(12).ext1);
    }
}
