/*
 * Turns raw touch events into drags of the fingers' common centre. Whenever a finger goes down or
 * up, onTouchEvent resets the stored focus. On each move it computes the new centre, stores the
 * difference in focusDelta, advances focus, and then calls the listener, which reads the delta
 * back through getFocusDelta. focusDelta is one reused object, so a caller that keeps the returned
 * point sees it change on later moves.
 */
package it.norrimex.thomann.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows the focal point of the fingers on screen (their average position) and reports how far
 * it moved since the previous event. A finger going down or up moves the focal point without any
 * drag, so it only starts a new reference point.
 */
public class MoveGestureDetector {

	/**
	 * Override onMove to follow the drag.
	 */
	public static class SimpleOnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnMoveGestureListener listener;
	private final PointF focus = new PointF();
	private final PointF focusDelta = new PointF();

	public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		this.listener = listener;
	}

	/**
	 * The focal point's move since the previous event.
	 */
	public PointF getFocusDelta() {
		return focusDelta;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The set of fingers changed: start again from the new focal point.
				setFocus(event, focus);
				break;
			case MotionEvent.ACTION_MOVE:
				PointF now = new PointF();
				setFocus(event, now);
				// Example: with focus at (100,100) and the one finger now at (130,150), the delta
				// is (30,50).
				focusDelta.set(now.x - focus.x, now.y - focus.y);
				focus.set(now);
				// Called only after focus has advanced, so the listener always sees the delta for
				// this event.
				listener.onMove(this);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Averages the fingers that stay on screen; the one lifted by ACTION_POINTER_UP is left out.
	 */
	private static void setFocus(MotionEvent event, PointF out) {
		// An ACTION_POINTER_UP event still lists the lifted finger, so its index is skipped. For
		// every other action the index is -1, which matches no pointer.
		int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				x += event.getX(i);
				y += event.getY(i);
				n++;
			}
		}
		out.set(x / n, y / n);
	}

}
