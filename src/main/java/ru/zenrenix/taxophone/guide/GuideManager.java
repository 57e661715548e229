/*
 * Front for the guide and discount screens: it turns configured settings into urls through
 * GuideConfig and keeps per-profile display state through GuidePrefs. Urls returned here may end
 * with "?asset=<name>", naming a bundled file that getAssetName and hasAsset can resolve and
 * check. The single shared instance is created lazily on first use. Callers use shouldShowDiscount
 * to decide whether to show the discount screen, then record the showing with setDiscountShowTime
 * and setDiscountImageName so the next check compares against it.
 */
package ru.zenrenix.taxophone.guide;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.guide.asset.AssetUrls;
import ru.zenrenix.taxophone.guide.asset.GuideConfig;
import ru.zenrenix.taxophone.guide.asset.GuidePrefs;

/**
 * Guide global access manager.
 * Has few ways to actually get guide local file via asset urls/guide file names etc
 */
public class GuideManager {

	private static GuideManager instance;

	public static GuideManager getInstance() {
		if (instance == null) {
			synchronized (GuideManager.class) {
				if (instance == null) {
					instance = new GuideManager();
				}
			}
		}
		return instance;
	}

	private boolean isDiscountAvailable() {
		return GuideConfig.isDiscountEnabled();
	}

	public boolean shouldShowGuides() {
		return !GuidePrefs.wereGuidesShown();
	}

	public String getFileName(String guideFileUrl) {
		String res = guideFileUrl.substring(guideFileUrl.lastIndexOf("/") + 1, guideFileUrl.lastIndexOf("?") != -1 ? guideFileUrl.lastIndexOf("?") : guideFileUrl.length());
		return res;
	}

	public String getAssetUrl(String assetName) {
		if (TextUtils.isEmpty(assetName)) {
			return "";
		}
		return "file:///android_asset/" + assetName;
	}

	/**
	 * Joins the options request, the checked group name and the file name with dashes, giving for
	 * example "opt-grp-b.png". An empty url gives "".
	 */
	public String getCacheName(String guideFileUrl) {
		if (TextUtils.isEmpty(guideFileUrl)) {
			return "";
		}
		return TaxophoneApiParamsKeeper.getOptionsRequest() + "-" +
				VtmGroupManager.getInstance().getCheckedGroupName() + "-" +
				getFileName(guideFileUrl);
	}

	public String getDiscountBackgroundImage() {
		return GuideConfig.getDiscountBackgroundImageUrl();
	}

	public String getDiscountImage() {
		return GuideConfig.getDiscountImageUrl();
	}

	public String getDiscountImageName() {
		String imgUrl = GuideConfig.getDiscountImageUrl();
		return getFileName(imgUrl);
	}

	/**
	 * The index must be below the size of getGuideScreens(), or List.get throws. The list is
	 * rebuilt from settings on every call.
	 */
	public String getGuideScreen(int index) {
		List<String> screenUrls = GuideConfig.getGuideScreenUrls();
		String screen = screenUrls.get(index);
		return screen;
	}

	public String getGuideScreensBackground() {
		return GuideConfig.getGuideScreensBackgroundUrl();
	}

	public List<String> getGuideScreens() {
		return GuideConfig.getGuideScreenUrls();
	}

	public String getAssetName(String url) {
		return AssetUrls.extractAssetName(url);
	}

	/**
	 * Looks only at the top level of the APK assets. A listing failure counts as "not present".
	 */
	public boolean hasAsset(String name) {
		AssetManager assets = TaxophoneApplication.instance().getAssets();
		try {
			List<String> strList = Arrays.asList(assets.list(""));
			if (strList.contains(name)) {
				return true;
			}
		} catch (IOException ignored) {
		}
		return false;
	}

	/**
	 * Due when the enabled flag is on and either the cycle has elapsed with a non-empty image, or
	 * a non-empty image name differs from the one saved for the profile. For example, a show time
	 * T and a cycle of 3 give T + 3 days as the next due date. A stored time of 0, meaning never
	 * shown or no checked group, puts the due date near the epoch, so the elapsed check passes.
	 */
	public boolean shouldShowDiscount() {
		long userDiscountCycle = Math.max(GuideConfig.getDiscountDaysCycle(), 1); // At least 1 days cycle, because 0 means instant show again (every app start).
		long userDiscountTime = GuidePrefs.getDiscountShowTime();
		String savedDiscountImage = GuidePrefs.getDiscountImageName();
		String newDiscountImage = getDiscountImageName();
		boolean isDiscountImageChanged = !TextUtils.isEmpty(newDiscountImage) && (!savedDiscountImage.equals(newDiscountImage));

		Date userDiscountDate = new Date(userDiscountTime + TimeUnit.DAYS.toMillis(userDiscountCycle));
		Date now = new Date();

		boolean needToRemindUserHoursPassed = userDiscountDate.before(now);

		// Discount is enabled in settings AND x days has passed from last discount show AND discount image is available
		boolean res = (GuideConfig.isDiscountEnabled() && needToRemindUserHoursPassed && !TextUtils.isEmpty(newDiscountImage)) ||
				// OR discount is enabled in settings AND it's image was changed
				(GuideConfig.isDiscountEnabled() && isDiscountImageChanged);
		return res;
	}

	public boolean hasGuideScreens() {
		return GuideConfig.isGuideScreensEnabled() &&
				GuideConfig.getGuideScreenUrls().size() > 0;
	}

	public boolean hasDiscountImage() {
		return isDiscountAvailable() && !TextUtils.isEmpty(getInstance().getDiscountImage());
	}

	public void setDiscountImageName(String imageName) {
		GuidePrefs.setDiscountImageName(imageName);
	}

	public void setDiscountShowTime() {
		GuidePrefs.setDiscountShowTime(new Date().getTime());
	}

	public void setGuidesWereShown() {
		GuidePrefs.setGuidesWereShown();
	}
}
