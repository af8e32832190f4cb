/*
 * Stores chat messages in one SQLite table named msg, and every method opens the database, does
 * its work and closes it again through the shared db field. The constructor creates the table if
 * it is absent. saveMsg inserts a message unless a row with the same positive server id already
 * exists. The query methods rebuild ChatMsgEntity objects from rows through getEntityByCursor,
 * while setRead, setExt1 and countNew handle per-row flags.
 */
package net.mibetor.hongbao.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mibetor.hongbao.lib.YGlobal;

public class MessageDB {

	private Context mContext;
	
	/**
	 * Reassigned by every openDb call, so calls must not nest: an inner close would close the
	 * handle the caller is still using.
	 */
	private SQLiteDatabase db;

    public MessageDB (Context context){
        mContext= context;
        openDb();
        db.execSQL("CREATE table IF NOT EXISTS msg (id INTEGER PRIMARY KEY AUTOINCREMENT,serId INTEGER,fromId INTEGER, "
                + "toId INTEGER, name TEXT, img TEXT,created INTEGER,isCome TEXT,message TEXT, isRead INTEGER, type INTEGER, money INTEGER,ext1 INTEGER,link TEXT)");
        close();
    }

	public int saveMsg(ChatMsgEntity entity){
		int nIsCome = 0;
        int nId = 0;
		if(entity.getMsgCome() == true)
		{
			nIsCome = 1;
		}
		// countServer runs before openDb because it opens and closes the shared handle itself. A
		// duplicate server id returns -1 and inserts nothing, while a server id of 0 or less is
		// always inserted.
		if(entity.nSerId > 0 && countServer(entity.nSerId) > 0)
        {
            nId = -1;
        }
        else {
            openDb();
            // isRead starts at 0, and isCome is stored as 1 for incoming messages and 0 otherwise.
            db.execSQL("insert into msg (serId,fromId,toId,name,img,created,isCome,message,isRead,type,money,ext1,link) values(?,?,?,?,?,?,?,?,0,?,?,?,?)",
                    new Object[]{entity.nSerId,entity.fromId, entity.toId, entity.getName(), entity.getImg(), entity.nCreated, nIsCome,
                            entity.getMessage(), entity.nType, entity.nMoney, entity.ext1, entity.strLink});
            // Reads back the new row's id as the return value; it stays 0 if no row comes back.
            Cursor cur = db.rawQuery("select last_insert_rowid() from msg", null);
            if (cur.moveToFirst()) {
                nId = cur.getInt(0);
            }
            cur.close();
            close();
        }
        return nId;
	}

	public ChatMsgEntity getMsgBySerid(int serid){
        openDb();

		ChatMsgEntity entity;
		String strSql = String.format(Locale.US,"select * from msg where serId=%d", serid);

		try {
			Cursor c = db.rawQuery(strSql, null);
			// Only the first matching row is returned, or null when none matches.
			entity = c.moveToFirst() ? getEntityByCursor(c) : null;
			c.close();
		}
		catch (SQLException sqle) {
			close();
			throw sqle;
		}

		close();
		return entity;
	}
	
	public List<ChatMsgEntity> getMsg(int id, boolean bFrom){
		List<ChatMsgEntity> list =  new ArrayList<>(); 
		String strCondi;
		if(bFrom)
			strCondi = " fromId="+id;
		else
			strCondi = " toId="+id;
		openDb();

        // Returns the 20 newest rows by id, newest first, for messages from or to the given user
        // depending on bFrom.
        Cursor c = db.rawQuery("SELECT * from msg where " + strCondi + " ORDER BY id DESC LIMIT 20", null);
		while (c.moveToNext()) { 
			ChatMsgEntity entity = getEntityByCursor(c);
			list.add(entity);
		} 
		c.close();

		close();
		return list;
	}
	
	public void setRead(int id){
		openDb();
		db.execSQL("UPDATE msg set isRead=1 WHERE id="+id);
		close();
	}

	public void setExt1(int id, int nVal) {
		openDb();
		db.execSQL("UPDATE msg set ext1=" + nVal + " WHERE id="+id);
		close();
	}

	public int countNew(int user_id, boolean bFrom) {
		String strCondi;
		if(bFrom)
			strCondi = " fromId="+user_id;
		else
			strCondi = " toId="+user_id;

		openDb();

		int nRet;
		// Counts unread rows, those whose isRead is still 0, for the sender or receiver chosen by
		// bFrom.
		String strSql = String.format(Locale.US,"select count(*) as cCount from msg where isRead=0 AND %s", strCondi);

		try {
			Cursor cursor = db.rawQuery(strSql, null);
			cursor.moveToFirst();
			nRet = cursor.getInt(0);
			cursor.close();
		}
		catch (SQLException sqle) {
			close();
			throw sqle;
		}

		close();
		return nRet;
	}

	public int countServer(int ser_id) {
        int nRet;
        String strSql = String.format(Locale.US,"select count(*) as cCount from msg where serId=%d", ser_id);
        try {
            openDb();
            Cursor cursor = db.rawQuery(strSql, null);
            cursor.moveToFirst();
            nRet = cursor.getInt(0);
            cursor.close();
            close();
        }
        catch (SQLException sqle) {
            close();
            throw sqle;
        }
        return nRet;
    }

	private ChatMsgEntity getEntityByCursor(Cursor c) {
		boolean isComMsg = false;
		// saveMsg wrote isCome as 1 or 0; only 1 maps back to an incoming message.
		int isCome = c.getInt(c.getColumnIndex("isCome"));
		if(isCome == 1)
		{
			isComMsg = true;
		}
		ChatMsgEntity entity = new ChatMsgEntity(c.getInt(c.getColumnIndex("fromId")), c.getInt(c.getColumnIndex("toId")),
				c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("created")), c.getString(c.getColumnIndex("message")),
				c.getInt(c.getColumnIndex("img")), isComMsg);
		entity.nId = c.getInt(c.getColumnIndex("id"));
		entity.nType = c.getInt(c.getColumnIndex("type"));
		entity.nMoney = c.getInt(c.getColumnIndex("money"));
		entity.strLink = c.getString(c.getColumnIndex("link"));
		entity.ext1 = c.getInt(c.getColumnIndex("ext1"));
		entity.nSerId = c.getInt(c.getColumnIndex("serId"));
		return entity;
	}
	
	public void openDb() {
		db = mContext.openOrCreateDatabase(YGlobal.DBNAME, Context.MODE_PRIVATE, null);
	}
	
	public void close() {
		if (db != null)
			db.close();
	}

}
