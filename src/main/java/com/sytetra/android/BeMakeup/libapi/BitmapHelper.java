package com.sytetra.android.BeMakeup.libapi;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static image utilities; methods that need a Context read the static field set by init.
 */
public class BitmapHelper {
	public static String TAG = "BitmapHelper";
	public static BitmapHelper instance;
	public static Context context;

	//////////////////////////////////// // public func // ///////////////////////////////////////////

	/**
	 * Calc sample size (w,h)
	 *
	 * @param w = width bitmap src
	 * @param h = height bitmap src
	 * @param rw, rh = Reference width, height (desired width, height)
	 * @return SampleSize (1 - n). return = 1 => get size (w,h) ref.
	 */
	public static int calcSampleSize(int w, int h, int rw, int rh){
		int sampleSize = 1;
		try {
			// The loop stops only once both half-dimensions divided by sampleSize fall below the
			// request, so sampleSize is a power of two. Example: 4000x3000 with 1000x1000
			// requested gives halves 2000 and 1500; sampleSize 1→2→4, then 500 and 375 are both
			// below 1000, so 4 is returned and the image decodes to 1000x750. rw and rh must be
			// positive, which is why the decode methods only call this after checking reqWidth>0
			// && reqHeight>0.
			if ((h > rh) || (w > rw)) {
				final int halfHeight = h / 2;
				final int halfWidth = w / 2;

				// Calculate the largest sampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				while ((halfWidth / sampleSize) >= rw
						|| (halfHeight / sampleSize) >= rh) {
					sampleSize *= 2;
				}
			}
		}catch(Exception e) {e.printStackTrace();}
		return sampleSize;
	}

	/**
	 * Calc sample size by InputStream
	 *
	 * @param stream : image data stream
	 * @param reqWidth : desired width
	 * @param reqHeight : desired height
	 * @return SampleSize
	 */
	public static int calcSampleSize(InputStream stream, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This bounds-only decode reads from the stream, so the stream is consumed afterwards;
			// every caller that passes a stream opens a second stream for the real decode. If the
			// data cannot be parsed, outWidth and outHeight stay negative and calcSampleSize
			// returns 1.
			BitmapFactory.decodeStream(stream, null, options);
			// Calculate inSampleSize
			sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}catch(Exception e) {e.printStackTrace();}
		return sampleSize;
	}

	/**
	 * Calc sample size by file path
	 *
	 * @param file : path of image file
	 * @param reqWidth : desired width
	 * @param reqHeight : desired height
	 * @return SampleSize
	 */
	public static int calcSampleSize(String file, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, options);
			// Calculate inSampleSize
			sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}catch(Exception e) {e.printStackTrace();}
		return sampleSize;
	}

	/**
	 * Calc sample size by byte array
	 *
	 * @param data : image data
	 * @param reqWidth : desired width
	 * @param reqHeight : desired height
	 * @return SampleSize
	 */
	public static int calcSampleSize(byte[] data, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Calculate inSampleSize
			sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}catch(Exception e) {e.printStackTrace();}
		return sampleSize;
	}

	/**
	 * Decode data to Bitmap with resize
	 *
	 * @param data : byte array (ex. is thumbnail data)
	 * @param reqWidth,reqHeight: width,height desired.
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromData(byte[] data, int reqWidth, int reqHeight) {
		Log.d(TAG, "## decodeBitmapFromData...");
		Bitmap bmp=null;
		try {
			// Calculate inSampleSize
			int sampleSize=1;
			// A request of zero or less decodes at full size with sample size 1.
			if(reqWidth>0 && reqHeight>0)
				sampleSize = calcSampleSize(data, reqWidth, reqHeight);

			bmp = decodeBitmapFromData(data, sampleSize);

		} catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Decode file to Bitmap with sample size
	 *
	 * @param file : path of image file
	 * @param sampleSize : decode sample size
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromFile(String file, int sampleSize) {
		Log.d(TAG, "## decodeBitmapFromFile file = " + file);
		Bitmap bmp=null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			// inMutable is set on every decode so the result can be changed in place by invert,
			// flipH, flipV or getOverlayBitmap.
			options.inMutable=true;
			bmp = BitmapFactory.decodeFile(file, options);
			// If the decode returns null, this log line throws; the catch turns that into a null
			// return.
			Log.d(TAG, "Bitmap size: " + bmp.getWidth() + ", " + bmp.getHeight());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Decode file to Bitmap with resize
	 *
	 * @param file : path of image file
	 * @param reqWidth,reqHeight: width,height desired.
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromFile(String file, int reqWidth, int reqHeight) {
		Log.d(TAG, "## decodeBitmapFromFile file = " + file);
		Bitmap bmp=null;
		try {
			// Calculate inSampleSize
			int sampleSize=1;
			if(reqWidth>0 && reqHeight>0)
				sampleSize = calcSampleSize(file, reqWidth, reqHeight);
			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			//
			bmp = BitmapFactory.decodeFile(file, options);
			//
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Decode Url to Bitmap with sample size
	 *
	 * @param url : url
	 * @param sampleSize : decode sample size
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromURL(String url, int sampleSize) {
		Log.d(TAG,"# decodeBitmapFromURL Url = " + url);
		Bitmap bmp=null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			//
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is, null, options);
			conn.disconnect();
			is.close();
			Log.d(TAG, "Bitmap size: " + bmp.getWidth() + ", " + bmp.getHeight());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Decode Url to Bitmap with resize
	 *
	 * @param url : url
	 * @param reqWidth,reqHeight: width,height desired.
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromURL(String url, int reqWidth, int reqHeight) {
		Log.d(TAG,"# decodeBitmapFromURL Url = " + url);
		Bitmap bmp=null;
		try {
			URL imageUrl = new URL(url);

			// Calculate inSampleSize
			int sampleSize = 1;
			if(reqWidth>0 && reqHeight>0) {
				try {
					HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					//
					sampleSize = calcSampleSize(is, reqWidth, reqHeight);
					//
					is.close();
					conn.disconnect();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			//
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();
			conn.disconnect();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Decode res id to Bitmap
	 *
	 * @param resId : is id drawable (is R.drawable.resName)
	 * @param reqWidth,reqHeight: width,height desired.
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		Log.d(TAG, "# decodeBitmapFromResource resId = " + resId);
		try {
			// Calculate inSampleSize
			int sampleSize = 1;
			if(reqWidth>0 && reqHeight>0) {
				try {
					// First decode with inJustDecodeBounds=true to check dimensions
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(res, resId, options);
					// Calculate inSampleSize
					sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			// inScaled is left at its default here, so a resource decode may also be scaled for
			// screen density on top of inSampleSize.
			return BitmapFactory.decodeResource(res, resId, options);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decode Uri to Bitmap
	 *
	 * @param uri : is content uri address
	 * @param reqWidth,reqHeight: width,height desired.
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromURI(Uri uri, int reqWidth, int reqHeight) {
		Log.d(TAG, "# decodeBitmapFromURI = " + uri);
		return getBitmapGalleryURI(uri, reqWidth, reqHeight);
	}

	public static Bitmap decodeGooglePhotosMedia(String uris,int reqWidth, int reqHeight) {
		Log.d(TAG,"# decodeGooglePhotosMedia " + uris);
		Bitmap bmp=null;
		try {
			int sampleSize = 1;
			if(reqWidth>0 && reqHeight>0) {
				// Calculate inSampleSize
				try {
					ParcelFileDescriptor parcelFileDescriptor =
							context.getContentResolver().openFileDescriptor(Uri.parse(uris), "r");
					// Closing the AutoCloseInputStream also closes the file descriptor it wraps.
					InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
					//
					sampleSize = calcSampleSize(stream,reqWidth,reqHeight);
					//
					stream.close();
				}catch (Exception e){e.printStackTrace();}
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			//
			ParcelFileDescriptor parcelFileDescriptor =
					context.getContentResolver().openFileDescriptor(Uri.parse(uris), "r");
			InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
			//
			bmp = BitmapFactory.decodeStream(stream, null, options);
			//
			stream.close();
		}catch (Exception e){e.printStackTrace();}
		//
		return bmp;
	}

	public static Bitmap decodePicasaMedia(String uris, int reqWidth, int reqHeight) {
		Log.d(TAG,"# decodePicasaMedia " + uris);
		Bitmap bmp=null;
		try {
			int sampleSize = 1;
			if(reqWidth>0 && reqHeight>0) {
				// Calculate inSampleSize
				try {
					InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uris));
					//
					sampleSize = calcSampleSize(stream,reqWidth,reqHeight);
					//
					stream.close();
				}catch (Exception e){e.printStackTrace();}
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			//
			InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uris));
			//
			bmp = BitmapFactory.decodeStream(stream, null, options);
			//
			stream.close();
		}catch (Exception e){e.printStackTrace();}
		//
		return bmp;
	}

	/**
	 * Decode a byte[] to Bitmap
	 *
	 * @param data : byte array (ex. is thumbnail data)
	 * @param sampleSize : decode sample size
	 * @return Bitmap
	 */
	public static Bitmap decodeBitmapFromData(byte[] data, int sampleSize) {
		Log.d(TAG, "## decodeBitmapFromData file...");
		Bitmap bmp=null;
		try {
			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// inScaled false leaves the decoded size at exactly the source size divided by
			// sampleSize, with no density scaling.
			options.inScaled = false;
			options.inDither = false;
			//
			bmp = BitmapFactory.decodeByteArray(data,0,data.length,options);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Get data Nine Patch
	 *
	 * @param bitmap: input bitmap
	 * @return Drawable: NinePatchDrawable if bitmap has a nine patch chunk, else BitmapDrawable
	 */
	public static Drawable get9PatchDrawable(Bitmap bitmap) {
		Log.d(TAG,"# get9PatchDrawable ....");
		Drawable drawable=null;
		try {
			// bitmap draw ninepatch
			byte[] chunk = bitmap.getNinePatchChunk();
			// A bitmap without nine-patch data falls back to a plain BitmapDrawable.
			boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
			if (isNinePatch)
				drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			else {
				drawable = new BitmapDrawable(bitmap);
			}
		}catch (Exception e){e.printStackTrace();}
		//
		return drawable;
	}

	/**
	 * Load ninepatch file to Drawable
	 *
	 * @param filePath: chunkpart png
	 * @return Drawable: NinePatchDrawable if file has a nine patch chunk, else BitmapDrawable
	 */
	public static Drawable get9PatchDrawable(String filePath) {
		Log.d(TAG, "# get9PatchDrawable filePath=" + filePath);
		Drawable drawable=null;
		try {
			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			options.inMutable=true;
			//
			FileInputStream fis = new FileInputStream(new File(filePath));
			Bitmap bmp = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			//
			// bitmap draw ninepatch
			byte[] chunk = bmp.getNinePatchChunk();
			boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
			if (isNinePatch)
				drawable = new NinePatchDrawable(bmp, chunk, new Rect(), null);
			else {
				drawable = new BitmapDrawable(bmp);
			}
		}catch (Exception e){e.printStackTrace();}
		//
		return drawable;
	}

	/**
	 * Scale bitmap with factor
	 *
	 * @param fa = scale factor
	 * @return Bitmap
	 */
	public static Bitmap getScaleBitmap(Bitmap bitmap,float fa) {
		Log.d(TAG,"# getScaleBitmap ...");
		Bitmap bmp=null;
		try {
			//
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			// Example: 800x600 with fa=0.5 gives 400x300.
			matrix.postScale(fa, fa);
			// create a new bitmap and store the newly scaled bitmap data
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Scale bitmap with width, height
	 *
	 * @param nw, nh = destination width, height
	 * @return bitmap
	 */
	public static Bitmap getScaleBitmap(Bitmap bitmap,int nw,int nh) {
		Log.d(TAG,"# getScaleBitmap ...");
		Bitmap bmp=null;
		try {
			//

			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// calculate the scale
			float scaleWidth = ((float) nw) / bitmapWidth;
			float scaleHeight = ((float) nh) / bitmapHeight;
			// create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			// The two scales are independent, so the aspect ratio can change. Example: 800x600 to
			// 400x400 uses 0.5 and about 0.667.
			matrix.postScale(scaleWidth, scaleHeight);
			// create a new bitmap and store the newly scaled bitmap data
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Scale bitmap to the given size, or to screen height keeping aspect ratio
	 *
	 * @param nw, nh = destination width, height (0 => fit screen height)
	 * @return bitmap
	 */
	public static Bitmap getFitScaleBitmap(Bitmap bitmap,int nw,int nh) {
		try {
			System.gc();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			if(nw>0 && nh>0) {
				bitmap = getScaleBitmap(bitmap, nw, nh);
			} else {
				int screenHeight = SysHelper.screenHeight;
				// The width is multiplied before dividing so the integer result keeps precision.
				// Example: 800x600 with screenHeight 1920 gives 800*1920/600 = 2560, so the result
				// is 2560x1920.
				bitmap = getScaleBitmap(bitmap, bitmapWidth * screenHeight / bitmapHeight, screenHeight);
			}
		}catch (Exception e){e.printStackTrace();}
		//
		return bitmap;
	}

	/**
	 * Scale bitmap to fit inside SysHelper screenWidth, screenHeight
	 *
	 * @param bitmap = source bitmap
	 * @return bitmap
	 */
	public static Bitmap getScaleFitScreen(Bitmap bitmap) {
		Log.d(TAG,"# getScaleFitScreen ...");
		Bitmap bmp=null;
		try {
			// get bitmap dim
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			int nw = SysHelper.screenWidth;
			int nh = SysHelper.screenHeight;

			// calculate the scale
			float scaleWidth = (float)nw / bitmapWidth;
			float scaleHeight = (float)nh / bitmapHeight;

			// Math.min makes the whole bitmap fit inside the screen. Example: 1000x500 on
			// 1080x1920 gives scales 1.08 and 3.84, so the result is 1080x540.
			float scale = Math.min(scaleWidth,scaleHeight);

			Matrix matrix = new Matrix();
			matrix.postScale(scale,scale);

			bmp = Bitmap.createBitmap(bitmap,0,0,bitmapWidth,bitmapHeight,matrix,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//
		return bmp;
	}

	/**
	 * Scale bitmap to cover SysHelper full screen size
	 *
	 * @param bitmap = source bitmap
	 * @return bitmap
	 */
	public static Bitmap getScaleFullScreen(Bitmap bitmap) {
		Log.d(TAG,"# getScaleFullScreen ...");
		Bitmap bmp=null;
		try {
			// get bitmap dim
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			int nw = SysHelper.screenWidth;
			int nh = SysHelper.screenHeight;

			// calculate the scale
			float scaleWidth = (float)nw / bitmapWidth;
			float scaleHeight = (float)nh / bitmapHeight;

			// Math.max makes the bitmap cover the whole screen, so one side overflows. Example:
			// 1000x500 on 1080x1920 gives scale 3.84 and a 3840x1920 result.
			float scale = Math.max(scaleWidth,scaleHeight);

			Matrix matrix = new Matrix();
			matrix.postScale(scale,scale);

			bmp = Bitmap.createBitmap(bitmap,0,0,bitmapWidth,bitmapHeight,matrix,true);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//
		return bmp;
	}

	/**
	 * Rotate image
	 *
	 * @param angle = 90,180, 270 ....
	 * @return Bitmap
	 */
	public static Bitmap getRotate(Bitmap bitmap,float angle) {
		Bitmap bmp=null;
		try {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// create a matrix for the rotation
			Matrix matrix = new Matrix();
			// For 90 or 270 the width and height of the result are swapped.
			matrix.postRotate(angle);
			// create a new bitmap and store the rotated bitmap data
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * get Bitmap shape
	 *
	 * @param src = input image
	 * @param shape = mask shape image
	 * @return Bitmap
	 */
	public static Bitmap getShapeBitmap(Bitmap src,Bitmap shape) {
		Bitmap bm=null;
		try {
			bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(bm);
			Rect rect1 = new Rect(0,0,src.getWidth(),src.getHeight());
			Rect rect2 = new Rect(0,0,shape.getWidth(),shape.getHeight());
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setFilterBitmap(true);
			mPaint.setColor(0xFFFF0000);    // if xfermode null, draw image with this color
			//
			mCanvas.drawARGB(0, 0, 0, 0);    // clear bitmap
			// The mask is drawn first; SRC_IN then keeps src pixels only where the mask has alpha,
			// so these two draws must stay in this order. The result has src's size and the mask
			// is stretched to fit it.
			mCanvas.drawBitmap(shape, rect2, rect1, mPaint);    // draw mask bitmap
			//
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			mCanvas.drawBitmap(src, rect1, rect1, mPaint); // draw image
		} catch (Exception e) {
			e.printStackTrace();
		}
		// end
		return bm;
	}

	/**
	 * get square Bitmap shape, cut from the center of src
	 *
	 * @param src = input image
	 * @param shape = mask shape image
	 * @return Bitmap
	 */
	public static Bitmap getShapeSquareBitmap(Bitmap src,Bitmap shape) {
		Bitmap bm=null;
		try {
			int size;
			if (src.getWidth() < src.getHeight())
				size = src.getWidth();
			else
				size = src.getHeight();
			bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(bm);
			Rect rect1 = new Rect(0,0,size,size);
			Rect rect2 = new Rect(0,0,shape.getWidth(),shape.getHeight());
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setFilterBitmap(true);
			mPaint.setColor(0xFFFF0000);    // if xfermode null, draw image with this color
			//
			mCanvas.drawARGB(0, 0, 0, 0);    // clear bitmap
			mCanvas.drawBitmap(shape, rect2, rect1, mPaint);    // draw mask bitmap
			// centered square part of src
			Rect srcRect;
			if (src.getWidth() > src.getHeight()) {
				int diff = src.getWidth() - src.getHeight();
				// The crop is centred on the longer side. Example: 800x600 gives size 600, diff
				// 200 and srcRect (100,0,700,600). With an odd diff such as 801x600, the rect
				// (100,0,701,600) is 601 wide and is drawn into 600.
				srcRect = new Rect(diff/2, 0, src.getWidth() - diff/2, size);
			} else {
				int diff = src.getHeight() - src.getWidth();
				srcRect = new Rect(0, diff/2, size, src.getHeight() - diff/2);
			}
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			mCanvas.drawBitmap(src, srcRect, rect1, mPaint); // draw image
		} catch (Exception e) {
			e.printStackTrace();
		}
		// end
		return bm;
	}

	/**
	 * get Bitmap get Rounded Corner Bitmap
	 *
	 * @param src = input image
	 * @return Bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src) {
		Bitmap bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 10;
		//
		Canvas canvas = new Canvas(bm);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		//
		canvas.drawARGB(0, 0, 0, 0);    // clear bitmap
		paint.setColor(0xffff0000);    // if xfermode null, draw image with this color
		// The corner radius here is fixed at 10 px, and the mask must be drawn before the SRC_IN
		// bitmap draw.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);    // draw mask bitmap
		// border settings
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10);
		//
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint); // draw bitmap
		// end
		return bm;
	}

	/**
	 * get Rounded Bitmap with border
	 *
	 * @param src = input image
	 * @param rr = corner radius
	 * @param bw = border width
	 * @return Bitmap
	 */
	public static Bitmap getRoundedBitmap(Bitmap src,float rr,float bw) {
		Bitmap bm=null;
		try {
			//
			bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
			final RectF rectF = new RectF(rect);
			//
			Canvas canvas = new Canvas(bm);
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			//
			canvas.drawARGB(0, 0, 0, 0);    // clear bitmap
			paint.setColor(0xffff0000);    // if xfermode null, draw image with this color
			canvas.drawRoundRect(rectF, rr, rr, paint);    // draw mask bitmap
			//
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, rect, rect, paint); // draw bitmap
			// draw border
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(bw);
			canvas.drawRoundRect(rectF, rr, rr, paint);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// end
		return bm;
	}

	/**
	 * get Bitmap circle
	 *
	 * @param src = input image
	 * @param borderWidth = border width
	 * @return Bitmap
	 */
	public static Bitmap getCircleBitmap(Bitmap src,float borderWidth) {
		Bitmap bmp=null;
		try {
			bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
			final RectF rectF = new RectF(rect);
			Canvas canvas = new Canvas(bmp);
			//
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			//
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xffff0000);
			// The oval fills the bitmap's rect, so a non-square src gives an ellipse instead of a
			// circle.
			canvas.drawOval(rectF, paint);
			//
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, rect, rect, paint);
			// draw border
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			canvas.drawOval(rectF, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//
		return bmp;
	}

	/**
	 * get Bitmap text to bitmap, using the asset font
	 *
	 * @param text = input text
	 * @param textSize, textColor
	 * @return Bitmap
	 */
	public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
		Paint paint = new Paint();
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Vnthfap3.ttf");
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setTypeface(tf);
		paint.setShadowLayer(3f, 3f, 3f, Color.BLACK);

		// Truncating -ascent plus the padding gives the baseline. Example: ascent -30 and descent
		// 8 give baseline 40 and height (int)(40+8+10.5) = 58.
		float baseline = (int) (-paint.ascent() + 10.5f); // ascent() is negative
		int width = (int) (paint.measureText(text) + 10.5f); // round
		int height = (int) (baseline + paint.descent() + 10.5f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		canvas.drawText(text, 0, baseline, paint);
		return image;
	}

	public static Bitmap text2Bitmap(String text, Typeface typeface, int textColor, Bitmap frame, boolean shadow) {
		Bitmap bmp = null;
		try {
			Canvas canvas=null;

			Paint paint = new Paint();
			paint.setTextSize(48);
			paint.setColor(textColor);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			if(typeface!=null)
				paint.setTypeface(typeface);
			if(shadow)
				paint.setShadowLayer(1f,1f,1f,Color.BLACK);

			int w = (int)(paint.measureText(text) + 10.5f);
			float baseline = (int)(- paint.ascent() + 10.5f);
			int h = (int)(baseline + paint.descent() + 10.5f);
			int offsetX=5;
			if(frame!=null) {
				// With a frame, a quarter of the text width is added on each side and a third of
				// the height above and below. Example: w=200, h=80 gives offsetX 55, w 300,
				// baseline +26 and h 132, and the frame is stretched over the whole bitmap.
				offsetX = 5+w/4;
				w = w + 2*(w/4);
				baseline += h/3;
				h += 2*(h/3);
			}
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bmp);
			if(frame!=null) {
				try {
					canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()),
							new Rect(0, 0, w, h), paint);
				}catch (Exception e){e.printStackTrace();}
			}
			canvas.drawText(text,offsetX,baseline,paint);
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	/**
	 * get Bitmap text to bitmap, with margins around the text
	 *
	 * @param text = input text
	 * @param typeface = font, may be null
	 * @param textColor, shadow
	 * @return Bitmap
	 */
	public static Bitmap text2Bitmap(String text, Typeface typeface, int textColor, boolean shadow) {
		Bitmap bmp = null;
		try {
			Canvas canvas=null;

			Paint paint = new Paint();
			paint.setTextSize(60);
			paint.setColor(textColor);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			if(typeface!=null)
				paint.setTypeface(typeface);
			if(shadow)
				paint.setShadowLayer(1f,1f,1f,Color.BLACK);

			int w = (int)(paint.measureText(text) + 10f);
			float baseline = (int)(- paint.ascent() + 10f);
			int h = (int)(baseline + paint.descent() + 10f);
			// An eighth of the width is added on each side and a quarter of the height above and
			// below. Example: w=200, h=80 gives offsetX 35, w 250, baseline +20 and h 120.
			int offsetX = 10 + w/8;
			//
			w = w + 2*(w/8);
			baseline += h/4;
			h += 2*(h/4);
			//
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bmp);
			canvas.drawText(text,offsetX,baseline,paint);
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	/**
	 * get Bitmap with text drawn on an arc, using the asset font
	 *
	 * @param text = input text
	 * @param textColor
	 * @return Bitmap
	 */
	public static Bitmap text2ArcBitmap(String text, int textColor) {
		Bitmap bmp=null;
		try {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Vnthfap3.ttf");
			Paint paint = new Paint();
			paint.setTextSize(72);
			paint.setColor(textColor);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			paint.setTypeface(tf);
			paint.setShadowLayer(3f, 3f, 3f, Color.BLACK);

			Path path = new Path();
			int imageWidth = 500;
			int imageHeight = 400;
			float rectCX = imageWidth / 2;
			float rectCY = imageHeight / 2;
			float diameter = imageHeight;
			RectF rectf = new RectF();
			// A 400 px circle is centred in the 500x400 area (rect 50,0,450,400). Starting at -180
			// and sweeping 180 traces the upper half from left to right.
			rectf.set(rectCX - diameter / 2, rectCY - diameter / 2, rectCX + diameter / 2, rectCY + diameter / 2);
			float sweepAngle = 180f; // text-onpath
			float startingAngle = -180f;
			path.addArc(rectf, startingAngle, sweepAngle);

			bmp = Bitmap.createBitmap(imageWidth + 50, imageHeight + 50, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			// draw text_on path
			canvas.drawTextOnPath(text, path, 10, 50, paint);
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	/**
	 * get Bitmap overlay
	 *
	 * @param src = input image, frame is drawn onto it
	 * @return Bitmap
	 */
	public static Bitmap getOverlayBitmap(Bitmap src,Bitmap frame) {
		try {
			Rect r1 = new Rect(0,0,src.getWidth(),src.getHeight());
			Rect r2 = new Rect(0,0,frame.getWidth(),frame.getHeight());

			// The frame is drawn straight into src, so src must be mutable and the returned object
			// is src itself. Alpha 100 of 255 blends the frame at roughly 39%.
			Canvas canvas = new Canvas(src);
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			p.setAlpha(100);

			canvas.drawBitmap(frame, r2, r1, p);
		}catch (Exception e){e.printStackTrace();}
		//
		return src;
	}

	/**
	 * get flipped Bitmap
	 *
	 * @param flag = 0: vertical flip, 1: horizontal flip
	 * @return Bitmap
	 */
	public static Bitmap getFlipBitmap(Bitmap bitmap,int flag) {
		Log.d(TAG,"# getFlipBitmap ...");
		Bitmap bmp=null;
		try {
			//
			Matrix matrix = new Matrix();
			// Any flag other than 0 or 1 leaves the matrix as identity, so no flip is applied.
			if(flag==0) matrix.preScale(1.0f, -1.0f);
			else if(flag==1) {
				matrix.preScale(-1.0f, 1.0f);
			}
			// create a new bitmap from source, applying the matrix
			bmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
		}catch (Exception e){e.printStackTrace();}
		//
		return bmp;
	}

	//./////////////// src masked by dst ////////////
	public static Bitmap getMaskSrcBitmap(Bitmap src,Bitmap dst) {
		Bitmap bmp=null;
		try {
			// The output takes dst's size, and src is stretched to cover it before SRC_IN keeps it
			// only where dst has alpha.
			bmp = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_8888);
			//
			Canvas mCanvas = new Canvas(bmp);
			Rect rect1 = new Rect(0,0,dst.getWidth(),dst.getHeight());
			Rect rect2 = new Rect(0,0,src.getWidth(),src.getHeight());
			//
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setFilterBitmap(true);
			mPaint.setColor(0xFFFF0000);    // if xfermode null, draw image with this color
			//
			mCanvas.drawARGB(0, 0, 0, 0);    // clear bitmap
			mCanvas.drawBitmap(dst, rect1, rect1, mPaint);    // draw mask bitmap
			//
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			mCanvas.drawBitmap(src, rect2, rect1, mPaint); // draw image
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	/**
	 * invert pixel (alpha and color channels)
	 *
	 * @param bitmap = mutable bitmap, changed in place
	 */
	public static void invert(Bitmap bitmap) {
		try {
			int A, R, G, B;
			int pixelColor;
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixelColor = bitmap.getPixel(x, y);
					// Alpha is inverted along with the colour, so opaque pixels become fully
					// transparent. Example: 0xFF102030 becomes 0x00EFDFCF. The bitmap must be
					// mutable, or setPixel throws and the loop stops at the first pixel.
					A = 255 - Color.alpha(pixelColor);
					R = 255 - Color.red(pixelColor);
					G = 255 - Color.green(pixelColor);
					B = 255 - Color.blue(pixelColor);
					bitmap.setPixel(x, y, Color.argb(A, R, G, B));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get absolute path from Uri
	 *
	 * @param uri
	 * @return absolute path from Uri
	 */
	public static String getAbsolutePathFromUri(Uri uri){
		String[] projection = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME
		};
		//get file uri
		String puri = uri.toString();
		// URIs from the com.android.gallery3d provider are rewritten to the
		// com.google.android.gallery3d authority before the query.
		if(puri.startsWith("content://com.android.gallery3d.provider")) {
			puri = puri.replace("com.android.gallery3d","com.google.android.gallery3d");
			uri = Uri.parse(puri);
		}
		Cursor cursor = context.getContentResolver().query(uri,projection,null,null,null);
		cursor.moveToFirst();
		String filePath = null;
		if(uri.toString().startsWith("content://com.google.android.gallery3d") ||
				uri.toString().startsWith("content://com.google.android.apps.photos.content") ||
				uri.toString().startsWith("content://com.android.providers.media.documents"))
			filePath = uri.toString();
		else {
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				filePath = cursor.getString(column_index);
			}catch (Exception e){e.printStackTrace();}
		}
		//
		cursor.close();

		return filePath;
	}

	/**
	 * get bitmap from content uri
	 *
	 * @param uri = uri address
	 * @return bitmap
	 */
	public static Bitmap getBitmapGalleryURI(Uri uri,int reqWidth, int reqHeight) {
		Log.d(TAG, "# getBitmapGalleryURI " + uri.toString());
		Bitmap bmp=null;
		try {
			int sampleSize = 1;
			if(reqWidth>0 && reqHeight>0) {
				try {
					InputStream stream = context.getContentResolver().openInputStream(uri);
					//
					sampleSize = calcSampleSize(stream,reqWidth,reqHeight);
					//
					stream.close();
				}catch (Exception e){e.printStackTrace();}
			}

			//
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable=true;
			//
			InputStream stream = context.getContentResolver().openInputStream(uri);
			//
			bmp = BitmapFactory.decodeStream(stream, null, options);
			//
			stream.close();
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	/**
	 * Write bitmap into file as png format
	 *
	 * @param bitmap
	 * @param pathName = path file
	 * @return true on success
	 */
	public static boolean saveBitmapPNG(Bitmap bitmap, String pathName) {
		try {
			File file = new File(pathName);
			if (file.exists())
				file.delete();
			//
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Write bitmap into file as png format
	 *
	 * @param bmp
	 * @param pathName = path file
	 * @param quality = compress quality (0-100)
	 * @return true on success
	 */
	public static boolean saveBitmapQualityPNG(Bitmap bmp, String pathName, int quality) {
		try {
			File file = new File(pathName);
			if (file.exists())
				file.delete();
			//
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, quality, out);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Write bitmap into file as jpg format
	 *
	 * @param bitmap
	 * @param pathName = path file
	 * @return true on success
	 */
	public static boolean saveBitmapJPG(Bitmap bitmap, String pathName) {
		try {
			File file = new File(pathName);
			if (file.exists())
				file.delete();
			//
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// check that file path is valid image , did not open bitmap
	public static boolean isValidImage(String filePath) {
		boolean is = false;
		//
		try {
			File file = new File(filePath);
			if(!file.exists()) return false;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode reads just the header, so no pixel memory is allocated; an
			// unreadable file leaves the sizes non-positive and the method returns false.
			BitmapFactory.decodeFile(filePath, options);
			if (options.outWidth>0 && options.outHeight>0) is = true;
		}catch (Exception e){e.printStackTrace();}
		//
		return is;
	}

	// append a faded, mirrored copy of the lower half below the bitmap
	public static Bitmap applyReflection(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1.0f, -1.0f);
		int halfHeight = height / 2;
		Bitmap reflection = Bitmap.createBitmap(src, 0, halfHeight, width, halfHeight, matrix, false);
		// The output is height + height/2 tall. Example: 200x100 gives a 200x150 bitmap with the
		// image in rows 0-99, a 4 px gap from the default paint, and the mirrored lower half from
		// row 104, whose last 4 rows fall past the bottom edge.
		Bitmap bmp = Bitmap.createBitmap(width, halfHeight + height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(src, 0, 0, null);
		// gap between image and reflection
		Paint gapPaint = new Paint();
		float reflectionTop = height + 4;
		canvas.drawRect(0, height, width, reflectionTop, gapPaint);
		canvas.drawBitmap(reflection, 0, reflectionTop, null);
		// fade out the reflection
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, src.getHeight(), 0, bmp.getHeight() + 4, 0x70ffffff,
				0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN scales what is already drawn by the gradient alpha, fading the gap and reflection
		// from 0x70 down to fully transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bmp.getHeight() + 4, paint);
		return bmp;
	}

	public static void flipV(Bitmap src) {
		try {
			int dstWidth = src.getWidth();
			int dstHeight = src.getHeight();
			int bottomRow, topRow;
			//
			int[] pixelsTop = new int[dstWidth];
			int[] pixelsBot = new int[dstWidth];
			// Rows are swapped pairwise from the outside in, so for an odd height the middle row
			// stays put. The bitmap must be mutable.
			for (int i = 0; i < dstHeight / 2; i++) {

				bottomRow = dstHeight - i - 1;
				topRow = i;
				// get pixel
				src.getPixels(pixelsTop, 0, dstWidth, 0, topRow, dstWidth, 1);
				src.getPixels(pixelsBot, 0, dstWidth, 0, bottomRow, dstWidth, 1);
				// set pixel
				src.setPixels(pixelsBot, 0, dstWidth, 0, topRow, dstWidth, 1);
				src.setPixels(pixelsTop, 0, dstWidth, 0, bottomRow, dstWidth, 1);
			}
		}catch (Exception e){e.printStackTrace();}
	}

	public static void flipH(Bitmap src) {
		try {
			int dstWidth = src.getWidth();
			int dstHeight = src.getHeight();
			int leftCol, rightCol;
			//
			int[] pixelsRow = new int[dstWidth];
			int rowColor = 0;
			for (int i = 0; i < dstHeight; i++) {
				src.getPixels(pixelsRow, 0, dstWidth, 0, i, dstWidth, 1);
				// Each row is reversed in its buffer and written back; for an odd width the middle
				// pixel stays put.
				for (int j = 0; j < dstWidth / 2; j++) {
					leftCol = j;
					rightCol = dstWidth - j - 1;
					//
					rowColor = pixelsRow[leftCol];
					pixelsRow[leftCol] = pixelsRow[rightCol];
					pixelsRow[rightCol] = rowColor;
				}
				src.setPixels(pixelsRow, 0, dstWidth, 0, i, dstWidth, 1);
			}
		}catch (Exception e){e.printStackTrace();}
	}

	/*
	* correct the image by its EXIF orientation
	 */
	public static Bitmap modifyOrientation(Bitmap bitmap, String imagePath) {
		Bitmap res = bitmap;
		try {
			ExifInterface ei = new ExifInterface(imagePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					flipH(bitmap);
					return bitmap;

				case ExifInterface.ORIENTATION_ROTATE_180:
					res = getRotate(bitmap, 180);
					break;

				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					flipV(bitmap);
					return bitmap;

				case ExifInterface.ORIENTATION_ROTATE_90:
					res = getRotate(bitmap, 90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					res = getRotate(bitmap, 270);
					break;

				default:
					return bitmap;
			}

			// A rotated result is a new bitmap, so the input is recycled here; after a rotation
			// callers must use only the returned bitmap. Flip cases change the input in place and
			// return that same object, and any other orientation value (transpose, transverse,
			// normal) returns the input unchanged.
			bitmap.recycle();
		}catch (Exception e){e.printStackTrace();}
		return res;
	}

	/**
	 * Get the ContentUri of saved file file.
	 *
	 * @param context
	 * @param file
	 * @return A content Uri of the file, or null in the case of failure.
	 */
	public static Uri getImageContentUri(Context context, File file) {
		Uri uri=null;
		try {
			String filePath = file.getAbsolutePath();
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=? ",
					new String[] { filePath }, null);

			// The image is matched by its DATA path. If no row exists and the file is present, a
			// new row is inserted; a missing file gives null.
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				uri = Uri.withAppendedPath(baseUri, "" + id);
				cursor.close();
			}
			else {
				if (cursor != null) cursor.close();
				if (file.exists()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filePath);
					uri = context.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
			}
		}catch (Exception e){e.printStackTrace();}
		//
		return uri;
	}

	public static boolean isExistContentUri(Context context, File file) {
		boolean is=false;
		try {
			String filePath = file.getAbsolutePath();
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=? ",
					new String[] { filePath }, null);

			// This runs the same query as getImageContentUri but never inserts a row.
			if (cursor != null && cursor.moveToFirst()) {
				is = true;
			}
			if (cursor != null) cursor.close();
		}catch (Exception e){e.printStackTrace();}
		//
		return is;
	}

	/**
	 * Create a blur-border-bitmap from source bitmap
	 *
	 * @param bmpOriginal : source bitmap
	 * @return : the blur-border-bitmap
	 */
	public static Bitmap getBlurBorderBitmap(Bitmap bmpOriginal)	{
		Bitmap dest=null;
		try {
			int outerRadius = 20;
			int innerRadius = 20;

			// 1: create new bmp
			dest = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas ca = new Canvas(dest);

			// 2: draw the alpha mask of the original in white
			Bitmap bmpAlpha = bmpOriginal.extractAlpha();
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			// The alpha-only bitmap is painted with the paint colour, so the shape appears in
			// white.
			ca.drawBitmap(bmpAlpha, 0, 0, paint);

			// 3: draw the outer blurred border
			BlurMaskFilter filter = new BlurMaskFilter(outerRadius,	BlurMaskFilter.Blur.OUTER);
			paint.setMaskFilter(filter);
			// dest keeps the original size, so the outer blur shows only where the original has
			// transparent areas; anything beyond the bounds is clipped.
			ca.drawBitmap(bmpAlpha, 0, 0, paint);

			// 4: draw the original with inner blur
			filter = new BlurMaskFilter(innerRadius,BlurMaskFilter.Blur.INNER);
			paint.setMaskFilter(filter);
			ca.drawBitmap(bmpOriginal, 0, 0, paint);
			bmpAlpha.recycle();
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dest;
	}

	public static Bitmap getGlowingBorderBitmap(Bitmap src) {
		Bitmap bmp=null;
		try {
			int outerRadius = 4;
			int innerRadius = 2;

			// The output grows by outerRadius on each side. Example: 100x100 gives 108x108.
			bmp = Bitmap.createBitmap(src.getWidth() + 2*outerRadius,
					src.getHeight() + 2*outerRadius, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			//
			Bitmap bs = src.extractAlpha();
			//
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(true);
			p.setFilterBitmap(true);
			p.setColor(Color.WHITE);

			Rect rSrc = new Rect(innerRadius, innerRadius, src.getWidth() + innerRadius,
					src.getHeight() + innerRadius);
			Rect rDst = new Rect(0, 0, src.getWidth() + 2*outerRadius, src.getHeight() + 2*outerRadius);

			// The white alpha mask is stretched to the full output first; src is drawn over it
			// afterwards, so only the margin around src stays white.
			canvas.drawBitmap(bs, rSrc, rDst, p);

			canvas.drawBitmap(src, innerRadius, innerRadius, p);

			//
			bs.recycle();
			System.gc();
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	// draw the bitmap over a white blurred glow of its alpha mask
	public static Bitmap getHighlightBitmap(Bitmap src) {
		Bitmap bmp=null;
		try {
			// A 15 px margin on each side adds 30 to both dimensions; a blur spread wider than 15
			// px is clipped at the edges.
			bmp = Bitmap.createBitmap(src.getWidth() + 30, src.getHeight() + 30, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			//
			Paint blurPaint = new Paint();
			blurPaint.setMaskFilter(new BlurMaskFilter(AppUtil.dp2Px(8.0f), BlurMaskFilter.Blur.NORMAL));
			int[] offsetXY = new int[2];
			// extractAlpha with a blur paint returns a larger mask and writes into offsetXY the
			// offset that aligns it with src. Adding the 15 px margin keeps the glow centred under
			// src drawn at (15,15).
			Bitmap glow = src.extractAlpha(blurPaint, offsetXY);
			Paint glowPaint = new Paint();
			glowPaint.setColor(Color.WHITE);
			canvas.drawBitmap(glow, offsetXY[0] + 15, offsetXY[1] + 15, glowPaint);
			float margin = 15;
			canvas.drawBitmap(src, margin, margin, null);
			//
			glow.recycle();
			System.gc();
		}catch (Exception e){e.printStackTrace();}
		return bmp;
	}

	/**
	 * All members are static, so the instance carries no state of its own.
	 */
	public static BitmapHelper getInstance() {
		if (instance == null)
			instance = new BitmapHelper();
		return instance;
	}

	/**
	 * Must be called before any method that uses context: textAsBitmap, text2ArcBitmap,
	 * decodeGooglePhotosMedia, decodePicasaMedia, getAbsolutePathFromUri and getBitmapGalleryURI
	 * (also reached through decodeBitmapFromURI). Without it, the methods with a try block return
	 * null, and textAsBitmap and getAbsolutePathFromUri throw.
	 */
	public static void init(Context context_) {
		context = context_;
	}
}
