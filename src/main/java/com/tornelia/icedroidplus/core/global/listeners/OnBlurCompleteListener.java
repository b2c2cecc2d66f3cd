package com.tornelia.icedroidplus.core.global.listeners;

import android.graphics.Bitmap;

/**
 * Called with the blurred copy of a bitmap.
 */
public interface OnBlurCompleteListener {
    void blurComplete(Bitmap bitmap);
}
