package net.mibetor.hongbao.lib.ystat;

import android.content.Context;
import android.util.Log;

import net.mibetor.hongbao.lib.YGlobal;

/**
 * A plain stand-in for the ad and statistics SDK, which no package registry serves: registering
 * only logs the app key and channel that the real SDK would send.
 */
public class YStat {
	private Context mContext;

	public YStat(Context context) {
		mContext = context;
	}

	public void registerStat() {
		Log.i("YStat", "registerStat " + mContext.getPackageName() + " " + YGlobal.s_strStatAppkey + " " + YGlobal.s_strStatChannel);
	}
}
