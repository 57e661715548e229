/*
 * Builds the JSON body for a location lookup based on nearby cells and Wi-Fi. buildLocatorRequest
 * puts a fixed version and the API key under "common", and always adds an "ip" object with a fixed
 * IPv4 address. It adds a "gsm_cells" array of nearby cells and a "wifi_networks" array of scanned
 * access points only when each is non-empty. Cell collection throws on a missing location
 * permission, an empty network operator, or a cell with no id or area code, which aborts the whole
 * request. Wi-Fi collection never throws and returns an empty array instead.
 */
package ru.zenrenix.taxophone.location.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class CellWifiLocatorRequest {

    /**
     * Read from app resources when the class is first loaded, so the application instance must
     * already exist at that point.
     */
    public static final String yandexLocatorKey = TaxophoneApplication.instance().getString(R.string.yandex_locator_key);

    public static JsonObject buildLocatorRequest(androidx.appcompat.app.AppCompatActivity activity) throws Exception {
        JsonObject root = new JsonObject();
        JsonObject content = new JsonObject();
        content.addProperty("version", "1.0");
        content.addProperty("api_key", yandexLocatorKey);
        root.add("common", content);
        // Exceptions from the cell scan propagate out of this method, so no partial request is
        // ever returned.
        JsonArray gsmArr = buildCellArray(activity);
        if (gsmArr.size() > 0)
            root.add("gsm_cells", gsmArr);
        JsonArray wifiArr = buildWifiArray();
        if (wifiArr.size() > 0)
            root.add("wifi_networks", wifiArr);
        JsonObject ipObj = new JsonObject();
        ipObj.addProperty("address_v4", "127.0.0.1");
        root.add("ip", ipObj);
        return root;
    }

    private static JsonArray buildCellArray(androidx.appcompat.app.AppCompatActivity activity) throws Exception {
        JsonArray json = new JsonArray();

        TelephonyManager telephonyManager = (TelephonyManager) TaxophoneApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the cell array stays empty and none of the checks run.
        if (telephonyManager != null) {
            // getAllCellInfo needs coarse location permission, so the permission is checked
            // against the given activity before any cell is read.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Permission not granted");
            }

            // The operator string is the mobile country code followed by the network code, and it
            // is split below into countrycode (the first three characters) and operatorid (the
            // rest); for example, "12345" gives "123" and "45".
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator == null || networkOperator.isEmpty()) {
                throw new Exception("NetworkOperator empty error");
            }

            // getAllCellInfo may return null, in which case no cells are added; otherwise one JSON
            // object is added for each recognised cell.
            List<CellInfo> allCells = telephonyManager.getAllCellInfo();
            if (allCells != null) {
                for (CellInfo cellInfo : allCells) {
                    JsonObject jsnObj = new JsonObject();
                    // A -1 left in cid or lac means the cell had no id or area code; this makes
                    // the whole request fail below. Cells of an unrecognised type are skipped.
                    int cid = -1, lac = -1, strength = 0;
                    if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm infoGsm = (CellInfoGsm) cellInfo;
                        CellSignalStrengthGsm cellSignalStrengthGsm = infoGsm.getCellSignalStrength();
                        CellIdentityGsm cellIdentityGsm = infoGsm.getCellIdentity();
                        cid = cellIdentityGsm.getCid();
                        lac = cellIdentityGsm.getLac();
                        // Signal strength is the dBm value reported by the platform for every cell
                        // type.
                        strength = cellSignalStrengthGsm.getDbm();
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte infoGsm = (CellInfoLte) cellInfo;
                        CellSignalStrengthLte cellSignalStrengthLte = infoGsm.getCellSignalStrength();
                        CellIdentityLte cellIdentityLte = infoGsm.getCellIdentity();
                        // For LTE, the cell identity and the tracking area code fill the same
                        // cellid and lac fields that GSM and WCDMA use.
                        cid = cellIdentityLte.getCi();
                        lac = cellIdentityLte.getTac();
                        strength = cellSignalStrengthLte.getDbm();
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        // The WCDMA identity is only read on API 18 and up; on older devices the
                        // cell is skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            CellInfoWcdma infoGsm = (CellInfoWcdma) cellInfo;
                            CellSignalStrengthWcdma cellSignalStrengthWcdma = infoGsm.getCellSignalStrength();
                            CellIdentityWcdma cellIdentityWcdma = infoGsm.getCellIdentity();
                            cid = cellIdentityWcdma.getCid();
                            lac = cellIdentityWcdma.getLac();
                            strength = cellSignalStrengthWcdma.getDbm();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    if (cid == -1) {
                        throw new Exception("Empty cell error");
                    }
                    if (lac == -1) {
                        throw new Exception("Empty location error");
                    }

                    jsnObj.addProperty("countrycode", networkOperator.substring(0, 3));
                    jsnObj.addProperty("operatorid", networkOperator.substring(3));
                    jsnObj.addProperty("cellid", cid);
                    jsnObj.addProperty("lac", lac);
                    jsnObj.addProperty("signal_strength", strength);
                    json.add(jsnObj);
                }
            }
        }
        return json;
    }

    private static JsonArray buildWifiArray() {
        JsonArray json = new JsonArray();
        WifiManager wifiManager = (WifiManager) TaxophoneApplication.instance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If there is no Wi-Fi manager or Wi-Fi is off, the array is empty, and
        // buildLocatorRequest then leaves out "wifi_networks".
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return json;
        }
        List<ScanResult> scan = wifiManager.getScanResults();
        if (scan == null || scan.isEmpty()) {
            return json;
        }
        for (ScanResult connInfo : scan) {
            if (connInfo == null) {
                continue;
            }
            JsonObject jsnObj = new JsonObject();
            // The BSSID is upper-cased and the level (in dBm) is sent as signal_strength; null
            // scan entries were skipped above.
            jsnObj.addProperty("mac", connInfo.BSSID.toUpperCase());
            jsnObj.addProperty("signal_strength", connInfo.level);
            json.add(jsnObj);
        }
        return json;
    }
}
