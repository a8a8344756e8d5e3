/*
 * Fetches whole responses by joining serverUrl, appCode and a name. getData returns the raw body
 * and getText decodes it as UTF-8. logLaunchApp runs on its own thread and passes each config
 * string it gets to AdsMgr, AppShare or AppUtil. doCheckNewVersion and doGetNewsPromo run on the
 * caller's thread and can block for up to the timeouts, so they belong off the main thread. init
 * must set appCode first. Every failure is caught and printed, and callers get null, -1 or
 * unchanged config instead.
 */
package com.sytetra.android.BeMakeup.libapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// client of the app's server: GET <serverUrl>/<appCode>/<name>
//   launch?version=..&offline=..&first=0|1 -> {"ads": "..", "share": "..", "app": ".."} (config strings)
//   version.json -> {"version": "..", "message": "..", "url": "..", "force": "1"|"0"}
//   promo.json   -> [{"type": "POPUP..", "chance": 50, "title": .., "rate": .., "packageName": ..,
//                     "version": .., "badge": .., "marketUrl": .., "image": "<name>"}, ...]
//   <image>      -> the promo image
public class LibNet {
    public static String TAG = "LibNet";

    // address of the server; -Dbemakeup.server=http://host:port points it elsewhere
    public static String serverUrl = System.getProperty("bemakeup.server", "http://localhost:8642");

    private static String appCode = "";

    public static void init(String appCode_) {
        appCode = appCode_;
    }

    private static byte[] getData(String name) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/" + appCode + "/" + name).openConnection();
        // The connection may take up to 10 s to open, and each read may wait up to 20 s.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            // Any status other than 200, redirects included, becomes an IOException, so callers
            // take their error path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Server answer " + conn.getResponseCode() + " for " + name);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // The whole body is buffered in memory until read reports the end of the stream.
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on the error path too, so a failed request still releases its connection.
            conn.disconnect();
        }
    }

    private static String getText(String name) throws IOException {
        return new String(getData(name), "UTF-8");
    }

    // tell the server of this launch (own thread) and take its config
    public static void logLaunchApp(final int offlineCount, final boolean firstLaunch) {
        (new Thread() {
            @Override
            public void run() {
                try {
                    // versionName goes through AppUtil.encodeString before it is joined in. A
                    // fresh first run sends, for example, version=1.0&offline=0&first=1.
                    JSONObject cfg = new JSONObject(getText("launch?version=" + AppUtil.encodeString(SysHelper.versionName)
                            + "&offline=" + offlineCount + "&first=" + (firstLaunch ? 1 : 0)));
                    Log.d(TAG, "## logLaunchApp config: " + cfg);
                    // Each key is optional. A key that is missing leaves that part of the config
                    // as it was.
                    if (cfg.has("ads"))
                        AdsMgr.setConfig(cfg.getString("ads"));
                    if (cfg.has("share"))
                        AppShare.setShareConfig(cfg.getString("share"));
                    if (cfg.has("app"))
                        AppUtil.setAppConfig(cfg.getString("app"), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    // [message, url, force] when the server has another version, else null
    public static List doCheckNewVersion() {
        try {
            JSONObject ver = new JSONObject(getText("version.json"));
            // Plain string equality, so any different version, older or newer, counts as new. A
            // missing "version", "message" or "url" key throws and ends in null.
            if (ver.getString("version").equals(SysHelper.versionName))
                return null;
            // The fixed order is message, url, force, and callers read the values by position.
            List list = new ArrayList();
            list.add(ver.getString("message"));
            list.add(ver.getString("url"));
            // force defaults to "0" when the server leaves it out.
            list.add(ver.optString("force", "0"));
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // fills list with the server's promo items, their images saved in basePath; count, or -1 on error
    public static long doGetNewsPromo(String basePath, List list) {
        try {
            JSONArray items = new JSONArray(getText("promo.json"));
            List feeds = new ArrayList();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                NewsFeed feed = new NewsFeed();
                // type is the only required key. Without it, the whole fetch fails and returns -1.
                feed.type = item.getString("type");
                feed.chance = item.optInt("chance", 100);
                feed.title = item.optString("title");
                feed.rate = item.optString("rate");
                feed.packageName = item.optString("packageName");
                feed.version = item.optString("version");
                feed.badge = item.optString("badge");
                feed.marketUrl = item.optString("marketUrl", "market://details?id=" + feed.packageName);
                String image = item.optString("image");
                if (image.length() > 0) {
                    // Only the last path part of the image name is kept, so "promo/pop.png" is
                    // saved as basePath/pop.png. Two items with the same file name overwrite each
                    // other's image.
                    feed.imagePath = basePath + "/" + new File(image).getName();
                    byte[] data = getData(image);
                    OutputStream out = new FileOutputStream(feed.imagePath);
                    out.write(data);
                    out.close();
                    // Runs after the file is written, so a FEED item can decode its icon from the
                    // saved image.
                    feed.loadIcon();
                }
                feeds.add(feed);
            }
            // Items are collected in a local list first, so a failure part way leaves the caller's
            // list untouched, although images already saved stay on disk.
            list.addAll(feeds);
            return feeds.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // -1 tells an error apart from an empty promo list, which returns 0.
        return -1;
    }
}
