// Stand-in for the QR scanner library's com.acker.simplezxing.activity.CaptureActivity (not served by any
// registry here). There is no camera: the picture in CaptureActivity.frame stands in for the camera's
// frame. It is decoded with zxing's QRCodeReader and the text is returned in the "SCAN_RESULT" extra
// with RESULT_OK; while nothing can be read the scanner stays open, and backing out returns
// RESULT_CANCELED. The "SETTING_BUNDLE" extra's KEY_NEED_SCAN_HINT_TEXT / KEY_HINT_TEXT show a hint.
package com.acker.simplezxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR code scanner screen.
 */
public class CaptureActivity extends Activity {

    public static final String EXTRA_SETTING_BUNDLE = "SETTING_BUNDLE";
    public static final String KEY_NEED_SCAN_HINT_TEXT = "KEY_NEED_SCAN_HINT_TEXT";
    public static final String KEY_HINT_TEXT = "KEY_HINT_TEXT";
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    /**
     * What the camera sees; null when it sees nothing.
     */
    public static volatile Bitmap frame;

    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout preview = new FrameLayout(this);
        preview.setBackgroundColor(Color.BLACK);

        hintView = new TextView(this);
        hintView.setTextColor(Color.WHITE);
        hintView.setGravity(Gravity.CENTER);

        Bundle setting = getIntent().getBundleExtra(EXTRA_SETTING_BUNDLE);
        if (setting != null && setting.getBoolean(KEY_NEED_SCAN_HINT_TEXT, false)) {
            hintView.setText(setting.getString(KEY_HINT_TEXT));
        }

        preview.addView(hintView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Decodes once per resume; the real scanner reads camera frames continuously, so a frame
        // set while this screen is open is only read after it resumes again.
        String text = decode(frame);
        if (text != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_SCAN_RESULT, text);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Reads a QR code from the picture; null if there is none or it cannot be read.
     */
    static String decode(Bitmap picture) {
        if (picture == null) {
            return null;
        }

        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        try {
            Result result = new QRCodeReader().decode(bitmap);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } catch (ChecksumException e) {
            return null;
        } catch (FormatException e) {
            return null;
        }
    }
}
