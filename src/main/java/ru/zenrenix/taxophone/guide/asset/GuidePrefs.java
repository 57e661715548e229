/*
 * Persists guide state in AppPreferences. The "guides shown" flag is a single global value, while
 * the discount image name and show time are stored per checked group, by suffixing the key with
 * the group name. Every discount accessor first refreshes the group name: with no group, getters
 * return "" or 0 and setters store nothing.
 */
package ru.zenrenix.taxophone.guide.asset;

import android.text.TextUtils;

import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;

/*
 * Class to manage application-side persistent guides state.
 */
public class GuidePrefs {
	/**
	 * Written by cacheProfileId and read by the key builders. Build a key only right after
	 * cacheProfileId succeeds, for example group "A" gives "DiscountScreenShowTimeA".
	 */
	private static String cachedProfileId;

	public static boolean wereGuidesShown() {
		return AppPreferences.getBoolean2("GuidesWereShown");
	}

	private static boolean cacheProfileId() {
		cachedProfileId = VtmGroupManager.getInstance().getCheckedGroupName();
		return !TextUtils.isEmpty(cachedProfileId);
	}

	private static String getDiscountFileKey() {
		return "DiscountScreenFileName" + cachedProfileId;
	}

	public static String getDiscountImageName() {
		if (!cacheProfileId()) return "";
		return AppPreferences.getString2(getDiscountFileKey());
	}

	public static long getDiscountShowTime() {
		if (!cacheProfileId()) return 0;
		return AppPreferences.getLongOrDefault(getDiscountShowTimeKey(), 0L);
	}

	private static String getDiscountShowTimeKey() {
		return "DiscountScreenShowTime" + cachedProfileId;
	}

	public static void setDiscountImageName(String imageName) {
		if (!cacheProfileId()) return;
		AppPreferences.putString(getDiscountFileKey(), imageName);
	}

	public static void setDiscountShowTime(long datetimeValue) {
		if (!cacheProfileId()) return;
		AppPreferences.putLong(getDiscountShowTimeKey(), datetimeValue);
	}

	public static void setGuidesWereShown() {
		AppPreferences.putBoolean("GuidesWereShown", true);
	}
}
