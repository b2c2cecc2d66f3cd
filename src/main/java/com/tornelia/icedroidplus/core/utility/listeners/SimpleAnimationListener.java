package com.tornelia.icedroidplus.core.utility.listeners;

import android.view.animation.Animation;

/**
 * A view Animation listener whose callbacks all do nothing, so callers override only the ones
 * they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Override only the callbacks you need; the bodies are empty, so no super call is required.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
