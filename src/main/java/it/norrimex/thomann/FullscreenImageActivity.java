/*
 * Shows one image file, taken from the imagepath extra, full screen and lets the user pinch to
 * zoom and drag it. Every touch goes to both a scale detector and a move detector: the scale
 * listener keeps the running zoom in scaleFactor and the move listener keeps a running offset, and
 * each applies its total straight to the ImageView.
 */
package it.norrimex.thomann;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import it.norrimex.thomann.multitouch.gesturedetectors.MoveGestureDetector;

public class FullscreenImageActivity extends Activity {
	
	private ScaleGestureDetector mScaleDetector;
	private MoveGestureDetector mMoveDetector;
	/**
	 * Zoom left by all finished pinches; 1 means original size.
	 */
	private float scaleFactor = 1;
	
	@SuppressLint("NewApi")
	private void newApiHide() {
		//Hides status bar and action bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		getActionBar().hide();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//Hide statusbar
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			//Hide statusbar and actionbar (newer API only)
			newApiHide();
		}
		
		setContentView(R.layout.activity_fullscreen_image);
		
		String imagepath = this.getIntent().getExtras().getString("imagepath");
		
		final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageBitmap(BitmapFactory.decodeFile(imagepath));
		
		//Init scale gesture detector
		mScaleDetector =  new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Folds the finished pinch into the stored zoom, so the next pinch starts from it.
				scaleFactor *= detector.getScaleFactor();	
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}
			
			@SuppressLint("NewApi")
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Returning false below keeps the detector's factor measured from the start of the
				// pinch, so scaleFactor times it is the full zoom: with a stored 2 and a pinch of
				// 1.5 the view is scaled to 3.
				float adjScaleFactor = scaleFactor * detector.getScaleFactor();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					imageView.setScaleX(adjScaleFactor);
					imageView.setScaleY(adjScaleFactor);
				}
				return false;
			}
		});
		
		//Init move gesture detector
		mMoveDetector =  new MoveGestureDetector(this, new MoveGestureDetector.SimpleOnMoveGestureListener() {
			private float mFocusX = 0.f;
			private float mFocusY = 0.f;
			
			@SuppressLint("NewApi")
			@Override
			public boolean onMove(MoveGestureDetector detector) {
			    // The offsets add up from 0 over every drag and are set as the view's x and y, its
			    // position within the parent.
			    PointF d = detector.getFocusDelta();
			    mFocusX += d.x;
			    mFocusY += d.y;
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	imageView.setX(mFocusX);
			    	imageView.setY(mFocusY);
			    }
			    return true;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Let the ScaleGestureDetector inspect all events.
	    mScaleDetector.onTouchEvent(event);
	    mMoveDetector.onTouchEvent(event);
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
