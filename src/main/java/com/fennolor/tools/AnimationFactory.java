package com.fennolor.tools;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made animations, e.g. for the rows of a list's layout animation.
 */
public class AnimationFactory
{
	/**
	 * slide in from the right edge to its place, starting after delay ms
	 */
	public static Animation RightIn(long delay)
	{
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		anim.setDuration(300);
		anim.setStartOffset(delay);
		anim.setInterpolator(new DecelerateInterpolator());
		return anim;
	}
}
