/*
 * Shows one photo, named by a URI string in the "PhotoUri" extra, at full decode size in a
 * ZoomImageView that supports one-finger drag and two-finger pinch zoom by editing its image
 * matrix. The activity receives the touch events and forwards them to the view. After every move
 * the view keeps the image against the screen edges, or re-centres it when it has become narrower
 * than the screen. Each move reads the screen size from AppMain, not from the view. The activity
 * also shows the image size and a random comment, and the back button, the close button and the
 * back key all finish it.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;

import java.util.Random;

public class ImageViewer extends AppCompatActivity
{
	/**
	 * Set in onCreate and used as the Context for the zoom view and the Toasts; onDestroy clears
	 * it only if it still points to this activity.
	 */
	public static ImageViewer instance = null;
	public static String logTag = "ImageViewer";
	private TextView  commentView;
	public ViewGroup container;
	/**
	 * Stays null until loadPhoto decodes a bitmap, which is why onTouchEvent checks it.
	 */
	public ZoomImageView zoomView;
	
	//--------------------------------------------
	//	ZoomImageView class
	//
	class ZoomImageView extends ImageView
	{
		//--------------------------------
		//	Fields...
		//
		public Context  context = null;
		/**
		 * The decoded photo; centerImage and the edge clamping both use its size.
		 */
		public Bitmap  bitmap = null;
		//...............................
		private Matrix     matrix = new Matrix();
		/**
		 * Snapshot of the matrix at gesture start; each move rebuilds from it, so drag and zoom
		 * amounts are measured from the start and do not add up move by move.
		 */
		private Matrix     savedMatrix = new Matrix();
		/**
		 * 0 = idle, 1 = one-finger drag, 2 = pinch zoom.
		 */
		private int     mode = 0;
		private PointF  startPoint = new PointF();
		/**
		 * Midpoint of the two fingers at pinch start; the zoom scales around this fixed point.
		 */
		private PointF  pinchCenter = new PointF();
		/**
		 * Finger distance at pinch start; the zoom factor is the current distance divided by this.
		 */
		private float   lastSpacing = 1f;
		private float   lastRotation = 0;
		
		
		//------------------------------------------------
		//  calculates the middle point of the pinch gesture
		//
		private void midPoint(PointF point, MotionEvent motionEvent)
		{
			// Averages the first two pointers, so it needs an event with at least two of them.
			float x = motionEvent.getX(0) + motionEvent.getX(1);
			float y = motionEvent.getY(0) + motionEvent.getY(1);
			point.set(x / 2, y / 2);
		}
		
		
		//---------------------------------------------------
		//	touch handler
		//
		public void handleTouch(MotionEvent event)
		{
			int action = event.getAction();
			switch(action & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					// A new touch snapshots the matrix and starts a drag from this point.
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					mode = 1;
					break;
				
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture, so after a pinch the finger left down does
				// not drag until a new touch starts.
				case MotionEvent.ACTION_POINTER_UP:
					mode = 0;
					break;
				
				case MotionEvent.ACTION_POINTER_DOWN:
					// Fingers 10 px apart or closer do not start a pinch; the mode stays as it
					// was, so the first finger keeps dragging.
					lastSpacing = AppUtil.spacing(event);
					if(lastSpacing > 10f)
					{
						savedMatrix.set(matrix);
						midPoint(pinchCenter, event);
						mode = 2;
					}
					lastRotation = AppUtil.rotation(event);
					break;
				
				case MotionEvent.ACTION_MOVE:
					if(mode == 1)
					{
						// The offset from the start point is applied to the snapshot, not added to
						// the last move.
						matrix.set(savedMatrix);
						float dx = event.getX() - startPoint.x;
						float dy = event.getY() - startPoint.y;
						matrix.postTranslate(dx, dy);
						setImageMatrix(matrix);
					}
					else if(mode == 2)
					{
						float spacing = AppUtil.spacing(event);
						if(spacing > 10f)
						{
							matrix.set(savedMatrix);
							// Example: a pinch that starts at 200 px apart and is now 300 px apart
							// gives 1.5 times the snapshot's scale.
							float scale = spacing / lastSpacing;
							matrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
							setImageMatrix(matrix);
						}
					}
					//.........................................
					try
					{
						int screenW = AppMain.screenWidth;
						int screenH = AppMain.screenHeight;
						//........... image rect..........................
						float[]  matrixValues = new float[9];
						Matrix imageMatrix = getImageMatrix();
						imageMatrix.getValues(matrixValues);
						float scaleW = matrixValues[Matrix.MSCALE_X];   // get scale width
						float scaleH = matrixValues[Matrix.MSCALE_Y];  // get scale height
						int bw = bitmap.getWidth();
						int bh = bitmap.getHeight();
						int w = Math.round(bw * scaleW);
						int h = Math.round(bh * scaleH);
						// if smaller than screen's area => center image
						if(w < screenW)
						{
							// An image narrower than the screen gets a fresh centred matrix that
							// fits the screen width, and the gesture ends; nothing moves again
							// until a new touch.
							centerImage();
							mode = 0;
							return;  // exit if smaller than screen
						}
						//--- adjust left / right -----------------------
						int l = (int)matrixValues[Matrix.MTRANS_X];     // get left offset
						int t = (int)matrixValues[Matrix.MTRANS_Y];    // get top offset
						// When the image is wider than the screen, a gap on the left is closed by
						// moving the left edge to 0; otherwise a gap on the right is closed.
						// Example: screen 1080, w 1500, l −500: the right edge is at 1000, so it
						// moves 80 px right.
						if(w > screenW)   //  if width > screen width
						{
							// if left > 0...
							if(l > 0)
							{
								matrix.postTranslate(-l, 0);    // => translate to left
								setImageMatrix(matrix);
							}
							// if right < 0...
							else if(l + w < screenW)
							{
								int dx = screenW - (l + w);
								matrix.postTranslate(dx, 0); // => translate to right
								setImageMatrix(matrix);
							}
						}
						else if(l != 0)
						{
							matrix.postTranslate(-l, 0);    // => translate to left
							setImageMatrix(matrix);
						}
						//--- adjust top / bottom -----------------------
						if(h > screenH)  //  if height > screen height
						{
							// if top > 0...
							if(t > 0)
							{
								matrix.postTranslate(0, -t);    // => translate to top
								setImageMatrix(matrix);
							}
							// if bottom is above the limit...
							else if(t + h < screenH - AppUtil.dp2Px(50f))
							{
								int dy = (screenH - AppUtil.dp2Px(50f)) - (t + h);
								matrix.postTranslate(0, dy); // => translate down
								setImageMatrix(matrix);
							}
						}
						else  // h <= screenH
						{
							// if top < 0...
							if(t < 0)
							{
								matrix.postTranslate(0, -t);    // => translate to top
								setImageMatrix(matrix);
							}
							// if bottom is below the limit...
							else if(t + h > screenH - AppUtil.dp2Px(50f))
							{
								int dy = t + h - (screenH - AppUtil.dp2Px(50f));
								matrix.postTranslate(0, -dy); // => translate up
								setImageMatrix(matrix);
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// The container is redrawn after each move, whether or not anything was
					// clamped.
					container.invalidate();
					break;
				
			} // end of switch...
		}
		
		
		//---------------------------------------
		//	set and center the bitmap
		//
		public void setBitmap(Bitmap bitmap)
		{
			this.bitmap = bitmap;
			// MATRIX scale type is needed for setImageMatrix to control the drawing.
			setScaleType(ImageView.ScaleType.MATRIX);
			setImageBitmap(this.bitmap);
			
			centerImage();
			
		}
		//--------------------------------------
		//		center the bitmap
		//
		public void centerImage()
		{
			// Puts the bitmap's centre on the screen's centre, then scales around that point by
			// screenW / width, so the width fills the screen. Example: a 1080×1920 screen and a
			// 540×800 bitmap give dx 270, dy 560 and scale 2, so the image is 1080×1600 and
			// centred. Both matrices are replaced, which also drops any saved gesture state.
			matrix = new Matrix();
			savedMatrix = new Matrix();
			int screenW = AppMain.screenWidth;
			int screenH = AppMain.screenHeight;
			int dx = screenW / 2 - bitmap.getWidth() / 2;    // get left offset
			int dy = screenH / 2 - bitmap.getHeight() / 2;  // get top offset
			matrix.postTranslate(dx, dy);
			float scale_w = (float)screenW / bitmap.getWidth();
			matrix.postScale(scale_w, scale_w, screenW / 2f, screenH / 2f);  // scale at center
			setImageMatrix(matrix);
		}
		
		
		//------------------------------------------
		//	constructor for ZoomImageView
		//
		public ZoomImageView(Context context, Bitmap bitmap)
		{
			// The bitmap is set and centred at construction, so the view never shows without a
			// matrix.
			super(context);
			this.context = context;
			setBitmap(bitmap);
		}
		
	} // end of class ZoomImageView
	
	
	//--------------------------------------------
	//	init views, add listeners...
	//
	private void initViews()
	{
		// Both fields are read later: container gets the zoom view and commentView gets the random
		// comment.
		commentView = (TextView)findViewById(ViewIds.commentText);
		container = (ViewGroup)findViewById(ViewIds.photoContainer);
		
		ViewGroup tbButtonBack = (ViewGroup)findViewById(ViewIds.backButtonGroup);
		tbButtonBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
			
		});
		//.........................................................
		Button closeButton = (Button)findViewById(ViewIds.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
			
		});
		
	} // end of method initViews...
	//------------------------------------------------------
	//	load photo
	//	params:  photoUri, photoIndex
	//
	public void loadPhoto(final String photoUri, final int photoIndex)
	{
		try
		{
			// Decodes on the main thread with 0, 0 as the size request. A null URI string or any
			// other exception is caught below and ends the activity with a message.
			Uri uri = Uri.parse(photoUri);
			Bitmap bitmap = BitmapHelper.decodeBitmapFromURI(uri, 0, 0);
			//.................................................
			if(bitmap == null)
			{
				Toast.makeText(instance, "Can not load photo!", Toast.LENGTH_LONG).show();
				finish();  // exit activity
			}
			else  // bitmap is OK.
			{
				// The zoom view is created only after a successful decode and fills the container.
				zoomView = new ZoomImageView(instance, bitmap);
				RelativeLayout.LayoutParams matchParentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				container.addView(zoomView, matchParentParams);
				
				//.................................................
				TextView sizeText = (TextView)findViewById(ViewIds.imageSizeText);
				sizeText.setText(String.format("Image size: %d x %d", bitmap.getWidth(), bitmap.getHeight()));
				//.................................................
				// set random comment
				//
				String commentArr[] = {"Excellent photo!", "The photo is nice!", "Great one!", "Oh yeah, you have it!", "Wow can be stopped!", "I love this photo!", "Nice shot!"};
				// Seeded with the current time; picks one of the seven phrases, each equally
				// likely.
				Random rndCommentIndex = new Random(System.currentTimeMillis());
				int nextRnd = rndCommentIndex.nextInt(commentArr.length);
				commentView.setText(commentArr[nextRnd]);
				//...........................
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(instance, "Can not load photo!", Toast.LENGTH_LONG).show();
			finish();  // exit activity
		}
		
	} // end of loadPhoto method...
	//--------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityImageViewer);
		instance = this;
		initViews();
		//.......
		try
		{
			// get photo from Intent bundle
			Intent  intent = getIntent();
			Bundle  args = intent.getExtras();
			//
			String  mode = (String)args.get("Mode");
			String  photoFile = (String)args.get("PhotoFile");
			String imageUri = (String)args.get("PhotoUri");
			// The photo comes only from the "PhotoUri" extra; a missing extras bundle throws here,
			// shows an error and finishes the activity.
			loadPhoto(imageUri, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
			finish();
		}
		
	} // end of onCreate...
	//-----------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Detaches the zoom view and its bitmap from the layout before the activity is destroyed.
		container.removeAllViews();
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
	//-----------------------------------------------------
	//	override onKeyDown...
	//	params: keyCode, keyEvent
	//
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here and closes the viewer; other keys get the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(logTag, "### onResume().....");
		ViewGroup bannerLayout = (ViewGroup)findViewById(ViewIds.bannerLayout);
		// The banner and the interstitial are requested on every resume.
		AdsMgr.showAdsBanner(instance, bannerLayout);
		AdsMgr.showAdsInsters();
		
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(zoomView != null)  // no zoom view when the photo failed to load
			zoomView.handleTouch(event);
		return super.onTouchEvent(event);
	}
	
} // end of class ImageViewer
