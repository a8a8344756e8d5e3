package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.RectF;

// The photo canvas the face tools (MakeupController, MEyebrow, MEyeslib, BeautyProc, DecoJewel,
// MakeupLayer) work on: MakeupView in MakeupStudio, MEditorView in MakeupEditor.
abstract class PhotoEditorView extends MatrixImageView {
	// the screen that hosts the canvas: its intensity slider, mode button and hint text
	public interface Editor {
		void setButtonState(int index, boolean enabled);
		void setSeekBarVisible(boolean visible);
		void updateSeekBar(int intensity);
		int getSeekBarProgress();
		void showHintText(String hint);
	}
	
	/**
	 * The context given to the constructor, kept for the face tools working on this canvas.
	 */
	public Context context = null;
	public float[] landmarks = null;	// the face found on the photo, as setFaceLandmarks got it
	
	public PhotoEditorView(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * The host screen; tools reach the slider, the mode button and the hint text only through it.
	 */
	public abstract Editor getEditor();
	public abstract RectF getPhotoRect();
	/**
	 * resid is a resource id; x and y place the hint on the canvas.
	 */
	public abstract void showHint(float x, float y, int resid);
	public abstract void hideHint();
	public abstract void startTwinkle(int count);
	public abstract void resetZoom();
}
