/*
 * Reads a JSON config bundled as an asset and named after the options request and the checked
 * group, and returns values from its "data" object. Each public call locates, reads and parses the
 * file again. A missing file, bad JSON, missing key or wrong value type gives an empty list or ""
 * instead of an exception.
 */
package ru.zenrenix.taxophone.guide.asset;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.logging2.Logger;

/**
 * Reads asset sources from a local .json asset.
 *
 * Json format:
 * "data" object, whose keys map either to a string or to an array of entries with a "src" field
 */
public class JsonAssets {
    /*
    * This will get asset json file for each different application build.
    */
	private static String getConfigFileName() {
		// Gives, for example, "opt-grp.json", so each options/group combination can ship its own
		// asset config.
		return
				TaxophoneApiParamsKeeper.getOptionsRequest() +
						"-" +
						VtmGroupManager.getInstance().getCheckedGroupName() + ".json";
	}

	/**
	 * Each array element must be an object with a "src" string. Because the catch sits outside the
	 * loop, a bad element stops the loop and the sources collected before it are still returned. A
	 * missing key makes get return null, and the resulting NPE is caught.
	 */
	public static ArrayList<String> getSourceList(String key) {
		JsonObject obj = readConfig();
		ArrayList<String> result = new ArrayList<>();
		try {
			if (obj != null && !TextUtils.isEmpty(key)) {
				JsonObject dataObj = obj.getAsJsonObject("data");
				JsonArray jsonElements = dataObj.get(key).getAsJsonArray();
				for (JsonElement element : jsonElements) {
					JsonObject jsonObject = element.getAsJsonObject();
					String src = jsonObject.get("src").getAsString();
					result.add(src);
				}
			}
		} catch (NullPointerException | JsonParseException | IllegalStateException ignore) {
		}
		return result;
	}

	/**
	 * A missing "data" or key leads to a caught NPE, and a non-primitive value leads to a caught
	 * type exception. Both cases return "".
	 */
	public static String getDataString(String key) {
		JsonObject obj = readConfig();
		try {
			if (obj != null && !TextUtils.isEmpty(key)) {
				JsonObject dataObj = obj.getAsJsonObject("data");
				return dataObj.get(key).getAsString();
			}
		} catch (NullPointerException | JsonParseException | IllegalStateException ignore) {
		}
		return "";
	}

	/**
	 * The hasAsset check makes an absent file return null silently. Read failures and JSON whose
	 * top level is not an object are logged and also give null.
	 */
	private static JsonObject readJsonAsset(String fileName) {
		JsonObject res = null;
		if (TextUtils.isEmpty(fileName)) {
			return res;
		}
		if (!GuideManager.getInstance().hasAsset(fileName)) {
			return res;
		}
		try {
			InputStream is = TaxophoneApplication.instance().getAssets().open(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			// getAsJsonObject throws IllegalStateException for a top-level array or primitive,
			// which is caught below.
			res = new JsonParser().parse(json).getAsJsonObject();
		} catch (IOException | IllegalStateException | JsonParseException e) {
			Logger.getInstance().logException(e);
			return null;
		}
		return res;
	}

	private static JsonObject readConfig() {
		String file = JsonAssets.getConfigFileName();
		return readJsonAsset(file);
	}
}
