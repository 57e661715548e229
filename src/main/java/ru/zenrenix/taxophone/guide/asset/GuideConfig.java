package ru.zenrenix.taxophone.guide.asset;

import java.util.List;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class GuideConfig {
	public static boolean isGuideScreensEnabled() {
		return SettingsManager.getInstance().getBoolean("guide_screens_enabled");
	}

	public static String getDiscountBackgroundImageUrl() {
		String global = SettingsManager.getInstance().getString("discount_background_image");
		return AssetUrls.attachAsset(global, "discount_background_image");
	}

	public static String getDiscountImageUrl() {
		String global = SettingsManager.getInstance().getString("discount_image");
		return AssetUrls.attachAsset(global, "discount_image");
	}

	public static int getDiscountDaysCycle() {
		return SettingsManager.getInstance().getInt("discount_days_cycle");
	}

	public static String getGuideScreensBackgroundUrl() {
		String global = SettingsManager.getInstance().getString("guide_screens_background");
		return AssetUrls.attachAsset(global, "guide_screens_background");
	}

	/**
	 * Remote and asset urls are paired by position. If either list is empty or their lengths
	 * differ, the remote list is returned as is, minus empty and null entries.
	 */
	public static List<String> getGuideScreenUrls() {
		List<String> global = SettingsManager.getInstance().getSourceList("guide_screens");
		return AssetUrls.attachAssetNames(global);
	}

	public static boolean isDiscountEnabled() {
		return SettingsManager.getInstance().getBoolean("enable_discount");
	}
}
