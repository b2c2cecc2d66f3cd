package com.tornelia.icedroidplus.core.utility.listeners;

import android.animation.AnimatorListenerAdapter;

/**
 * An Animator listener whose callbacks all do nothing, so callers override only the ones they
 * need; the framework's AnimatorListenerAdapter already provides the empty callbacks.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
