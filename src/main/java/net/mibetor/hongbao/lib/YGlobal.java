/*
 * Holds process-wide static state for the app: fixed action and key strings, request URLs built by
 * concatenation from one domain, a resolved server address, and a snapshot of screen and device
 * details. initGlobalData must be called with an Activity before the g_ fields or messageDB are
 * read. It fills each device field through the probing helpers below and opens the message
 * database, which destruct later closes. Most probes query Android system services, use reflection
 * on hidden telephony or build members, or read /proc and /sys files, and they fall back to an
 * empty, placeholder, zero or null result when those fail.
 */
package net.mibetor.hongbao.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mibetor.hongbao.common.MessageDB;

public class YGlobal {
	public static final String ACTION = "com.way.message";
    public static final String SOCK_ACTION = "net.mibetor.hongbao.sock";
    public static final String BACKKEY_ACTION = "net.mibetor.hongbao.backKey";
    public static final String SAVE_USER = "saveUser";
    public static final String MSGKEY = "message";
	public final static int NOTIFY_ID = 2321;
	public static final int REGISTER_FAIL = 0;
	public static final int SERVER_PORT = 9875;
    public static final String IP_PORT = "ipPort";
	public static MessageDB messageDB;
	public static final String DBNAME = "qq.db";

    public static int g_nAdSetNum = 124;
    public static String s_strStatAppkey = "YOUR_STAT_APPKEY";
    public static String s_strStatChannel = "baidu";

    public static String s_strUrlPktBase = "http://update.example/index.php?r=app/pktand/list&yver=5";

    public static String s_strDomain = "api.example";
    /**
     * Each URL below is fixed once, during static initialization, from the value s_strDomain has
     * at that moment; assigning s_strDomain or s_strHost later does not rebuild them.
     */
    public static String s_strHost = s_strDomain + "/index.php?r=1_1";
    public static String s_strUrlLogin = s_strHost + "/account/login";
    public static String s_strUrlReg   = s_strHost + "/account/reg";

    public static String s_strUrlGetinfo = s_strHost + "/account/getinfo";
    public static String s_strUrlChginfo = s_strHost + "/account/chginfo";
    public static String s_strUrlChongzhi= s_strHost + "/account/chongzhi";
    public static String s_strUrlTixian  = s_strHost + "/account/tixian";
    public static String s_strUrlSettingGet = s_strHost + "/setting/get";
    public static String s_strUrlHongbaoGetday = s_strHost + "/hongbao/getday";
    public static String s_strUrlHongbaoGet = s_strHost + "/hongbao/get";
    public static String s_strUrlHongbaoPost = s_strHost + "/hongbao/post";

    /**
     * volatile because GetInetAddress writes it from a background thread while other threads may
     * read it; it keeps this literal until that lookup succeeds, and keeps it for good if the
     * lookup fails.
     */
    public static volatile String SERVER_IP = "203.0.113.10";

    /**
     * Filled by initGlobalData; until that runs they hold zero or null.
     */
    public static int g_widthPixels, g_heightPixels, g_densityDpi;
    public static float g_density;
    public static String g_imei, g_imsi;
    public static String g_mac;
    public static String g_cputype;
    public static String g_cpufreq;
    public static String g_hardware;
    public static double g_chicun;
    public static long   g_memsize;
    public static String g_androidid;
	
	/**
	 * context must be an Activity, since the window-manager cast throws ClassCastException
	 * otherwise, and getChicun repeats that cast. The hardware, CPU-frequency and IMSI probes read
	 * files, start a process or use reflection on the calling thread, so this call blocks until
	 * they all finish.
	 */
	public static  void initGlobalData(Context context)
	{
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
	    g_widthPixels  = localDisplayMetrics.widthPixels;
	    g_heightPixels = localDisplayMetrics.heightPixels;
	    g_density = localDisplayMetrics.density;
	    g_densityDpi = localDisplayMetrics.densityDpi;

	    g_imei = getImei(context);
        g_androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    g_chicun = getChicun(context);
	    g_hardware = getHardware(context);
	    g_cpufreq = getCpuFreq();
	    g_memsize = getMemSize(context);
	    g_imsi = getImsi(context);
	    g_cputype = getCpuType();
	    g_mac = getLocalMacAddressFromWifiInfo(context);
	    // Opened here and closed only in destruct, so any use of messageDB must fall between those
	    // two calls.
	    messageDB = new MessageDB(context);
	    // The lookup runs on its own thread, so SERVER_IP may still hold its default when this
	    // method returns.
	    YGlobal.GetInetAddress("chat.example");
	}
	
	/**
	 * Throws NullPointerException if initGlobalData has not run first, because messageDB is still
	 * null.
	 */
	public static void destruct()
	{
		messageDB.close();
	}
	
	/**
	 * Starts a new thread on each call. On success the textual form of the resolved address
	 * replaces SERVER_IP. On UnknownHostException the stack trace is printed and SERVER_IP is left
	 * as it was.
	 */
	public static void GetInetAddress(final String host)
	{
		new Thread(){
            @Override
			public void run(){
            	InetAddress address;
                try {
                    address = InetAddress.getByName(host);
                    SERVER_IP = address.getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }.start();
	}
	
	// Is there a valid network
    public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// Returns true at the first entry whose state is CONNECTED; a null array, or an array with
		// no connected entry, gives false.
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
	
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dipValue * scale + 0.5f);
    }
 
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as dip2px in the other direction: 1080 px at density 3.0 gives 360 + 0.5 =
        // 360.5, truncated to 360 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static String s_colorRed = "#a20000";
    public static int g_colorRed = Color.rgb(200, 0, 0);
    public static int g_colorBlue = Color.rgb(27, 131, 244);

    /**
     * Cached widths where 0 means not yet measured, so a measured width of 0 would be measured
     * again on every call.
     */
    public static int s_ndpScreenWidth = 0;
    public static int s_ndpScreenWidthPx = 0;
    /**
     * Measures the default display only on the first call, which needs an Activity context. Later
     * calls return the cached value even if the display width changes afterwards, for example on
     * rotation.
     */
    public static int getScreenWidthPx(Context context)
    {
        if (0 == s_ndpScreenWidthPx)
        {
            DisplayMetrics localDisplayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
            s_ndpScreenWidthPx = localDisplayMetrics.widthPixels;
        }

        return s_ndpScreenWidthPx;
    }

    public static int getScreenWidth(Context context)
    {
        if (0 == s_ndpScreenWidth)
        {
            // Derived from the cached pixel width and then cached itself: 1080 px at density 3.0
            // gives 360 dp.
            s_ndpScreenWidth = px2dip(context, getScreenWidthPx(context));
        }

        return s_ndpScreenWidth;
    }

    public static String GetTtid(Context context) {
        // The version name fills the %s of the fixed pattern; if getPktInfo returned null,
        // getVersionName throws before this format runs.
        String strTtid = String.format("400000_APP_ID@APP_NAME_Android_%s", getVersionName(context));
        return strTtid;
    }

    public static String getVersionName(Context context) {
        PackageInfo packInfo = getPktInfo(context);
        // Throws NullPointerException when getPktInfo returned null.
        return packInfo.versionName;
    }

    public static PackageInfo getPktInfo(Context context)
    {
        // Stays null when the lookup throws, because the exception is swallowed; callers must
        // handle a null result.
        PackageInfo packInfo = null;
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception localException)
        {
        }
        return packInfo;
    }

    /**
     * Builds a comma-separated ABI list: Build.CPU_ABI, then CPU_ABI2 read through reflection when
     * that field exists and is non-blank. For example, armeabi-v7a and armeabi give
     * "armeabi-v7a,armeabi". A missing field or a null value is swallowed and leaves only the
     * first part.
     */
    public static String getCpuType() {
        String CPU_ABI = android.os.Build.CPU_ABI;
        // A null or blank ABI becomes empty, so the append below never starts from null.
        if (null == CPU_ABI || 0 == CPU_ABI.trim().length()) {
            CPU_ABI = "";
        }

        try {
            Class<Build> buildclass = Build.class;
            Field CPU_ABI2 = buildclass.getField("CPU_ABI2");
            String CPU_ABI2_value = CPU_ABI2.get(null).toString();
            if (null != CPU_ABI2_value && 0 != CPU_ABI2_value.trim().length()) {
                CPU_ABI += "," + CPU_ABI2_value;
            }
        }
        catch (Exception localException) {
        }

        return CPU_ABI;
    }

    /**
     * Tries IMSI sources in order and keeps the first non-empty one: getSubscriberId, the SIM
     * operator code, a hidden getSubscriberIdGemini(int), a second TelephonyManager obtained under
     * a service name from the internal PhoneFactory, and a hidden getSimSerialNumber(int). Each
     * reflective step sets imsi to null on failure so the next step runs. When all fail, or an
     * unexpected exception escapes, "000000" is returned.
     */
    public static String getImsi(Context context)
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            if(imsi == null || "".equals(imsi)){
                imsi = tm.getSimOperator();
            }
            Method method_getIds; //SIM卡信息
            Class[] parameter = new Class[1];
            Object[] obParameter = new Object[1];
            parameter[0] = int.class;
            // Both hidden per-slot calls below reuse this one-element int argument array.
            obParameter[0] = new Integer(1);

            if (imsi == null || "".equals(imsi)) {
                try {
                    method_getIds = tm.getClass().getDeclaredMethod("getSubscriberIdGemini", parameter);
                    method_getIds.setAccessible(true);
                    imsi = (String) method_getIds.invoke(tm,obParameter);
                } catch (Exception e) {
                    imsi = null;
                }
            }

            if (imsi == null || "".equals(imsi)) {
                try{
                    Class<?> cx = Class.forName("com.android.internal.telephony.PhoneFactory");
                    Method getDefaultSub = cx.getMethod("getServiceName", String.class, int.class);
                    Object param[] = new Object[2];

                    param[0] = "phone";
                    param[1] = new Integer(1);
                    String StrSub = (String)getDefaultSub.invoke(cx,param);
                    // The name returned by the reflective call is used as a system-service key to
                    // fetch a second TelephonyManager.
                    TelephonyManager tm_gemini = (TelephonyManager)context.getSystemService(StrSub);
                    imsi = tm_gemini.getSubscriberId();

                } catch (Exception e) {
                    imsi = null;
                }
            }

            if (imsi == null || "".equals(imsi)) {
                try {
                    method_getIds = tm.getClass().getDeclaredMethod("getSimSerialNumber", parameter);
                    method_getIds.setAccessible(true);
                    imsi = (String) method_getIds.invoke(tm,obParameter);
                } catch (Exception e) {
                    imsi = null;
                }

            }
            if (imsi == null || "".equals(imsi)) {
                imsi = "000000";
            }
            return imsi;
        }catch(Exception e)
        {

        }

        return "000000";
    }

    /**
     * Returns whatever the current Wi-Fi connection info reports, with no fallback.
     */
    public static String getLocalMacAddressFromWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /** 
     * 获得设备硬件标识
     * @param context 上下文 
     * @return 设备硬件标识 
     */  
    public static String getImei(Context context) {
        // Returns the raw getDeviceId result, which can be null; initGlobalData stores it
        // unchanged.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * rom屏幕密度
     * @return 读取失败时为 -1
     */
    public static int getDensity(){
        Class<?> c;
        int density = -1;
        try {
            c = Class.forName("android.os.SystemProperties");
            Object obj = c.newInstance();
            Method get = c.getMethod("get",String.class,String.class);
            density = Integer.parseInt((String) (get.invoke(obj, "ro.sf.lcd_density","0")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return density;
    }

    /**
     * 计算尺寸
     * @param widthPixels  屏幕像素宽
     * @param heightPixels 屏幕像素高
     * @param xdpi 每英寸水平像素
     * @param ydpi 每英寸垂直像素
     * @return 屏幕宽高算出的尺寸
     */
    private static double computeDiagonal(int widthPixels,
                                          int heightPixels, float xdpi,float ydpi) {
        // Converts each side from pixels to inches and takes the hypotenuse: 1080x1920 at 480 dpi
        // gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59.
        float x = widthPixels / xdpi;
        float y = heightPixels / ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * 屏幕信息
     * @param context
     */
    public static double getChicun(Context context)
    {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int widthPixels = localDisplayMetrics.widthPixels;
        int heightPixels = localDisplayMetrics.heightPixels;
        float xdpi = localDisplayMetrics.xdpi;
        float ydpi = localDisplayMetrics.ydpi;

        int rom_density = getDensity(); //rom中的density
        // A failed property read (-1) is treated like a missing one (0), so only a positive ROM
        // value can override xdpi.
        if (rom_density == -1) {
            rom_density = 0;
        }
        if (rom_density > 0) {
            if (Math.abs(rom_density - xdpi) > 20) {
                xdpi = rom_density;
                ydpi = rom_density;
            }
        }

        // Only xdpi is compared here, so when xdpi is within 50 of densityDpi a differing ydpi is
        // kept.
        if (Math.abs(xdpi - localDisplayMetrics.densityDpi) > 50) {
            xdpi = localDisplayMetrics.densityDpi;
            ydpi = localDisplayMetrics.densityDpi;
        }

        return computeDiagonal(widthPixels, heightPixels, xdpi, ydpi);
    }
    
    /**
     * Cpu信息
     * @return /proc/cpuinfo 首行第三项起的内容，第二行的第三项
     */
    public static String[]getCpuInfo(){
    	String cpuInfoFile = "/proc/cpuinfo";
    	String[] cpuInfo = {"",""}; 
        String[] arrayOfString; 
        try { 
            FileReader fr = new FileReader(cpuInfoFile); 
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192); 
            arrayOfString = localBufferedReader.readLine().split("\\s+"); 
            for (int i = 2; i < arrayOfString.length; i++) { 
                 cpuInfo[0] = cpuInfo[0]+arrayOfString[i] + " "; 
            } 
            arrayOfString = localBufferedReader.readLine().split("\\s+"); 
            cpuInfo[1] += arrayOfString[2]; 
            localBufferedReader.close(); 
        } catch (IOException e) { 
        }
        return cpuInfo;
    }

    /**
     * 根据MTK支持的CPU型号判断设备是否属于双卡设备
     * @param cpu
     * @return
     */
    public static boolean isMtkPlatform(String cpu) {
        // Exact, case-sensitive match against this fixed list; getHardware passes a name it has
        // already lower-cased.
        String mtkPlatforms[] = { "mt6513", "mt6573", "mt6575", "mt6577", "mt6589" };
        for (String platform : mtkPlatforms) {
            if (platform.equals(cpu) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据 TelephonyManager 接口判断是否属于双卡设备
     *
     * @param context
     * @param cpu
     * @return
     */
    public static boolean hasGeminiSupport(Context context, String cpu) {
        boolean bHasGemini = true;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class tmClass = telephonyManager.getClass();
            Method listen_method = tmClass.getDeclaredMethod("listenGemini", new Class[] { PhoneStateListener.class, int.class, int.class });
            Method getDevId_method = tmClass.getDeclaredMethod("getDeviceIdGemini", new Class[] { int.class });
            if (listen_method == null || getDevId_method == null) {
                bHasGemini = false;
            }
        } catch (Exception e) {
            bHasGemini = isMtkPlatform(cpu);
        }
        return bHasGemini;
    }

    /**
     * 从 /proc/cpuinfo 获取Hardware
     *
     * @param context
     * @return
     */
    public static String getHardware(Context context) {
        try {
            String cpuInfoFile = "/proc/cpuinfo";

            FileReader cpuInfoReader = new FileReader(cpuInfoFile);
            BufferedReader bufferedReader = new BufferedReader(cpuInfoReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.toLowerCase(Locale.US);
                if (line.contains("hardware") == true) {
                    // A matching line without a value after the colon splits into fewer than two
                    // parts, so it is skipped and the scan continues.
                    String[] records = line.split(":");
                    if (records != null && records.length >= 2) {
                        line = records[1].toLowerCase(Locale.US).trim();
                        if (hasGeminiSupport(context, line) == true) {
                            if(cpuInfoReader != null){
                                cpuInfoReader.close();
                            }
                            bufferedReader.close();
                            return line;
                        }
                        if(cpuInfoReader != null){
                            cpuInfoReader.close();
                        }
                        bufferedReader.close();
                        return line;
                    }
                }
            }
            if(cpuInfoReader != null){
                cpuInfoReader.close();
            }
            bufferedReader.close();
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * 获取cpu主频
     * @return
     */
    public static String getCpuFreq() {
        Process process = null;
        String cmd="/system/bin/cat";
        String path="/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        String result = "";
        try {
            process = new ProcessBuilder(cmd, path).start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            // new String(re) decodes all 24 buffer bytes, not just those read. For output shorter
            // than the buffer, the unfilled zero bytes become NUL characters, which trim removes
            // because they are below the space character.
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result.trim();
    }

    /**
     * @Description 获取手机内存大小
     */
    public static long getMemSize(Context context) {
        long memSize = 0;
        try
        {
            //4.1系统之前获取内存大小方式
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                RandomAccessFile localRandomAccessFile = new RandomAccessFile("/proc/meminfo", "r");
                // 系统内存信息文件
                String firstLine = localRandomAccessFile.readLine();
                Matcher localMatcher = Pattern.compile("(\\d+)").matcher(firstLine);
                String memTotal = "";
                while (localMatcher.find()) {
                    memTotal = localMatcher.group(1);
                }

                localRandomAccessFile.close();
                memSize = Long.parseLong(memTotal) * 1024; // 系统内存总量
                return memSize;
            }

            //4.1及以上系统用这种方式
            ActivityManager localActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo localMemoryInfo = new ActivityManager.MemoryInfo();
            localActivityManager.getMemoryInfo(localMemoryInfo);
            Class<?> cls = ActivityManager.MemoryInfo.class;
            Field field = cls.getDeclaredField("totalMem");
            memSize = field.getLong(localMemoryInfo);
        }catch (Exception|Error e){}
        return memSize;

    }

    /**
     * Trims the text and sets it as the primary clip, a plain-text clip labeled "url" that
     * replaces the current one; null content throws NullPointerException.
     */
    public static void copy(String content, Context context)  {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("url", content.trim());
        cmb.setPrimaryClip(clip);
    }

    /**
     * Returns the first start index in [offset, endIndex - needFind.length] where needFind matches
     * src byte for byte, or -1 if there is none. endIndex is exclusive: with endIndex 10 and a
     * 3-byte pattern the last start tried is 7, covering src[7..9]. An empty needFind matches at
     * offset whenever offset <= endIndex. The caller must keep endIndex within src.length.
     */
    public static int indexOf(byte[] src, int offset, int endIndex, byte[] needFind)
    {
        for (int i = offset; i <= endIndex - needFind.length; i++)
        {
            boolean isValid = true;
            for (int j = 0; j < needFind.length; j++)
            {
                if (src[i + j] != needFind[j])
                {
                    isValid = false;
                    break;
                }
            }
            if (isValid)
                return i;
        }
        return -1;
    }
}
