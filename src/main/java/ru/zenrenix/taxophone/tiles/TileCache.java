/*
 * Supplies Google Maps tiles for one layer, custom, gis or osm, from a per-layer directory in the
 * app cache, downloading over HTTP on a miss. getTile asks buildTileUrl for a URL, which applies
 * the configured zoom limits and picks a server whose tile is freshly cached or which answers a
 * probe; readCachedTile then looks for the file named by fileNameFor, and fetchTile downloads and
 * saves through writeCachedTile when nothing usable is on disk. Cached files expire seven days
 * after their last modification, and reads refresh that time. Static state loads at class
 * initialisation from TaxophoneApplication and MapConfig, and clearExpiredTilesAsync sweeps all
 * three layer directories.
 */
package ru.zenrenix.taxophone.tiles;

import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;

public class TileCache implements TileProvider
{
    /**
     * Four templates taking column, row and zoom in that order, filled by the static block below.
     */
    private static final String[] gisUrls;

    /**
     * These templates take zoom, column and row in that order, unlike gisUrls.
     */
    private static final String[] osmUrls = {
            "https://a.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
            "https://b.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
            "https://c.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
    };

    /**
     * Only element 0 is used; it is read at class load and again by refreshTemplates, so a
     * template changed in MapConfig is ignored until that call.
     */
    private static String[] customTemplates = new String[] {MapConfig.getInstance().getCustomTilesTemplate()};

    /**
     * Needs the application instance to exist when the class is first loaded; each layer directory
     * is a direct child of this folder.
     */
    private final static File cacheRoot = TaxophoneApplication.instance().getCacheDir();

    static
    {
        // The version ends up in every gis URL and so in every gis cache file name; after a
        // version change, older files are no longer matched and simply expire.
        String mapsVersion = TaxophoneApplication.instance().getString(R.string.double_gis_maps_version);
        gisUrls = new String[] {
                "https://tile1.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + mapsVersion + ".png",
                "https://tile2.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + mapsVersion + ".png",
                "https://tile3.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + mapsVersion + ".png",
                "https://tile4.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" + mapsVersion + ".png"
        };
    }

    private final File layerDir;
    private final String layerName;
    private final int tileWidth;
    private final int tileHeight;

    /**
     * layerName selects both the subdirectory and the URL scheme in buildTileUrl; any name other
     * than custom, gis or osm yields no URL, so getTile returns null for every tile. Width and
     * height are only passed on to each returned Tile.
     */
    public TileCache(String layerName, int width, int height)
    {
        this.layerName = layerName;
        layerDir = new File(cacheRoot, layerName);
        this.tileWidth = width;
        this.tileHeight = height;
        prepareCache();
    }

    /**
     * Проверяет, существует ли директория кэша, и создаёт её при отсутствии
     * @return Признак успешности выполнения
     */
    private boolean prepareCache()
    {
        return ensureCacheDir();
    }

    private boolean isZoomAllowed(int z)
    {
        int mapsMinZoom = MapConfig.getInstance().getMinZoom();
        int mapsMaxZoom = MapConfig.getInstance().getMaxZoom();

        // Limits apply only when enabled; with a minimum of 10 and a maximum of 18, zoom 19 is
        // rejected and no tile is returned.
        return !MapConfig.getInstance().isZoomLimitsEnabled() || (z >= mapsMinZoom && z <= mapsMaxZoom);
    }

    /**
     * Scans only files directly inside the three layer folders; listFiles yields null for a folder
     * it cannot list, which deleteExpiredFiles skips.
     */
    private static void clearExpiredTiles()
    {
        File customCache = new File(cacheRoot, "custom");
        if (customCache.exists())
            deleteExpiredFiles(customCache.listFiles());

        File gisCache = new File(cacheRoot, "gis");
        if (gisCache.exists())
            deleteExpiredFiles(gisCache.listFiles());

        File osmCache = new File(cacheRoot, "osm");
        if (osmCache.exists())
            deleteExpiredFiles(osmCache.listFiles());
    }

    /**
     * Удаляет файлы старше недели из переданного массива файлов
     * @param cache Массив файлов кэша
     */
    private static void deleteExpiredFiles(File[] cache)
    {
        if (cache != null && cache.length > 0)
        {
            for (File cacheFile : cache)
            {
                if (cacheFile != null && isExpired(cacheFile.lastModified()))
                    cacheFile.delete();
            }
        }
    }

    /**
     * mkdir creates only the last level and relies on the cache root existing; an existing
     * directory counts as success, and a refused mkdir returns false without logging.
     */
    private boolean ensureCacheDir()
    {
        if (!layerDir.exists())
        {
            try
            {
                return layerDir.mkdir();
            }
            catch (SecurityException ex)
            {
                Logger.getInstance().logException(ex);
            }

            return false;
        }

        return true;
    }

    public static io.reactivex.Completable clearExpiredTilesAsync()
    {
        // Nothing is deleted until the Completable is subscribed, and the sweep runs on whatever
        // scheduler the subscriber chooses.
        return io.reactivex.Completable.fromAction(TileCache::clearExpiredTiles);
    }

    /**
     * Reads the whole response into memory in 1 KB chunks, saves a non-empty body to the cache and
     * wraps it in a Tile. An error status makes getInputStream throw an IOException, so errors and
     * 30-second timeouts are logged, and they and empty bodies all return null.
     */
    private Tile fetchTile(String tileUrl)
    {
        if (TextUtils.isEmpty(tileUrl))
            return null;

        URL url;
        HttpURLConnection con = null;
        InputStream stream = null;
        ByteArrayOutputStream bytes = null;

        try
        {
            url = new URL(tileUrl);
            Logger.getInstance().debug(TileCache.class, url.toString());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.190 Safari/537.36");
            con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            con.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
            con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
            con.setRequestProperty("Cache-Control", "max-age=0");
            con.setConnectTimeout(30_000);
            con.setReadTimeout(30_000);
            con.connect();

            stream = con.getInputStream();

            bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len;

            while ((len = stream.read(buff, 0, buff.length)) != -1)
                bytes.write(buff, 0, len);

            bytes.flush();

            byte[] bts = bytes.toByteArray();

            if (bts.length > 0)
            {
                writeCachedTile(bts, tileUrl);
                return new Tile(tileWidth, tileHeight, bts);
            }
        }
        catch (MalformedURLException ex)
        {
            Logger.getInstance().logException(ex);
        }
        catch (IOException ex)
        {
            Logger.getInstance().logException(ex);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    Logger.getInstance().logException(ex);
                }
            }
            if (con != null)
                con.disconnect();
            if (bytes != null)
            {
                try
                {
                    bytes.close();
                }
                catch (IOException ex)
                {
                    Logger.getInstance().logException(ex);
                }
            }
        }

        return null;
    }

    private int randomIndex(int max)
    {
        // Returns 0 to max inclusive; callers pass length minus one, so with four gis servers the
        // index is 0 to 3.
        return new Random().nextInt(max + 1);
    }

    /**
     * Returns null when the zoom is outside the limits, the layer name is unknown or no server
     * qualifies.
     */
    private String buildTileUrl(int column, int row, int zoom)
    {
        if (!isZoomAllowed(zoom))
            return null;

        String url = null;

        switch (layerName)
        {

            case "custom":
                // For zoom 12, column 2650 and row 1280, a template ending in {z}/{x}/{y}.png
                // becomes one ending in 12/2650/1280.png after normalizeTemplate.
                url = String.format(Locale.US, normalizeTemplate(customTemplates[0]), zoom, column, row);
                break;
            case "gis":
                // The random first choice spreads requests over the servers; since the cache file
                // name depends only on coordinates and version, a fresh cached file accepts the
                // server without any network probe.
                url = String.format(Locale.US, gisUrls[randomIndex(gisUrls.length - 1)], column, row, zoom);

                if (hasFreshCache(fileNameFor(url)) || isTileReachable(url))
                    break;

                // Tries every server in order, the randomly chosen one included, and clears url
                // after each failure so that null remains if none qualifies.
                for (String u : gisUrls)
                {
                    url = String.format(Locale.US, u, column, row, zoom);

                    if (hasFreshCache(fileNameFor(url)) || isTileReachable(url))
                        break;

                    url = null;
                }

                if (url != null)
                    break;

                // none of the 2GIS servers answered: falls through to the OSM servers
            case "osm":
                url = String.format(Locale.US, osmUrls[randomIndex(osmUrls.length - 1)], zoom, column, row);

                if (hasFreshCache(fileNameFor(url)) || isTileReachable(url))
                    break;

                for (String u : osmUrls)
                {
                    url = String.format(Locale.US, u, zoom, column, row);

                    if (hasFreshCache(fileNameFor(url)) || isTileReachable(url))
                        break;

                    url = null;
                }

                break;

        }

        return url;
    }

    private boolean isCachedOnDisk(String url)
    {
        String fileName = fileNameFor(url);

        if (TextUtils.isEmpty(fileName))
            return false;

        File file = new File(layerDir, fileName);

        return file.exists();
    }

    private boolean hasFreshCache(String filename)
    {
        if (TextUtils.isEmpty(filename))
            return false;

        File file = new File(layerDir, filename);

        return file.exists() && !isExpired(file.lastModified());
    }

    /**
     * Проверяет, старше ли указанный момент, чем прошло 7 суток
     * @param moment Момент времени в ms, относительно которого проверяется бездействие
     * @return Признак наличия бездействия более 7 суток
     */
    private static boolean isExpired(long moment)
    {
        // Seven days is 604,800,000 ms; the 1000L factor makes the product long, and a file
        // modified at time T counts as expired once the clock passes T plus that span.
        return moment + 7 * 24 * 3600 * 1000L < System.currentTimeMillis();
    }

    /**
     * Probes with a plain GET and reports reachable only for status 200 with a positive
     * Content-Length, so a response of unknown length counts as unreachable; any IOException,
     * including the 2-second connect timeout, returns false.
     */
    private boolean isTileReachable(String tileUrl)
    {
        if (TextUtils.isEmpty(tileUrl))
            return false;

        HttpURLConnection con = null;
        try
        {
            // setFollowRedirects is static, so it turns off redirect following for every
            // HttpURLConnection created afterwards in the process, those in fetchTile included; a
            // redirect status is not 200 and fails the probe.
            HttpURLConnection.setFollowRedirects(false);
            con = (HttpURLConnection) new URL(tileUrl).openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.190 Safari/537.36");
            con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            con.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
            con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
            con.setRequestProperty("Cache-Control", "max-age=0");
            con.setUseCaches(false);
            con.setDoInput(false);
            con.setDoOutput(false);
            con.setConnectTimeout(2000);

            return con.getResponseCode() == HttpURLConnection.HTTP_OK && con.getContentLength() > 0;
        }
        catch (IOException ignored)
        {}
        finally
        {
            if (con != null)
                con.disconnect();
        }

        return false;
    }

    public static void refreshTemplates()
    {
        customTemplates = new String[] {MapConfig.getInstance().getCustomTilesTemplate()};
    }

    /**
     * Returns null on a miss or an expired file, which is deleted so that fetchTile replaces it; a
     * hit has its modification time refreshed, so a tile read at least weekly stays cached.
     */
    private byte[] readCachedTile(String tileUrl)
    {
        if (!isCachedOnDisk(tileUrl))
            return null;

        if (TextUtils.isEmpty(tileUrl))
            return null;

        if (!prepareCache())
            return null;

        String fileName = fileNameFor(tileUrl);

        if (TextUtils.isEmpty(fileName))
            return null;

        File file = new File(layerDir, fileName);

        if (file.exists())
        {
            if (isExpired(file.lastModified()))
            {
                file.delete();
                return null;
            }
        }

        Logger.getInstance().debug(TileCache.class, file.getPath());

        byte[] bytes = null;
        FileInputStream input = null;

        try
        {
            file.setLastModified(new Date().getTime());
            // The array is sized from the file length, so a zero-length file yields an empty
            // array, which getTile treats as a miss.
            bytes = new byte[(int) file.length()];
            input = new FileInputStream(file);
            input.read(bytes);
        }
        catch (IOException ex)
        {
            Logger.getInstance().logException(ex);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ex)
                {
                    Logger.getInstance().logException(ex);
                }
            }
        }

        return bytes;
    }

    /**
     * Leaves the template unchanged unless it contains the exact sequence {z}/{x}/{y}; in that
     * case every {z}, {x} and {y} becomes %d.
     */
    private String normalizeTemplate(String template)
    {
        if (!TextUtils.isEmpty(template) && template.contains("{z}/{x}/{y}"))
            return template.replaceAll("\\{[zxy]\\}", "%d");

        return template;
    }

    /**
     * A fresh file of the same name is kept and only has its time refreshed, so a newer download
     * does not overwrite it; an expired one is deleted and rewritten.
     */
    private void writeCachedTile(byte[] content, String tableUrl)
    {
        if (content == null)
            return;

        if (content.length == 0)
            return;

        if (TextUtils.isEmpty(tableUrl))
            return;

        if (!prepareCache())
            return;

        String fileName = fileNameFor(tableUrl);
        if (TextUtils.isEmpty(fileName))
            return;

        File file = new File(layerDir, fileName);

        FileOutputStream output = null;
        if (file.exists())
        {
            if (isExpired(file.lastModified()))
                file.delete();
            else
            {
                file.setLastModified(System.currentTimeMillis());
                return;
            }
        }

        try
        {
            output = new FileOutputStream(file);
            output.write(content);
        }
        catch (Exception ex)
        {
            Logger.getInstance().logException(ex);
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException ex)
                {
                    Logger.getInstance().logException(ex);
                }
            }
        }
    }

    /**
     * Builds the name from the captured numbers in URL order: a gis URL with x=2650&y=1280&z=12
     * and version v gives 2650_1280_12_v.cache, and a path ending 12/2650/1280.png gives
     * 12_2650_1280.cache. A URL that does not match the layer's pattern gives null, and such a
     * tile is then never read from or written to disk.
     */
    String fileNameFor(String tileUrl)
    {
        if (TextUtils.isEmpty(tileUrl))
            return null;

        String rx = layerName.equals("gis") ? "^.*x=(\\d+)&y=(\\d+)&z=(\\d+)&v=([\\d.]+).png$" : "^.*/(\\d+)/(\\d+)/(\\d+).png$";
        if (TextUtils.isEmpty(rx))
            return null;

        Matcher urlParser = Pattern.compile(rx, Pattern.CASE_INSENSITIVE).matcher(tileUrl);

        if (urlParser.find())
        {
            String x = urlParser.group(1);
            String y = urlParser.group(2);
            String z = urlParser.group(3);

            if (layerName.equals("gis"))
            {
                String v = urlParser.group(4);
                if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y) && !TextUtils.isEmpty(z) && !TextUtils.isEmpty(v))
                    return String.format("%1$s_%2$s_%3$s_%4$s.cache", x, y, z, v);
            }

            if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y) && !TextUtils.isEmpty(z))
                return String.format("%1$s_%2$s_%3$s.cache", x, y, z);
        }

        return null;
    }

    /**
     * A zero-length cached array is treated as a miss and the tile is downloaded again; null is
     * returned when there is no URL or the download fails.
     */
    @Override
    public Tile getTile(int column, int row, int zoom)
    {
        String tileUrl = buildTileUrl(column, row, zoom);

        if (TextUtils.isEmpty(tileUrl))
            return null;

        byte[] cachedTileData = readCachedTile(tileUrl);
        if (cachedTileData != null && cachedTileData.length > 0)
            return new Tile(tileWidth, tileHeight, cachedTileData);
        else
            return fetchTile(tileUrl);
    }

}
