package mobi.zalravo.android.anim;

import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import mobi.zalravo.android.smartliveapp.R;

/**
 * Flips a two-sided ViewAnimator (a screen and its info side) with the app's slide animations.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	/*
	 * Show the other side of viewAnimator. LEFT_RIGHT slides the new side in from the right,
	 * RIGHT_LEFT from the left.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		if (dir == FlipDirection.LEFT_RIGHT) {
			viewAnimator.setInAnimation(AnimationUtils.loadAnimation(viewAnimator.getContext(), R.anim.slide_in_right));
			viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(viewAnimator.getContext(), R.anim.slide_out_left));
			viewAnimator.showNext();
		} else {
			viewAnimator.setInAnimation(AnimationUtils.loadAnimation(viewAnimator.getContext(), R.anim.slide_in_left));
			viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(viewAnimator.getContext(), R.anim.slide_out_right));
			viewAnimator.showPrevious();
		}
	}
}
