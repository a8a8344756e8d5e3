/*
 * Serves files packed into one raw Android resource. loadHeader must run first: it stores the
 * Context and resource id and reads the pack's index into entries. Lookups scan entries in order
 * and take the first match. Data access then reopens the resource, skips to the entry's offset and
 * reads size bytes. Those bytes are decoded as a bitmap, returned raw, or copied to a file; for
 * unZipFiles they are read as a zip archive and extracted.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResMgr {
	private static Context appContext;
	private static String TAG = "ResMgr";

	/**
	 * One index record of 72 bytes: a 32-byte folder, a 32-byte file name, then size and offset as
	 * little-endian ints. The offset counts from the start of the resource.
	 */
	static class ResEntry {
		public String folder;
		public String fileName;
		public int size;
		public int offset;

		public void readFrom(InputStream fs) {
			try {
				int maxLength = 32;
				byte[] data = new byte[128];

				// read folder
				fs.read(data, 0, maxLength);
				// Fields are padded with zero bytes, and replace strips every zero byte, so a
				// folder name padded to 32 bytes comes back at its real length.
				folder = new String(data, 0, maxLength, "UTF-8").replace(
						"\0", "");

				// read fileName
				fs.read(data, 0, maxLength);
				fileName = new String(data, 0, maxLength, "UTF-8").replace(
						"\0", "");

				fs.read(data, 0, 4);
				size = ResMgr.bytes2Int(data, 0);

				fs.read(data, 0, 4);
				offset = ResMgr.bytes2Int(data, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static int resourceId;
	private static List entries = new ArrayList();

	/**
	 * Matches the full "folder/fileName" path, the form getFolderFiles returns. inSampleSize 2
	 * decodes at half width and height, a quarter of the pixels; inMutable lets callers draw on
	 * the result.
	 */
	public static Bitmap getBitmapPath(String folderFile, int inSampleSize) {
		ResEntry hitEntry = null;
		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			String entryPath = entry.folder + "/" + entry.fileName;
			if (folderFile.equals(entryPath)) {
				hitEntry = entry;
				break;
			}
		}

		if (hitEntry == null) {
			return null;
		}

		// create options set to decode the byte array into a mutable Bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		options.inMutable = true;
		return getBitmap(hitEntry.offset, hitEntry.size, options);
	}

	/**
	 * Compares folder and name separately and decodes with default options, so the bitmap comes
	 * back at full size.
	 */
	public static Bitmap getBitmapPath(String folder, String fileName) {
		ResEntry hitEntry = null;
		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder) && entry.fileName.equals(fileName)) {
				hitEntry = entry;
				break;
			}
		}

		if (hitEntry == null) {
			return null;
		}

		return getBitmap(hitEntry.offset, hitEntry.size, null);
	}

	/**
	 * Matches the name alone, so when two folders hold the same name, the one earlier in the index
	 * wins.
	 */
	public static Bitmap getBitmapFile(String fileName) {
		ResEntry hitEntry = null;
		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);

			if (entry.fileName.equals(fileName)) {
				hitEntry = entry;
				break;
			}
		}

		if (hitEntry == null) {
			return null;
		}

		return getBitmap(hitEntry.offset, hitEntry.size, null);
	}

	/**
	 * Opens a fresh stream on each call, so offsets count from the start of the resource; returns
	 * null on an IOException.
	 */
	private static byte[] getBytes(int offset, int size) {
		try {
			DataInputStream fs = new DataInputStream(appContext.getResources().openRawResource(
					resourceId));
			fs.skipBytes(offset);

			byte[] data = new byte[size];
			fs.readFully(data, 0, data.length);

			fs.close();

			return data;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Adds the text before the first '_' of each name in folder, once per prefix: "lip_01",
	 * "lip_02" and "eye_01" add "lip" and "eye". A name counts as covered when it starts with any
	 * prefix already in the list, including ones passed in, so "lips_01" adds nothing once "lip"
	 * is there.
	 */
	public static void getFilePrefixes(String folder, List<String> prefixes) {

		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder)) {
				boolean isIn = false;
				for (int k = 0; k < prefixes.size(); ++k) {
					String item = prefixes.get(k);
					if (entry.fileName.startsWith(item)) {
						isIn = true;
						break;
					}
				}

				if (isIn == false) {
					String prefixName = getPrefixName(entry.fileName);
					if (prefixName != null) {
						prefixes.add(prefixName);
					}
				}
			}
		}

	}

	/**
	 * Appends "folder/fileName" paths, ready for the path-based lookups.
	 */
	public static void getFolderFiles(String folder, List<String> folderList) {
		int nentries = entries.size();

		for (int i = 0; i < nentries; ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder)) {
                String folderFile = folder + "/" + entry.fileName;
				folderList.add(folderFile);
			}
		}
	}

	/**
	 * Same as above, keeping only names that start with prefix.
	 */
	public static void getFolderFiles(String folder, String prefix, List<String> folderList) {
		int nentries = entries.size();

		for (int i = 0; i < nentries; ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder)) {
				if (entry.fileName.startsWith(prefix)) {
					String folderFile = folder + "/" + entry.fileName;
					folderList.add(folderFile);
				}
			}
		}
	}

	/**
	 * Reads the packed entry as a zip archive from its offset and writes each zip entry into
	 * destPath. Each file keeps its stored name or, with hashNames, takes the result of
	 * AppUtil.getMD5String on it. Existing files are kept unless overwrite is set, but they are
	 * still counted. Returns the number of zip entries seen, or -1 when the path is not in the
	 * index or any step throws. Files written before an error stay on disk.
	 */
	public static int unZipFiles(String folderFile, String destPath, boolean overwrite, boolean hashNames) {
		int totalFiles = 0;

		Log.d(TAG, "## unZipFiles "+folderFile);

		try {
			ResEntry hitEntry = null;
			for (int i = 0; i < entries.size(); ++i) {
				ResEntry entry = (ResEntry) entries.get(i);
				String entryPath = entry.folder + "/" + entry.fileName;
				if (folderFile.equals(entryPath)) {
					hitEntry = entry;
					break;
				}
			}

			if (hitEntry == null) {
				return -1;
			}

			InputStream resStream = appContext.getResources().openRawResource(resourceId);
			// Only the offset is used; extraction ends when getNextEntry returns null.
			resStream.skip(hitEntry.offset);
			byte[] buffer = new byte[1024];

			ZipInputStream zis = new ZipInputStream(resStream);
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				String entryName = ze.getName();
				if (hashNames) {
					entryName = AppUtil.getMD5String(entryName);
				}

				Log.d(TAG, " Zip entry file: "+ze.getName()+". Save name: "+entryName);

				totalFiles++;	
				File newFile = new File(destPath, entryName);		
				
				// The resolved path must begin with destPath exactly as given, so destPath must
				// already be in canonical form or the first entry throws and the call returns -1.
				// A name such as "../x" resolves outside and throws the same way.
				String canonicalPath = newFile.getCanonicalPath();
				Log.d(TAG, String.format(" Path Traversal [%s] [%s] ", destPath, canonicalPath));

				if (!canonicalPath.startsWith(destPath)) {
					throw new SecurityException("Security issue! Path Traversal.");
				}
				
				if (newFile.exists() && !overwrite) {
					zis.closeEntry();

					ze = zis.getNextEntry();
					continue;
				}

				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				// Copies the current zip entry in chunks of up to 1024 bytes until read returns -1
				// at the end of that entry.
				while ((len = zis.read(buffer, 0, 1024)) > -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				zis.closeEntry();

				ze = zis.getNextEntry();
			}

			zis.close();
			resStream.close();

			Log.d(TAG, "## unZipFiles Done! numFiles = "+totalFiles);

			return totalFiles;
		}
		catch (SecurityException se) {
			se.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Overwrites existing files and keeps zip entry names unchanged.
	 */
	public static int unZipFiles(String folder, String destPath) {
		return unZipFiles(folder, destPath, true, false);
	}

	/**
	 * Little-endian: bytes 0x10, 0x02, 0x00, 0x00 give 0x10 + (0x02 << 8) = 528. A top byte of
	 * 0x80 or more gives a negative int.
	 */
	public static int bytes2Int(byte[] b, int offset) {
		return (b[offset] & 0xFF) + ((b[offset + 1] & 0xFF) << 8)
				+ ((b[offset + 2] & 0xFF) << 16) + ((b[offset + 3] & 0xFF) << 24);
	}

	/**
	 * Returns null if the bytes cannot be read or decoded; an OutOfMemoryError during decoding is
	 * caught and printed, and the method then also returns null.
	 */
	private static Bitmap getBitmap(int offset, int size, BitmapFactory.Options option) {
		Bitmap bmp = null;
		try {
			DataInputStream fs = new DataInputStream(appContext.getResources().openRawResource(
					resourceId));
			fs.skipBytes(offset);

			byte[] data = new byte[size];
			fs.readFully(data, 0, data.length);

			fs.close();

			// decode the byte array, with the given options if any
			if (option == null) {			
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			else {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length, option);
			}
			
			data = null;
			// Drops the raw bytes and requests a collection to free them after decoding.
			System.gc();

		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

		return bmp;		
	}

	/**
	 * Returns the raw bytes of the entry at the full "folder/fileName" path, or null when the
	 * entry is absent or unreadable.
	 */
	public static byte[] getDataPath(String folderFile) {
		ResEntry hitEntry = null;
		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			String entryPath = entry.folder + "/" + entry.fileName;
			if (folderFile.equals(entryPath)) {
				hitEntry = entry;
				break;
			}
		}

		if (hitEntry == null) {
			return null;
		}

		return getBytes(hitEntry.offset, hitEntry.size);
	}

	public static byte[] getDataPath(String folder, String fileName) {
		ResEntry hitEntry = null;
		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder) && entry.fileName.equals(fileName)) {
				hitEntry = entry;
				break;
			}
		}

		if (hitEntry == null) {
			return null;
		}

		return getBytes(hitEntry.offset, hitEntry.size);
	}

    /**
     * Splits at the last '/' and returns null if there is none. It then matches the name exactly
     * but the folder by prefix, so "skin/a.png" also matches an "a.png" in folder "skin2" or
     * "skin/sub". The first match in index order wins, and decoding is as in getBitmapPath(String,
     * int).
     */
    public static Bitmap getBitmapPathEx(String file, int inSampleSize) {
        int posEnd = file.lastIndexOf('/');
        if (posEnd < 0)
            return null;

        String folder = file.substring(0, posEnd);
        String fileName = file.substring(posEnd+1);

        ResEntry hitEntry = null;
        for (int i = 0; i < entries.size(); ++i) {
            ResEntry entry = (ResEntry) entries.get(i);
            if (entry.folder.startsWith(folder)) {
                if (fileName.equals(entry.fileName)) {
                    hitEntry = entry;
                    break;
                }
            }
        }

        if (hitEntry == null) {
            return null;
        }

        // create options set to decode the byte array into a mutable Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return getBitmap(hitEntry.offset, hitEntry.size, options);
    }

	/**
	 * Appends bare names, without the folder, to the caller's list.
	 */
	public static void getListFiles(String folder, List<String> lst) {

		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder)) {
				lst.add(entry.fileName);
			}
		}

	}

	/**
	 * Counts index entries whose folder equals folder exactly.
	 */
	public static int getFilesCnt(String folder) {
		int ret = 0;

		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder)) {
				ret++;
			}
		}

		return ret;
	}

	/**
	 * Returns the text before the first '_': "eye_01.png" gives "eye", and a name with no '_'
	 * gives null.
	 */
	public static String getPrefixName(String fileName) {
		String name = null;
		try {
			int pos = fileName.indexOf('_');
			if (pos == -1)
				return null;

			name = fileName.substring(0, pos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return name;
	}

	/**
	 * Like getListFiles, but returns a new list.
	 */
	public static List<String> listFiles(String folder) {
		List<String> lst = new ArrayList<>();

		for (int i = 0; i < entries.size(); ++i) {
			ResEntry entry = (ResEntry) entries.get(i);
			if (entry.folder.equals(folder)) {
				lst.add(entry.fileName);
			}
		}

		return lst;
	}

	/**
	 * Replaces the whole index and the resource that every later call reads. The count is a
	 * little-endian int in the first 4 bytes, and the entries follow directly. An IOException
	 * leaves whatever entries were read so far.
	 */
	public static void loadHeader(Context context, int resourceId_) {
		Log.d(TAG, "## loadHeader... ");
		appContext = context;
		resourceId = resourceId_;
		entries.clear();

		try {
			InputStream fs = appContext.getResources().openRawResource(
					resourceId);

			byte[] data = new byte[128];
			fs.read(data, 0, 4);
			int count = ResMgr.bytes2Int(data, 0);

			for (int i = 0; i < count; ++i) {
				ResEntry entry = new ResEntry();
				entry.readFrom(fs);
				entries.add(entry);
			}

			fs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Streams the entry to savePath in blocks of at most 4096 bytes, so a 10000-byte entry goes
	 * out as 4096, 4096 and 1808 bytes. Returns false when the path is unknown or a step throws.
	 */
	public static boolean writeToFile(String folderFile, String savePath) {
		try {
			ResEntry hitEntry = null;
			for (int i = 0; i < entries.size(); ++i) {
				ResEntry entry = (ResEntry) entries.get(i);
				String entryPath = entry.folder + "/" + entry.fileName;
				if (folderFile.equals(entryPath)) {
					hitEntry = entry;
					break;
				}
			}

			if (hitEntry == null) {
				return false;
			}

			int MAX_BLOCK_SIZE = 4096;
			byte[] arrayBuffer = new byte[MAX_BLOCK_SIZE];

			int totalRead = 0;
			FileOutputStream fos = new FileOutputStream(new File(savePath));
			InputStream fs = appContext.getResources().openRawResource(
					resourceId);
			fs.skip(hitEntry.offset);

			while (totalRead < hitEntry.size) {
				int bytes_to_read = hitEntry.size - totalRead;
				if (bytes_to_read > MAX_BLOCK_SIZE) {
					bytes_to_read = MAX_BLOCK_SIZE;
				}

				int read = fs.read(arrayBuffer, 0, bytes_to_read);
				fos.write(arrayBuffer, 0, read);
				totalRead += read;
			}
			
			fos.close();
			fs.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Gives the same result as writeToFile, but first loads the whole entry into memory through
	 * getBytes.
	 */
	public static boolean writeToFileOne(String folderFile, String savePath) {
		try {
			ResEntry hitEntry = null;
			for (int i = 0; i < entries.size(); ++i) {
				ResEntry entry = (ResEntry) entries.get(i);
				String entryPath = entry.folder + "/" + entry.fileName;
				if (folderFile.equals(entryPath)) {
					hitEntry = entry;
					break;
				}
			}

			if (hitEntry == null) {
				return false;
			}

			byte[] data = getBytes(hitEntry.offset, hitEntry.size);			
			FileOutputStream fos = new FileOutputStream(new File(savePath));
			fos.write(data, 0, hitEntry.size);
			fos.close();
			return true;
		}		
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

}
