/*
 * Holds a list of promo items sorted into three rotating queues (news, feeds and popups) and
 * caches that list in a file under basePath. init must run first, because it creates the queues
 * and fills them from the cache. doGetNewsConfig fetches a new list on a background thread at most
 * once per refreshHours, saves it, and passes it to loadNewsConfig, which re-sorts the items and
 * resets the cursors. Each getNext call steps one queue's cursor and returns the item there only
 * if a random roll passes its chance.
 */
package com.sytetra.android.BeMakeup.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewsMgr {
	public static String TAG = "NewsMgr";
	private static int FILE_VERSION = 102;

	public static NewsMgr instance;

	private static String basePath = "";
	/**
	 * Preference key for the time, in milliseconds, of the last successful fetch.
	 */
	private static String reloadTimeKey = "Promo_ReloadTime";
	private static List newsList;
	private static List feedList;
	private static List popupList;

	/**
	 * Set to -1 on every load, so the first getNext call after a load lands on index 0.
	 */
	private static int newsIndex;
	private static int feedIndex;
	private static int popupIndex;

	/**
	 * The lock covers only the internet check and starting the thread; the download runs unlocked,
	 * and only loadNewsConfig takes the lock again.
	 */
	public static synchronized void doGetNewsConfig(final int refreshHours) {
		Log.d(TAG, "## doGetNewsConfig... refreshHours = " + refreshHours);

		if (!AppUtil.hasInternet()) {
			return;
		}

		(new Thread() {
			@Override
			public void run() {
				long lastTime = PrefSave.getLong(reloadTimeKey, 0);
				long curTime = System.currentTimeMillis();
				// Whole hours, truncated: with refreshHours 6, a fetch 5 h 59 min ago gives 5 and
				// is skipped. A missing key reads as 0, so a first run counts the hours since the
				// epoch and fetches.
				long deltaTime = (curTime - lastTime) / (60 * 60 * 1000);

				if (deltaTime >= refreshHours) {
					List tmpList = new ArrayList();

					long nRecvStatus = LibNet.doGetNewsPromo(basePath, tmpList);
					// On a negative status neither the timestamp nor the cache changes, so the
					// next call tries again.
					if (nRecvStatus >= 0) {
						PrefSave.setLong(reloadTimeKey, curTime);
						// Saving before loading keeps the cache file equal to what the queues
						// hold, and init reads this file on the next start.
						NewsMgr.saveToFile(tmpList, "newspromo");

						NewsMgr.loadNewsConfig(tmpList);
					}
				}
			}
		}).start();
	}

	public static NewsMgr getInstance() {
		if (instance == null) {
			instance = new NewsMgr();
		}

		return instance;
	}

	/**
	 * Steps the cursor, wrapping at the end, then rolls 0 to 99 and returns the item only if the
	 * roll is below its chance, so chance 30 passes about 30 times in 100. A failed roll still
	 * uses up that item's turn.
	 */
	public static synchronized NewsFeed getNextFeeds() {
		if (feedList.size() <= 0) {
			return null;
		}

		int curIndex = feedIndex;
		feedIndex++;
		if (feedIndex >= feedList.size()) {
			feedIndex = 0;
		}

		// This only happens with one item: after its first turn the cursor wraps onto itself, so
		// later calls return null until the next load.
		if (feedIndex == curIndex) {
			return null;
		}

		NewsFeed newsObj = (NewsFeed) feedList.get(feedIndex);
		Random generator = new Random();
		int randChance = generator.nextInt(100);
		if (randChance < newsObj.chance) {
			return newsObj;
		}

		return null;
	}

	/**
	 * Same rotation and chance roll as getNextFeeds, applied to newsList.
	 */
	public static synchronized NewsFeed getNextNews() {
		if (newsList.size() <= 0) {
			return null;
		}

		int curIndex = newsIndex;
		newsIndex++;
		if (newsIndex >= newsList.size()) {
			newsIndex = 0;
		}

		if (newsIndex == curIndex) {
			return null;
		}

		NewsFeed newsObj = (NewsFeed) newsList.get(newsIndex);
		Random generator = new Random();
		int randChance = generator.nextInt(100);
		if (randChance < newsObj.chance) {
			return newsObj;
		}

		return null;
	}

	public static synchronized NewsFeed getNextPopups(boolean bForce) {
		if (popupList.size() <= 0) {
			return null;
		}

		int curIndex = popupIndex;
		popupIndex++;
		if (popupIndex >= popupList.size()) {
			popupIndex = 0;
		}

		if (popupIndex == curIndex) {
			return null;
		}

		NewsFeed newsObj = (NewsFeed) popupList.get(popupIndex);
		// bForce skips the chance roll but not the single-item rule above.
		if (bForce) {
			return newsObj;
		}
		Random generator = new Random();
		int randChance = generator.nextInt(100);
		if (randChance < newsObj.chance) {
			return newsObj;
		}

		return null;
	}

	/**
	 * Creates the three lists that every other method here reads; an exception is printed and
	 * leaves the fields as far as they got.
	 */
	public static synchronized void init(String initPath) {
		Log.d(TAG, "# NewsMgr::init ..." + initPath);
		try {
			basePath = initPath;

			newsList = new ArrayList();
			feedList = new ArrayList();
			popupList = new ArrayList();

			// Null makes loadNewsConfig read the cached file; if that file is absent the queues
			// stay empty.
			loadNewsConfig(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends records to the given list, which shadows the static newsList. Returns false if the
	 * file is absent or a read fails, and records read before the failure stay in the list.
	 */
	public static boolean loadFromFile(String baseName, List<NewsFeed> newsList) {
		Log.d(TAG, "## loadFromFile...");
		try {
			String fileName = basePath + "/" + baseName;
			File checkName = new File(fileName);
			if (!checkName.exists()) {
				return false;
			}

			FileInputStream fs = new FileInputStream(fileName);
			DataInputStream inFile = new DataInputStream(fs);
			// file version, not checked
			inFile.readInt();

			int count = inFile.readInt();
			for (int i = 0; i < count; ++i) {
				NewsFeed newsObj = new NewsFeed();
				newsObj.readFrom(inFile);
				newsList.add(newsObj);
			}

			inFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Runs under the class lock, so getNext never sees the queues half rebuilt from the background
	 * fetch.
	 */
	public static synchronized void loadNewsConfig(List<NewsFeed> newsList_) {
		Log.d(TAG, "## loadNewsConfig... " + basePath);
		try {
			newsList.clear();
			feedList.clear();
			popupList.clear();

			popupIndex = -1;
			feedIndex = -1;
			newsIndex = -1;

			List tmpList = new ArrayList();
			List items = tmpList;
			if (newsList_ != null) {
				items = newsList_;
			}
			else {
				loadFromFile("newspromo", tmpList);
			}

			for (int i = 0; i < items.size(); ++i) {
				NewsFeed newsObj = (NewsFeed) items.get(i);
				// A type that starts with none of the three prefixes is dropped; an exception here
				// ends the loop with the queues partly filled.
				if (newsObj.type.startsWith("NEWS")) {
					newsList.add(newsObj);
				}
				else if (newsObj.type.startsWith("FEED")) {
					feedList.add(newsObj);
				}
				else if (newsObj.type.startsWith("POPUP")) {
					popupList.add(newsObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the version, the count and each record in the order loadFromFile reads them back;
	 * DataOutputStream writes the ints big-endian. Any existing file is overwritten.
	 */
	public static boolean saveToFile(List<NewsFeed> newsList, String baseName) {
		Log.d(TAG, "## saveToFile...");
		try {
			String fileName = basePath + "/" + baseName;
			FileOutputStream fs = new FileOutputStream(fileName);
			DataOutputStream outFile = new DataOutputStream(fs);

			outFile.writeInt(FILE_VERSION);
			outFile.writeInt(newsList.size());

			for (int i = 0; i < newsList.size(); ++i) {
				NewsFeed newsObj = newsList.get(i);
				newsObj.write(outFile);
			}

			outFile.flush();
			outFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
