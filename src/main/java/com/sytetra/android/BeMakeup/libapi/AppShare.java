/*
 * Decides whether a feature is locked until the user shares, based on days since first init, a
 * config string and share flags kept in preferences. init must run first: it applies the saved or
 * default config and, on first run, records the install and reset timestamps. Features 0 to 2 each
 * pair a preference key in sharedKeys with a requirement in sharedCounts. setShared records a
 * share, and setShareConfig clears all shares once the reset period has passed. isShowShare
 * combines a random percentage gate with isFeaLock.
 */
package com.sytetra.android.BeMakeup.libapi;

import java.util.Random;

public class AppShare {
    public static AppShare instance;
    public static String TAG = "AppShare";
    
    private static String installTimeKey = "AppShare_InstallTime";
    private static String resetTimeKey = "AppShare_ResetTime";
    private static String configKey = "AppShare_Config";
    
    /**
     * Aligned by index with sharedCounts; a sharedCounts value of 0 means that feature never
     * locks.
     */
    public static String[] sharedKeys = {"Shared_Makeup", "Shared_Beauty", "Shared_Others"};
    public static int[] sharedCounts = {0, 0, 0};
    
    public static int secondShareType = 1;
    public static int thirdShareType = 2;

    /**
     * Defaults apply until setShareConfig overwrites them.
     */
    public static int lockDays = 10;
    public static boolean show5StarEnabled = true;
    public static int sharePercent = 50;
    public static int shareThreshold = 0;
    
    /**
     * Returns whole days since install, truncated, so 47 hours gives 1. Returns 0 when no install
     * time is stored or on an exception.
     */
    public static int getInstallDays() {
        try {
            long installTime = PrefSave.getLong(AppShare.installTimeKey, 0);
            if (installTime <= 0)
                return 0;
            long now = System.currentTimeMillis();
            long diff = now - installTime;
            int days = (int) (diff/24/3600/1000);
            
            return days;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    
    public static AppShare getInstance() {
        if (instance == null) {
            instance = new AppShare();
        }
        return instance;
    }

    /**
     * Same day arithmetic as getInstallDays, measured from the last share reset.
     */
    public static int getResetDays() {
        try {
            long resetTime = PrefSave.getLong(resetTimeKey, 0);
            if (resetTime <= 0)
                return 0;
            long now = System.currentTimeMillis();
            long diff = now - resetTime;
            int days = (int) (diff/24/3600/1000);

            return days;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Out-of-range indexes read as 0, which means not shared.
     */
    public static int getShared(int idx) {
        if (idx < 0 || idx >= sharedCounts.length)
            return 0;
        int share = PrefSave.getInt(sharedKeys[idx], 0);
        return share;
    }
    
    public static void init() {
        Log.d(TAG, "# AppShare::init ...");
        try {
        	String cfg = PrefSave.getStr(configKey);
        	// The default "0-60-1-100-1-1-1" locks from day 0, resets shares after 60 days,
        	// enables the 5-star prompt, gates the share prompt at 100 and requires a share for
        	// all three features.
        	if (cfg == null) {
        		// lockDays-resetDays-show5Star-sharePercent-sharedCounts
        		cfg = "0-60-1-100-1-1-1";
        	}
        	Log.d(TAG, "# Load last app share config: " + cfg);
        	// This runs before the reset time is first written, so on first run getResetDays
        	// returns 0 and no reset happens.
        	setShareConfig(cfg);
            
            long installTime = PrefSave.getLong(installTimeKey, 0L);
            if (installTime == 0) {
                installTime = System.currentTimeMillis();
                PrefSave.setLong(installTimeKey, installTime);
            }
            
            // The reset period is first counted from the install time.
            long resetTime = PrefSave.getLong(resetTimeKey, 0L);
            if (resetTime == 0) {
                if (installTime <= 0)
                    installTime = System.currentTimeMillis();
                resetTime = installTime;
                PrefSave.setLong(resetTimeKey, resetTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Unlocked when the id is out of range, the feature was already shared, or no share is
     * required. Otherwise locked once whole days since install reach lockDays. With no stored
     * install time the difference spans the whole epoch, so the feature locks. An exception also
     * locks it.
     */
    public static boolean isFeaLock(int featureId) {
        try {
            if (featureId < 0 || featureId >= sharedCounts.length)
                return false;
            if (getShared(featureId) > 0 || sharedCounts[featureId] == 0 )
                return false;
            long installTime = PrefSave.getLong(installTimeKey, 0);
            long now = System.currentTimeMillis();
            long diff = now - installTime;
            int days = (int) (diff/24/3600/1000);

            if (days >= lockDays) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    public static boolean isShow5Star() {
        return show5StarEnabled;
    }
    
    /**
     * nextInt(100) gives 0 to 99, and values above sharePercent return false. So 50 lets 51 of 100
     * draws through and 100 lets all through; the feature must also be locked.
     */
    public static boolean isShowShare(int featureId) {
        Random rnd = new Random();

        int x  = rnd.nextInt(100);      
        if (x > sharePercent) {
            return false;
        }
        boolean open = isFeaLock(featureId);
        return open;
    }
    
    /**
     * Clears only the stored share flags; the requirements in sharedCounts are untouched.
     */
    public static void resetShared() {
        for (int i = 0; i < sharedCounts.length; i++) {
            PrefSave.setInt(sharedKeys[i], 0);
        }
    }
    
    // lockDays-resetDays-show5Star-sharePercent-sharedCounts
    public static void setShareConfig(String config) {
        // Expects at least seven hyphen-separated fields
        // (lockDays-resetDays-show5Star-sharePercent-three required flags); shorter strings are
        // ignored. The string is saved only after every field has been applied without an
        // exception.
        Log.d(TAG, "# setShareConfig cfg = " + config);
        try {
            String[] cfg = config.split("-");
            if (cfg == null || cfg.length < 7)
                return;

            String s = "Share cfg: ";
                for (int i = 0; i < cfg.length; i++) { 
                s += String.format("m%d = %s, ", i, cfg[i]);
            }
            Log.d(TAG, s);
            
            lockDays = AppUtil.parseInt(cfg[0]);

            int resetDays = AppUtil.parseInt(cfg[1]);
            // The reset fires only when days since reset strictly exceed resetDays; with 60 it
            // happens on day 61. The reset time then restarts at now.
            if (getResetDays() > resetDays) {
                resetShared();
                long now = System.currentTimeMillis();
                PrefSave.setLong(resetTimeKey, now);
            }
            
            int show5Star = AppUtil.parseInt(cfg[2]);
            // Only the value 1 enables the prompt; any other number disables it.
            show5StarEnabled = (show5Star == 1);
            
            sharePercent = AppUtil.parseInt(cfg[3]);
            
            sharedCounts[0] = AppUtil.parseInt(cfg[4]);
            sharedCounts[1] = AppUtil.parseInt(cfg[5]);
            sharedCounts[2] = AppUtil.parseInt(cfg[6]);
            PrefSave.setStr(configKey, config);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores out-of-range ids; otherwise updates the feature's preference key through
     * PrefSave.getUpdateInt, which getShared then reads.
     */
    public static void setShared(int featureId) {
        if (featureId < 0 || featureId >= sharedCounts.length)
            return;
        PrefSave.getUpdateInt(sharedKeys[featureId]);
    }
}
