package ru.zenrenix.taxophone.guide.asset;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.guide.GuideManager;

/**
 * Class, that manages asset urls. The name of the matching local asset is appended to a url
 * as "?asset=" parameter and can be extracted back from it.
 */
public class AssetUrls {
	/**
	 * Returns local urls as output.
	 */
	static List<String> attachAssetNames(List<String> livenetScreenUrls) {
		List<String> assetGuideUrls = JsonAssets.getSourceList("guide_screens"); // Custom guides urls
		List<String> localGuideUrls = new ArrayList<>();

		GuideManager m = GuideManager.getInstance();

		// Urls get asset names only when both lists are non-empty and have equal length, so
		// entries pair by index; otherwise the setting list is returned after its empty and null
		// entries are removed.
		if (livenetScreenUrls == null ||
				livenetScreenUrls.size() <= 0 ||
				assetGuideUrls == null ||
				assetGuideUrls.size() <= 0 ||
				(livenetScreenUrls.size() != assetGuideUrls.size())) {
			// removeAll modifies the list passed in, so the caller's list loses its empty entries
			// too.
			if (livenetScreenUrls != null) livenetScreenUrls.removeAll(Arrays.asList("", null));
			return livenetScreenUrls;
		}

		int count = livenetScreenUrls.size();
		for (int i = 0; i < count; i++) {
			String screenUrl = livenetScreenUrls.get(i);
			String assetUrl = assetGuideUrls.get(i);
			String assetName = m.getFileName(assetUrl);
			// An empty screen url becomes "" here and is then dropped below, so the result can be
			// shorter than the input and indexes no longer match.
			String localUrl = appendAssetName(screenUrl, assetName);
			localGuideUrls.add(localUrl);
		}
		localGuideUrls.removeAll(Arrays.asList("", null));
		return localGuideUrls;
	}

	/**
	 * Attaches asset to livenet url.
	 */
	static String attachAsset(String url, String key) {
		String assetName = JsonAssets.getDataString(key);
		// Only the file name of the configured asset path is kept, e.g. "img/bg.png?v=2" gives
		// "bg.png".
		String assetFileName = GuideManager.getInstance().getFileName(assetName);
		String urlWithAsset = appendAssetName(url, assetFileName);
		return urlWithAsset;
	}

	/**
	 * Returns asset name from local url
	 */
	public static String extractAssetName(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		if (url.lastIndexOf("?asset=") == -1) {
			return "";
		}
		// Everything after the last "?asset=" is the name; 7 is the length of "?asset=".
		String assetName = url.substring(url.lastIndexOf("?asset=") + 7);
		return assetName;
	}

	private static String appendAssetName(String url, String assetName) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		if (TextUtils.isEmpty(assetName)) {
			return url;
		}
		// The asset is added with "?", so a url that already has a query gets a second "?";
		// extractAssetName still works because it looks for the last "?asset=".
		return url + "?asset=" + assetName;
	}
}
