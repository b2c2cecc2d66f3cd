/*
 * Shows a themed, non-cancelable alert built from a fixed layout with a title, message, gray
 * button and red button. The constructor sets up the window and content. Each setter finds its
 * view by id, fills it and makes it visible, so only the parts the caller sets are forced visible.
 * Click listeners are attached separately and do not close the dialog by themselves.
 */
package com.tornelia.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

public class IceDialog extends Dialog {
    private Context context;
    private IceThemeUtils mTheme = new IceThemeUtils();

    public IceDialog(Context context) {
        super(context);
        this.context = context;
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window lets the layout's own themed background define the dialog's visible
        // shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ice_alert_dialog_layout);
        findViewById(R.id.icealertdialog).setBackgroundDrawable(mTheme.alertDialogBg(context));
        // Back presses and outside touches don't dismiss it, so dismissal is left to code such as
        // a button listener.
        setCancelable(false);
    }

    /**
     * Writes into the layout's title view; the window title is turned off above, so this overload
     * is what shows title text.
     */
    public void setTitle(String title) {
        TextView box = (TextView) findViewById(R.id.icealertdialog_title);
        box.setText(title);
        box.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        TextView box = (TextView) findViewById(R.id.icealertdialog_message);
        box.setText(message);
        box.setVisibility(View.VISIBLE);
    }

    public void setGrayButton(String value) {
        Button box = (Button) findViewById(R.id.icealertdialog_gray);
        box.setBackgroundDrawable(mTheme.buttonBgPressedSelector(context));
        box.setTextColor(mTheme.buttonTextPressedSelector(context));
        box.setText(value);
        box.setVisibility(View.VISIBLE);
    }

    public void setGrayButtonClickListener(View.OnClickListener listener) {
        Button box = (Button) findViewById(R.id.icealertdialog_gray);
        box.setOnClickListener(listener);
    }

    public void setRedButton(String value) {
        Button box = (Button) findViewById(R.id.icealertdialog_red);
        box.setBackgroundDrawable(mTheme.buttonRedBgPressedSelector(context));
        box.setText(value);
        box.setVisibility(View.VISIBLE);
    }

    public void setRedButtonClickListener(View.OnClickListener listener) {
        Button box = (Button) findViewById(R.id.icealertdialog_red);
        box.setOnClickListener(listener);
    }
}
