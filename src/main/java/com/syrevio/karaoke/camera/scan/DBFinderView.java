/*
 * Draws a camera scan overlay: everything outside a centred square frame is shaded, and each frame
 * corner gets an L-shaped bracket. The frame is computed once at construction from the screen
 * size. onDraw paints in screen coordinates, so the shading lines up with the frame only when the
 * view fills the screen from its origin. setColor recolours the brackets, and getRect hands out
 * the frame.
 */
package com.syrevio.karaoke.camera.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.app.util.Logger;
import com.app.util.ScreenUtils;
import com.syrevio.karaoke.remote.phone.R;

public class DBFinderView extends View {
	public static final String TAG = DBFinderView.class.getSimpleName();
	private static final float DEFAUT_STROKE_WIDTH = 10f;
	/**
	 * Both bracket sizes are static and non-final; the initial thickness of 10 lasts only until
	 * the first instance's init replaces it from the finder_height dimension.
	 */
	private static int BRACKET_LENGTH = 60;
	private static int BRACKET_THICKNESS = 10;
	private Rect mFrame;
	private Context mContext;
	private Paint mPaint;
	private Paint mPaintAlpha;
	private int mScreenWidth;
	private int mScreenHeight;

	public DBFinderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public DBFinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public DBFinderView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Sets up the paints and a square finder frame centred on the screen.
	 */
	private void init() {
		// The context is cast to Activity, so building the view with any other kind of Context
		// throws ClassCastException.
		int[] screenSize = ScreenUtils.getScreenSize((Activity) mContext);
		mScreenWidth = screenSize[0];
		mScreenHeight = screenSize[1];
		// BRACKET_THICKNESS is static, so each new instance overwrites it for all instances.
		// BRACKET_LENGTH is 60 px, not density-scaled.
		BRACKET_THICKNESS = mContext.getResources().getDimensionPixelOffset(R.dimen.finder_height);
		Logger.error(TAG, "==========>BRACKET_THICKNESS="+BRACKET_THICKNESS);
		mPaint = new Paint();
		mPaint.setStrokeWidth(DEFAUT_STROKE_WIDTH);
		mPaint.setColor(Color.WHITE);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.FILL);

		mPaintAlpha = new Paint();
		// An ARGB value whose alpha byte is 0x90 gives a translucent black shade for the area
		// outside the frame.
		mPaintAlpha.setColor(Color.parseColor("#90000000"));
		mPaintAlpha.setDither(true);
		mPaintAlpha.setStyle(Paint.Style.FILL);
		
		// Side is 65% of screen height; e.g. a 1920x1080 screen gives side 702, left (1920-702)/2
		// = 609, top (1080-702)/2 = 189, right 1311, bottom 891.
		int side = (int) (mScreenHeight * 0.65f);
		int left = (mScreenWidth - side) / 2;
		int top = (mScreenHeight - side) / 2;
		int right = left + side;
		int bottom = top + side;
		mFrame = new Rect(left,top,right,bottom);
	}
	
	/**
	 * Sets the colour of the frame corners and redraws.
	 */
	public void setColor(int color) {
		// Only the corner brackets use mPaint; the shaded surround keeps mPaintAlpha.
		mPaint.setColor(color);
		invalidate();
	}

	/**
	 * Returns the field itself, so a caller that changes it moves the frame drawn on the next
	 * onDraw.
	 */
	public Rect getRect(){
		return mFrame;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Four non-overlapping rectangles tile the area outside the frame: full-width bands above
		// and below, and side strips at frame height, so the shade stays even.
		canvas.drawRect(0, 0, mScreenWidth, mFrame.top, mPaintAlpha);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaintAlpha);
		canvas.drawRect(mFrame.right, mFrame.top, mScreenWidth, mFrame.bottom, mPaintAlpha);
		canvas.drawRect(0, mFrame.bottom, mScreenWidth, mScreenHeight, mPaintAlpha);
		
		// Each corner is two bars, one BRACKET_LENGTH long and BRACKET_THICKNESS thick in each
		// direction.
		// top + height() is the same as bottom, and left + width() is the same as right.
		canvas.drawRect(mFrame.left, mFrame.top, mFrame.left+BRACKET_LENGTH, mFrame.top+BRACKET_THICKNESS, mPaint);
		canvas.drawRect(mFrame.left, mFrame.top, mFrame.left+BRACKET_THICKNESS, mFrame.top+BRACKET_LENGTH, mPaint);
		
		// Bottom-left corner.
		canvas.drawRect(mFrame.left, mFrame.top+mFrame.height()-BRACKET_THICKNESS, mFrame.left+BRACKET_LENGTH, mFrame.top+mFrame.height(), mPaint);
		canvas.drawRect(mFrame.left, mFrame.top+mFrame.height()-BRACKET_LENGTH, mFrame.left+BRACKET_THICKNESS, mFrame.top+mFrame.height(), mPaint);
		
		
		// Top-right corner.
		canvas.drawRect(mFrame.left+mFrame.width()-BRACKET_LENGTH, mFrame.top, mFrame.left+mFrame.width(), mFrame.top+BRACKET_THICKNESS, mPaint);
		canvas.drawRect(mFrame.left+mFrame.width()-BRACKET_THICKNESS, mFrame.top, mFrame.left+mFrame.width(), mFrame.top+BRACKET_LENGTH, mPaint);
		
		
		// Bottom-right corner.
		canvas.drawRect(mFrame.left+mFrame.width()-BRACKET_THICKNESS, mFrame.top+mFrame.height()-BRACKET_LENGTH, mFrame.left+mFrame.width(), mFrame.top+mFrame.height(), mPaint);
		canvas.drawRect(mFrame.left+mFrame.width()-BRACKET_LENGTH, mFrame.top+mFrame.height()-BRACKET_THICKNESS, mFrame.left+mFrame.width(), mFrame.top+mFrame.height(), mPaint);
	}
}
