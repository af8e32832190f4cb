/*
 * Wraps the app's default SharedPreferences in static getters and setters and names the keys
 * stored there. Each getter returns a fixed default when the key is absent: 0, false, an empty
 * string, or null for objects. Each save commits synchronously before returning. saveObj stores a
 * Java-serialized object as text by mapping its bytes one-to-one to characters through ISO-8859-1
 * and then URL-encoding the result; getObj reverses both steps, so only values written by saveObj
 * decode back.
 */
package net.mibetor.hongbao.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class YPref {
    public static final String s_strIsFirst = "isFirst";
    public static final String s_strIsStart = "isStart";
    public static final String s_strDayHongbaoDate = "day_hongbao_date";

    public static final String s_strToken   = "token";
    public static final String s_strNick    = "name";
    public static final String s_strImg     = "img";
    public static final String s_strId      = "id";
    public static final String s_strIp      = "ip";
    public static final String s_strPort    = "port";
    public static final String s_strTel     = "tel";
    public static final String s_strPasswd  = "passwd";
    public static final String s_strMoney   = "money";
    public static final String s_strGmask   = "g_mask";
    public static final String s_strSwitch  = "switch";
    public static final String s_strTimeWait= "time_wait";
    public static final String s_strDayMoney= "day_money";

    public static int getInt(Context context, String strK)
    {
        int nRet = 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A key stored under another type makes SharedPreferences throw ClassCastException, which
        // is not caught here; the same holds for getBool and getString.
        nRet = preferences.getInt(strK, nRet);

        return nRet;
    }

    public static void saveInt(Context context, String strK, int nVal)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strK, nVal);
        // commit writes to disk on the calling thread, and its boolean success result is ignored
        // in all three save methods.
        editor.commit();
    }

    public static boolean getBool(Context context, String strK)
    {
        boolean bRet = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        bRet = preferences.getBoolean(strK, bRet);

        return bRet;
    }

    public static void saveBool(Context context, String strK, boolean bVal)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(strK, bVal);
        editor.commit();
    }

    public static String getString(Context context, String strK)
    {
        String strRet = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        strRet = preferences.getString(strK, strRet);

        return strRet;
    }

    public static void saveString(Context context, String strK, String strVal)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strK, strVal);
        editor.commit();
    }

    public static Object getObj(Context context, String strK) {
        Object obj = null;
        String serStr = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives null and skips decoding. Any decoding or deserialization failure
        // also yields null.
        serStr = preferences.getString(strK, serStr);
        if (serStr != null)
        {
            String redStr;
            try {
                redStr = java.net.URLDecoder.decode(serStr, "UTF-8");
                java.io.ByteArrayInputStream byteArrayInputStream = new java.io.ByteArrayInputStream(
                        redStr.getBytes("ISO-8859-1"));
                java.io.ObjectInputStream objectInputStream = new java.io.ObjectInputStream(
                        byteArrayInputStream);
                obj = objectInputStream.readObject();
                objectInputStream.close();
                byteArrayInputStream.close();
            } catch (Exception localException) {
                obj = null;
            }
        }

        return obj;
    }

    public static void saveObj(Context context, String strK, Object obj) {
        String serStr;
        try {
            // 写入到缓冲区
            java.io.ByteArrayOutputStream mByteArrayOutputStream = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream mObjectOutputStream = new java.io.ObjectOutputStream(
                    mByteArrayOutputStream);
            mObjectOutputStream.writeObject(obj);
            // ISO-8859-1 maps each byte value 0 to 255 to exactly one character, so the bytes
            // survive the round trip in getObj; URL encoding then turns them into plain ASCII
            // text.
            serStr = mByteArrayOutputStream.toString("ISO-8859-1");
            serStr = java.net.URLEncoder.encode(serStr, "UTF-8");
            mObjectOutputStream.close();
            mByteArrayOutputStream.close();
        } catch (Exception localException) {
            // On a serialization failure, for example when obj is not Serializable, nothing is
            // written and any earlier value under strK remains.
            return;
        }

        // 保存该序列化对象
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strK, serStr);
        editor.commit();
    }
}
