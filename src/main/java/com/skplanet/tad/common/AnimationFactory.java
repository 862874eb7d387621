package com.skplanet.tad.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.skplanet.tad.AdView;

/**
 * Makes the animations that bring a banner in and take the old one out.
 */
public class AnimationFactory {

	/**
	 * Every type but NONE runs for half a second.
	 */
	private static final long DURATION_MS = 500;
	private static final int SELF = Animation.RELATIVE_TO_SELF;

	/**
	 * @return the incoming banner's animation, never null; NONE gives one of no length
	 */
	public static Animation createShowAnimation(AdView.AnimationType type,
			Animation.AnimationListener listener) {
		return create(type, true, listener);
	}

	/**
	 * @return the outgoing banner's animation, never null; NONE gives one of no length
	 */
	public static Animation createHideAnimation(AdView.AnimationType type,
			Animation.AnimationListener listener) {
		return create(type, false, listener);
	}

	private static Animation create(AdView.AnimationType type, boolean show,
			Animation.AnimationListener listener) {
		// from is where the animation starts, to where it ends; showing runs towards 0 (in place)
		// and hiding away from it.
		float from = show ? 1f : 0f;
		float to = show ? 0f : -1f;
		Animation animation;
		// Worked values: showing gives from 1, to 0, hiding from 0, to -1. So FADE shows alpha 0→1
		// and hides 1→0, and ZOOM scales 0→1 and 1→0.
		switch (type) {
		case FADE:
			animation = new AlphaAnimation(1f - from, 1f + to);
			break;
		case ZOOM:
			// Scales about the view's centre (half its own width and height).
			animation = new ScaleAnimation(1f - from, 1f + to, 1f - from, 1f + to, SELF, 0.5f, SELF, 0.5f);
			break;
		case ROTATE:
			// Showing turns -360° → 0° and ends upright; hiding turns 0° → 360°.
			animation = new RotateAnimation(-360f * from, -360f * to, SELF, 0.5f, SELF, 0.5f);
			break;
		case SLIDE_FROM_RIGHT_TO_LEFT:
			// SELF values are fractions of the view's own width. Showing enters from one width to
			// the right (1 → 0); hiding leaves one width to the left (0 → -1).
			animation = new TranslateAnimation(SELF, from, SELF, to, SELF, 0f, SELF, 0f);
			break;
		case SLIDE_FROM_LEFT_TO_RIGHT:
			animation = new TranslateAnimation(SELF, -from, SELF, -to, SELF, 0f, SELF, 0f);
			break;
		case SLIDE_FROM_BOTTOM_TO_TOP:
			animation = new TranslateAnimation(SELF, 0f, SELF, 0f, SELF, from, SELF, to);
			break;
		case SLIDE_FROM_TOP_TO_BOTTOM:
			animation = new TranslateAnimation(SELF, 0f, SELF, 0f, SELF, -from, SELF, -to);
			break;
		case FLIP_HORIZONTAL:
			// Showing turns from -90° (edge-on) to 0°; hiding turns from 0° to 90° and ends
			// edge-on.
			animation = new TurnAnimation(-90f * from, -90f * to, true);
			break;
		case FLIP_VERTICAL:
			animation = new TurnAnimation(-90f * from, -90f * to, false);
			break;
		case ROTATE3D_180_HORIZONTAL:
			animation = new TurnAnimation(-180f * from, -180f * to, true);
			break;
		case ROTATE3D_180_VERTICAL:
			animation = new TurnAnimation(-180f * from, -180f * to, false);
			break;
		// NONE lands here: alpha 1 → 1 changes nothing but still carries the listener.
		default:
			animation = new AlphaAnimation(1f, 1f);
			break;
		}
		animation.setDuration(type == AdView.AnimationType.NONE ? 0 : DURATION_MS);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * Turns the view about its centre, around the vertical axis (horizontal) or the horizontal one.
	 */
	static class TurnAnimation extends Animation {

		private final float fromDegrees;
		private final float toDegrees;
		private final boolean horizontal;
		private final Camera camera = new Camera();
		private float centerX;
		private float centerY;

		TurnAnimation(float fromDegrees, float toDegrees, boolean horizontal) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.horizontal = horizontal;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The centre is taken from the view's size when the animation starts.
			// applyTransformation turns about it.
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			// The camera is reused across frames; save/restore keeps each frame's rotation from
			// adding to the last.
			camera.save();
			if (horizontal) {
				camera.rotateY(degrees);
			} else {
				camera.rotateX(degrees);
			}
			camera.getMatrix(matrix);
			camera.restore();
			// Moves the centre to the origin, rotates, then moves it back, so the turn is about
			// the centre, not the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
