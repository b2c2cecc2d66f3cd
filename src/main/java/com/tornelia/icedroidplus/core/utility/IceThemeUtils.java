/*
 * Builds the app's themed Drawables and ColorStateLists in code, taking colors from attributes of
 * the current theme rather than from fixed XML selectors. Methods that need theme colors first
 * call loadStyle. loadStyle resolves 37 color attributes through getStyleAttributes into the
 * STYLE_ instance fields, falling back to the DEFAULT_ values. Small builders such as
 * rectRoundCornerActiveColor, circleGradientButton and the corner-radii helpers produce single
 * shapes, gradients and tinted icons. Higher-level methods combine these through the private
 * pressed, activated, checked and multi-state helpers, which add specific states before a wildcard
 * fallback. The STYLE_ fields are shared mutable state, overwritten by every loadStyle call with
 * the colors of the Context passed in.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;

/**
 * Its only instance state is the STYLE_ color cache. Each themed call refills that cache from the
 * Context it receives, so the values always match the theme of the most recent Context passed to a
 * loading method.
 */
public class IceThemeUtils {

    public static String TAG = "IceThemeUtils";

    /**
     * Chooses which corners get the radius in the rounded builders. ALL_CORNERS goes through
     * setCornerRadius; LEFT_CORNERS and RIGHT_CORNERS go through the eight-value arrays from
     * leftRadii and rightRadii.
     */
    public enum CornerRadiusOrientation {
        ALL_CORNERS, LEFT_CORNERS, RIGHT_CORNERS
    }

    // Style
    public static int propertyTheme = R.style.AppTheme;
    /**
     * Theme colors as ARGB ints, written only by loadStyle from values[0] to values[36] in the
     * order of its attribute array. Before the first loadStyle call they hold Java's default of 0.
     */
    private int STYLE_ANNOUNCEMENT_BG_TOP, STYLE_ANNOUNCEMENT_BG_BOTTOM,
            STYLE_ANNOUNCEMENT_BG_TOP_TRANS, STYLE_ANNOUNCEMENT_BG_BOTTOM_TRANS,
            STYLE_ANNOUNCEMENT_BG_FONT, STYLE_HEADER_BAR_BG_TOP,
            STYLE_HEADER_BAR_BG_BOTTOM, STYLE_HEADER_BAR_BG_FONT,
            STYLE_PAGE_TITLE_FONT, STYLE_SERVICES_BG_TOP,
            STYLE_SERVICES_BG_BOTTOM, STYLE_SERVICES_BG_FONT,
            STYLE_SERVICES_BG_FONT_LIGHT, STYLE_CARD_BG_TOP,
            STYLE_CARD_BG_BOTTOM, STYLE_CARD_BG_FONT, STYLE_ACTIVE_BG_TOP,
            STYLE_ACTIVE_BG_BOTTOM, STYLE_LIGHT_ACTIVE_BG_TOP,
            STYLE_LIGHT_ACTIVE_BG_BOTTOM, STYLE_ACTIVE_TEXT, STYLE_ACTIVE_BG_FONT,
            STYLE_SECTION_BG, STYLE_SECTION_BG_FONT, STYLE_SECTION_BG_FONT_LIGHT,
            STYLE_CONTENT_BG, STYLE_CONTENT_BG_FONT, STYLE_CONTENT_BG_FONT_LIGHT,
            STYLE_IMAGE_BG, STYLE_BASE_BG, STYLE_BASE_BG_FONT,
            STYLE_BASE_BG_FONT_LIGHT, STYLE_DASHBOARD_GRADIENT_TOP,
            STYLE_DASHBOARD_GRADIENT_MIDDLE, STYLE_DASHBOARD_GRADIENT_BOTTOM,
            STYLE_DASHBOARD_BG_FONT, STYLE_DASHBOARD_BG_FONT_LIGHT;

    /**
     * Fallback colors that loadStyle hands to TypedArray.getColor when the theme does not define
     * the matching attribute. Their position in the defaultColors array, not their names, decides
     * which attribute each one backs.
     */
    public final int DEFAULT_ANNOUNCEMENT_BG_TOP = 0x222222;
    public final int DEFAULT_ANNOUNCEMENT_BG_BOTTOM = 0x222222;
    public final int DEFAULT_ANNOUNCEMENT_BG_TOP_TRANS = 0x80222222;
    public final int DEFAULT_ANNOUNCEMENT_BG_BOTTOM_TRANS = 0x80222222;
    public final int DEFAULT_ANNOUNCEMENT_BG_FONT = 0xFFFFFF;
    public final int DEFAULT_HEADER_BAR_BG_TOP = 0x446688;
    public final int DEFAULT_HEADER_BAR_BG_BOTTOM = 0x113355;
    public final int DEFAULT_HEADER_BAR_BG_FONT = 0xFFFFFF;
    public final int DEFAULT_PAGE_TITLE_FONT = 0xFFFFFF;
    public final int DEFAULT_SERVICES_BG_TOP = 0xEAEEF2;
    public final int DEFAULT_SERVICES_BG_BOTTOM = 0xEAEEF2;
    public final int DEFAULT_SERVICES_BG_FONT = 0x333333;
    public final int DEFAULT_SERVICES_BG_FONT_LIGHT = 0x40333333;
    public final int DEFAULT_CARD_BG_TOP = 0xFFFFFF;
    public final int DEFAULT_CARD_BG_BOTTOM = 0xFFFFFF;
    public final int DEFAULT_CARD_BG_FONT = 0x333333;
    public final int DEFAULT_ACTIVE_BG_TOP = 0x44BBFF;
    public final int DEFAULT_ACTIVE_BG_BOTTOM = 0x44BBFF;
    public final int DEFAULT_LIGHT_ACTIVE_BG_TOP = 0x4D44BBFF;
    public final int DEFAULT_LIGHT_ACTIVE_BG_BOTTOM = 0x4D44BBFF;
    public final int DEFAULT_ACTIVE_TEXT = 0x44BBFF;
    public final int DEFAULT_ACTIVE_BG_FONT = 0xFFFFFF;
    public final int DEFAULT_SECTION_BG = 0xEAEEF2;
    public final int DEFAULT_SECTION_BG_FONT = 0x333333;
    public final int DEFAULT_SECTION_BG_FONT_LIGHT = 0x40333333;
    public final int DEFAULT_CONTENT_BG = 0xFFFFFF;
    public final int DEFAULT_CONTENT_BG_FONT = 0x333333;
    public final int DEFAULT_CONTENT_BG_FONT_LIGHT = 0x40333333;
    public final int DEFAULT_IMAGE_BG = 0x333333;
    public final int DEFAULT_BASE_BG = 0x333333;
    public final int DEFAULT_BASE_BG_FONT = 0xFFFFFF;
    public final int DEFAULT_BASE_BG_FONT_LIGHT = 0x40FFFFFF;
    public final int DEFAULT_DASHBOARD_GRADIENT_TOP = 0x80000000;
    public final int DEFAULT_DASHBOARD_GRADIENT_MIDDLE = 0xCD000000;
    public final int DEFAULT_DASHBOARD_GRADIENT_BOTTOM = 0xFF000000;
    public final int DEFAULT_DASHBOARD_BG_FONT = 0xFFFFFF00;
    public final int DEFAULT_DASHBOARD_BG_FONT_LIGHT = 0x80FFFFFF;

    // --------------------------------------- //
    // ----------- Colored Shapes ------------ //
    // --------------------------------------- //

    public Drawable messageIndicatorLight(Context context) {
        // Refreshes the STYLE_ fields so the gradient uses the current theme's active colors. This
        // shape is the activated face in messageIndicatorSelector.
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM});
        // The 20 dp radius goes through dpToPx, so the pixel radius follows the screen's xdpi. At
        // an xdpi of 320 it becomes 40 px.
        shape.setCornerRadius(dpToPx(context, 20));
        return shape;
    }

    /**
     * A solid base-background fill with the same 20 dp radius as messageIndicatorLight, so both
     * faces of messageIndicatorSelector share one outline.
     */
    public Drawable messageIndicatorDark(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(STYLE_BASE_BG);
        shape.setCornerRadius(dpToPx(context, 20));
        return shape;
    }

    /**
     * Delegates with a 3 dp radius on every corner, the same default the other rounded builders
     * use.
     */
    public Drawable rectRoundCornerActiveColor(Context context) {
        return rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS);
    }

    /**
     * Builds the active-color vertical gradient and rounds the corners chosen by orientation.
     * radiusDpi is converted through dpToPx, so 0 yields square corners.
     */
    public Drawable rectRoundCornerActiveColor(Context context, int radiusDpi,
                                               CornerRadiusOrientation orientation) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM});

        // ALL_CORNERS sets one uniform radius. LEFT_CORNERS and RIGHT_CORNERS pass a radii array
        // that rounds only the two corners on that side, leaving the opposite side square.
        switch (orientation) {
            case ALL_CORNERS:
                shape.setCornerRadius(dpToPx(context, radiusDpi));
                break;
            case LEFT_CORNERS:
                shape.setCornerRadii(leftRadii(context, radiusDpi));
                break;
            case RIGHT_CORNERS:
                shape.setCornerRadii(rightRadii(context, radiusDpi));
                break;
        }

        return shape;
    }

    /**
     * The same two-color active gradient as rectRoundCornerActiveColor but with no radius.
     * buttonLightBgCenterCheckedSelector uses it as the square checked face.
     */
    public Drawable rectActiveColor(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM});
    }

    /**
     * Runs from the light active color at the top to the white resource color at the bottom. It is
     * outlined by a 1 dp stroke in the active bottom color and rounded by 3 dp. editBoxActive puts
     * white behind it, so any alpha in the light color blends against white.
     */
    public Drawable rectRoundCornerActiveColorForm(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_LIGHT_ACTIVE_BG_BOTTOM, getColor(context, R.color.white)});
        shape.setStroke(dpToPx(context, 1), STYLE_ACTIVE_BG_BOTTOM);
        shape.setCornerRadius(dpToPx(context, 3));
        return shape;
    }

    /**
     * Draws the active gradient as an oval. With no size set it fills whatever bounds it is given,
     * so a non-square view gets an ellipse.
     */
    public Drawable circleActiveButton(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM});
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }

    // -------------------------------------- //
    // ----------- Drawable Image ------------//
    // -------------------------------------- //

    public Drawable iconFolioSelector(Context context) {
        // Builds a three-state icon by tinting bitmaps. On tablets the default face starts from
        // ic_folio; on other devices it starts from ic_folio_active. The pressed and activated
        // faces always start from ic_folio_active. Activated comes before pressed in the arrays,
        // and the selector keeps that order, so an activated icon keeps its activated tint while
        // pressed.
        loadStyle(context);

        int iconResId;
        if (Utility.isTabletDevice(context))
            iconResId = R.drawable.ic_folio;
        else
            iconResId = R.drawable.ic_folio_active;

        // Create the base default icon
        Bitmap bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        // Draws the decoded icon into a new ARGB_8888 bitmap of the same size through a paint
        // whose SRC_ATOP filter applies the base font color only where the icon has pixels. The
        // icon's shape stays and its transparent areas stay transparent.
        Bitmap bitmapResultNormal = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasNormal = new Canvas(bitmapResultNormal);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
        canvasNormal.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable defaultState = new BitmapDrawable(bitmapResultNormal);

        // Create the pressed state dark icon
        iconResId = R.drawable.ic_folio_active;
        // Decodes the active icon again, so the pressed and activated faces share it on every
        // device type.
        bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultPressed = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasPressed = new Canvas(bitmapResultPressed);
        paint = new Paint();
        // The pressed face is tinted with the active bottom color, the same color the active
        // backgrounds end in.
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
        canvasPressed.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable statePressed = new BitmapDrawable(bitmapResultPressed);

        // Create the active state light icon
        paint = new Paint();
        // Reuses bitmapDefault, which now holds the active icon decoded above, so no third decode
        // is needed. Only the tint differs: this face takes the active font color.
        Bitmap bitmapResultSelected = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasSelected = new Canvas(bitmapResultSelected);
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
        canvasSelected.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable stateSelected = new BitmapDrawable(bitmapResultSelected);

        // Assemble state
        return multiStateSelector(new int[]{android.R.attr.state_activated,
                        android.R.attr.state_pressed},
                new Drawable[]{stateSelected, statePressed},
                defaultState);
    }

    /**
     * Same three-tint pipeline as iconFolioSelector, applied to the language icon. The tablet
     * default comes from ic_language and the phone default from ic_language_active. Pressed is
     * tinted with the active bottom color and activated with the active font color.
     */
    public Drawable iconLanguageSelector(Context context) {
        loadStyle(context);

        int iconResId;
        if (Utility.isTabletDevice(context))
            iconResId = R.drawable.ic_language;
        else
            iconResId = R.drawable.ic_language_active;

        // Create the base default icon
        Bitmap bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultNormal = Bitmap.createBitmap(bitmapDefault.getWidth(), bitmapDefault.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvasNormal = new Canvas(bitmapResultNormal);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
        canvasNormal.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable defaultState = new BitmapDrawable(bitmapResultNormal);

        // Create the pressed state dark icon
        iconResId = R.drawable.ic_language_active;
        // This single decode feeds both the pressed bitmap and the activated bitmap built after
        // it.
        bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultPressed = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasPressed = new Canvas(bitmapResultPressed);
        paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
        canvasPressed.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable statePressed = new BitmapDrawable(bitmapResultPressed);

        // Create the active state light icon
        paint = new Paint();
        Bitmap bitmapResultSelected = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasSelected = new Canvas(bitmapResultSelected);
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
        canvasSelected.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable stateSelected = new BitmapDrawable(bitmapResultSelected);

        // Assemble state
        return multiStateSelector(new int[]{android.R.attr.state_activated,
                        android.R.attr.state_pressed},
                new Drawable[]{stateSelected, statePressed},
                defaultState);
    }

    /**
     * Same three-tint pipeline as iconFolioSelector, applied to the messages icon. Only the
     * default face depends on Utility.isTabletDevice; pressed and activated always start from
     * ic_messages_active.
     */
    public Drawable iconMessagesSelector(Context context) {
        loadStyle(context);

        int iconResId;
        if (Utility.isTabletDevice(context))
            iconResId = R.drawable.ic_messages;
        else
            iconResId = R.drawable.ic_messages_active;

        // Create the base default icon
        Bitmap bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultNormal = Bitmap.createBitmap(bitmapDefault.getWidth(), bitmapDefault.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvasNormal = new Canvas(bitmapResultNormal);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
        canvasNormal.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable defaultState = new BitmapDrawable(bitmapResultNormal);

        // Create the pressed state dark icon
        iconResId = R.drawable.ic_messages_active;
        // The active icon decoded here becomes the source for both the pressed and activated
        // faces.
        bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultPressed = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasPressed = new Canvas(bitmapResultPressed);
        paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
        canvasPressed.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable statePressed = new BitmapDrawable(bitmapResultPressed);

        // Create the active state light icon
        paint = new Paint();
        Bitmap bitmapResultSelected = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasSelected = new Canvas(bitmapResultSelected);
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
        canvasSelected.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable stateSelected = new BitmapDrawable(bitmapResultSelected);

        // Assemble state
        return multiStateSelector(new int[]{android.R.attr.state_activated,
                        android.R.attr.state_pressed},
                new Drawable[]{stateSelected, statePressed},
                defaultState);
    }

    /**
     * Same three-tint pipeline as iconFolioSelector, applied to the requests icon, with activated
     * taking precedence over pressed in the resulting selector.
     */
    public Drawable iconRequestselector(Context context) {
        loadStyle(context);

        int iconResId;
        if (Utility.isTabletDevice(context))
            iconResId = R.drawable.ic_requests;
        else
            iconResId = R.drawable.ic_requests_active;

        // Create the base default icon
        Bitmap bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultNormal = Bitmap.createBitmap(bitmapDefault.getWidth(), bitmapDefault.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvasNormal = new Canvas(bitmapResultNormal);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
        canvasNormal.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable defaultState = new BitmapDrawable(bitmapResultNormal);

        // Create the pressed state dark icon
        iconResId = R.drawable.ic_requests_active;
        // Pressed and activated share this decode of ic_requests_active.
        bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultPressed = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasPressed = new Canvas(bitmapResultPressed);
        paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
        canvasPressed.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable statePressed = new BitmapDrawable(bitmapResultPressed);

        // Create the active state light icon
        paint = new Paint();
        Bitmap bitmapResultSelected = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasSelected = new Canvas(bitmapResultSelected);
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
        canvasSelected.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable stateSelected = new BitmapDrawable(bitmapResultSelected);

        // Assemble state
        return multiStateSelector(new int[]{android.R.attr.state_activated,
                        android.R.attr.state_pressed},
                new Drawable[]{stateSelected, statePressed},
                defaultState);
    }

    /**
     * Same three-tint pipeline as iconFolioSelector, applied to the settings icon. The tablet
     * default starts from ic_settings, the phone default from ic_settings_active.
     */
    public Drawable iconSettingsSelector(Context context) {
        loadStyle(context);

        int iconResId;
        if (Utility.isTabletDevice(context))
            iconResId = R.drawable.ic_settings;
        else
            iconResId = R.drawable.ic_settings_active;

        // Create the base default icon
        Bitmap bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultNormal = Bitmap.createBitmap(bitmapDefault.getWidth(), bitmapDefault.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvasNormal = new Canvas(bitmapResultNormal);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_BASE_BG_FONT, Mode.SRC_ATOP));
        canvasNormal.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable defaultState = new BitmapDrawable(bitmapResultNormal);

        // Create the pressed state dark icon
        iconResId = R.drawable.ic_settings_active;
        // The active settings icon decoded here is tinted twice below, once per non-default state.
        bitmapDefault = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap bitmapResultPressed = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasPressed = new Canvas(bitmapResultPressed);
        paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_BOTTOM, Mode.SRC_ATOP));
        canvasPressed.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable statePressed = new BitmapDrawable(bitmapResultPressed);

        // Create the active state light icon
        paint = new Paint();
        Bitmap bitmapResultSelected = Bitmap.createBitmap(bitmapDefault.getWidth(),
                bitmapDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasSelected = new Canvas(bitmapResultSelected);
        paint.setColorFilter(new PorterDuffColorFilter(STYLE_ACTIVE_BG_FONT, Mode.SRC_ATOP));
        canvasSelected.drawBitmap(bitmapDefault, 0, 0, paint);
        Drawable stateSelected = new BitmapDrawable(bitmapResultSelected);

        // Assemble state
        return multiStateSelector(new int[]{android.R.attr.state_activated,
                        android.R.attr.state_pressed},
                new Drawable[]{stateSelected, statePressed},
                defaultState);
    }

    /**
     * Pairs the neutral gradient circle and the alarm-off glyph as the default face with the
     * active circle and the alarm-on glyph as the other face. Each face is a LayerDrawable, which
     * draws the circle first and the glyph over it.
     */
    public Drawable alarmIconSelector(Context context) {

        Drawable defaultStateBg = circleGradientButton(context);
        // The 2 dp inset on every side shrinks the glyph's drawing rectangle so the glyph sits
        // inside the circle's bounds.
        Drawable defaultStateIcon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.alarm_off_icon),
                dpToPx(context, 2),
                dpToPx(context, 2),
                dpToPx(context, 2),
                dpToPx(context, 2));

        Drawable defaultState = new LayerDrawable(new Drawable[]{defaultStateBg, defaultStateIcon});

        Drawable activeStateBg = circleActiveButton(context);
        Drawable activeStateIcon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.alarm_on_icon),
                dpToPx(context, 2),
                dpToPx(context, 2),
                dpToPx(context, 2),
                dpToPx(context, 2));

        Drawable activeState = new LayerDrawable(new Drawable[]{activeStateBg, activeStateIcon});

        // Both activated and pressed map to the same activeState instance; any other state falls
        // back to defaultState.
        return multiStateSelector(new int[]{android.R.attr.state_activated,
                        android.R.attr.state_pressed},
                defaultState, activeState);
    }

    /**
     * Both faces carry the same rc_icon_dark glyph with a 12 dp inset. Only the circle behind it
     * changes, from the neutral gradient to the active gradient, while the view is pressed.
     */
    public Drawable roomControlsMainButtonBg(Context context) {

        Drawable defaultStateBg = circleGradientButton(context);
        Drawable defaultStateIcon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.rc_icon_dark),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12));

        Drawable defaultState = new LayerDrawable(new Drawable[]{defaultStateBg, defaultStateIcon});

        Drawable activeStateBg = circleActiveButton(context);
        Drawable activeStateIcon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.rc_icon_dark),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12));

        Drawable activeState = new LayerDrawable(new Drawable[]{activeStateBg, activeStateIcon});

        return pressedSelector(defaultState, activeState);
    }

    /**
     * Same layout as roomControlsMainButtonBg but with the services_dark glyph. Pressing swaps
     * only the background circle.
     */
    public Drawable mainMenuButtonBg(Context context) {

        Drawable defaultStateBg = circleGradientButton(context);
        Drawable defaultStateIcon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.services_dark),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12));

        Drawable defaultState = new LayerDrawable(new Drawable[]{defaultStateBg, defaultStateIcon});

        Drawable activeStateBg = circleActiveButton(context);
        Drawable activeStateIcon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.services_dark),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12),
                dpToPx(context, 12));

        Drawable activeState = new LayerDrawable(new Drawable[]{activeStateBg, activeStateIcon});

        return pressedSelector(defaultState, activeState);
    }

    /**
     * Puts the play glyph over the neutral gradient circle. InsetDrawable takes insets in left,
     * top, right, bottom order. The right inset (5 dp) is smaller than the left, so the glyph's
     * box sits right of centre.
     */
    public Drawable radioPlayButton(Context context) {
        Drawable bg = circleGradientButton(context);
        Drawable icon;

        // Nexus 7 uses smaller insets
        if (Utility.isNexus7()) {
            // When Utility.isNexus7 is true, the left, top and bottom insets are 2–3 dp smaller
            // and the glyph is drawn larger. At a scale of 2 the left inset is 24 px instead of 28
            // px.
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play),
                    dpToPx(context, 12), dpToPx(context, 11), dpToPx(context, 5), dpToPx(context, 11));
        } else {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play),
                    dpToPx(context, 14), dpToPx(context, 14), dpToPx(context, 5), dpToPx(context, 14));
        }

        LayerDrawable state = new LayerDrawable(new Drawable[]{bg, icon});
        return state;
    }

    /**
     * Uses the same insets as radioPlayButton but the active circle behind them, so the glyph does
     * not move when radioPlayButtonSelector switches faces.
     */
    public Drawable radioPlayButtonPressed(Context context) {
        Drawable bg = circleActiveButton(context);
        Drawable icon;

        // Nexus 7 uses smaller insets
        if (Utility.isNexus7()) {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play),
                    dpToPx(context, 12), dpToPx(context, 11), dpToPx(context, 5), dpToPx(context, 11));
        } else {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_play),
                    dpToPx(context, 14), dpToPx(context, 14), dpToPx(context, 5), dpToPx(context, 14));
        }

        LayerDrawable state = new LayerDrawable(new Drawable[]{bg, icon});
        return state;
    }

    /**
     * Pressed shows radioPlayButtonPressed, any other state radioPlayButton. Both are built fresh
     * on each call, so the two faces share no drawable instances.
     */
    public Drawable radioPlayButtonSelector(Context context) {
        return pressedSelector(radioPlayButton(context), radioPlayButtonPressed(context));
    }

    /**
     * The single-value InsetDrawable constructor gives the stop glyph an equal inset on all four
     * sides: 12 dp when Utility.isNexus7 is true, otherwise 14 dp.
     */
    public Drawable radioStopButton(Context context) {
        Drawable bg = circleGradientButton(context);
        Drawable icon;

        // Nexus 7 uses smaller insets
        if (Utility.isNexus7()) {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop),
                    dpToPx(context, 12));
        } else {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop),
                    dpToPx(context, 14));
        }

        LayerDrawable state = new LayerDrawable(new Drawable[]{bg, icon});
        return state;
    }

    /**
     * Same stop-glyph insets as radioStopButton over the active circle, keeping the glyph in place
     * across states.
     */
    public Drawable radioStopButtonPressed(Context context) {
        Drawable bg = circleActiveButton(context);
        Drawable icon;

        // Nexus 7 uses smaller insets
        if (Utility.isNexus7()) {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop),
                    dpToPx(context, 12));
        } else {
            icon = new InsetDrawable(context.getResources().getDrawable(R.drawable.radio_stop),
                    dpToPx(context, 14));
        }

        LayerDrawable state = new LayerDrawable(new Drawable[]{bg, icon});
        return state;
    }

    /**
     * Pressed selects the active-circle version; every other state shows the neutral circle.
     */
    public Drawable radioStopButtonSelector(Context context) {
        return pressedSelector(radioStopButton(context), radioStopButtonPressed(context));
    }

    public Drawable iconVideoReplay(Context context) {
        Drawable reloadIcon = context.getResources().getDrawable(R.drawable.browser_refresh);
        // mutate() gives this drawable its own state before the filter is set. Tinting it white
        // therefore does not tint other drawables loaded from browser_refresh that share the same
        // constant state.
        reloadIcon.mutate().setColorFilter(getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        return reloadIcon;
    }

    /**
     * Loads the styles first because the tint reads STYLE_BASE_BG_FONT.
     */
    public Drawable iconVideoPlay(Context context) {
        loadStyle(context);
        Drawable iconPlay = context.getResources().getDrawable(R.drawable.radio_play);
        // SRC_ATOP paints the base font color only over the play glyph's own pixels. mutate()
        // keeps the tint off other instances of radio_play, such as the glyph inside
        // radioPlayButton.
        iconPlay.mutate().setColorFilter(STYLE_BASE_BG_FONT, PorterDuff.Mode.SRC_ATOP);
        return iconPlay;
    }

    public Drawable iconVideoStop(Context context) {
        loadStyle(context);
        Drawable stopIcon = context.getResources().getDrawable(R.drawable.radio_stop);
        stopIcon.mutate().setColorFilter(STYLE_BASE_BG_FONT, PorterDuff.Mode.SRC_ATOP);
        return stopIcon;
    }

    /**
     * Tints the view-all icon with the lighter services font color, mutated so the shared resource
     * state is untouched.
     */
    public Drawable iconViewAll(Context context) {
        loadStyle(context);
        Drawable viewAll = context.getResources().getDrawable(R.drawable.viewall_small);
        viewAll.mutate().setColorFilter(STYLE_SERVICES_BG_FONT_LIGHT, PorterDuff.Mode.SRC_ATOP);
        return viewAll;
    }

    /**
     * Tints the close icon with the services font color after mutating it, then fades it.
     */
    public Drawable iconStoreOrderRemove(Context context) {
        loadStyle(context);
        Drawable storeOrederRemoveIcon = context.getResources().getDrawable(R.drawable.modal_close);
        storeOrederRemoveIcon.mutate().setColorFilter(STYLE_SERVICES_BG_FONT, PorterDuff.Mode.SRC_ATOP);
        // setAlpha(100) out of 255 draws the tinted icon at about 39% opacity.
        storeOrederRemoveIcon.setAlpha(100);
        return storeOrederRemoveIcon;
    }

    /**
     * Tints the back arrow with the active font color; mutate() stops the filter from reaching the
     * browser_back drawables used by browserBackSelector.
     */
    public Drawable mapDirectionsBack(Context context) {
        loadStyle(context);
        Drawable backDirections = context.getResources().getDrawable(R.drawable.browser_back);
        backDirections.mutate().setColorFilter(STYLE_ACTIVE_BG_FONT, PorterDuff.Mode.SRC_ATOP);
        return backDirections;
    }

    /**
     * The default state is a transparent ColorDrawable, so nothing shows until the view is
     * activated. The crown resource is then drawn with its own colors, untinted.
     */
    public Drawable premiumCrownSelector(Context context) {

        // Default state
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));

        // On state
        Drawable crown = context.getResources().getDrawable(R.drawable.premium_crown);
        Drawable onState = crown;

        // Build resource
        return activatedSelector(defaultState, onState);
    }

    /**
     * Transparent until activated, then the checkmark_dark resource as loaded, with no theme tint.
     */
    public Drawable checkmarkSelector(Context context) {

        // Default state
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));

        // On state
        Drawable onState = context.getResources().getDrawable(R.drawable.checkmark_dark);

        // Build resource
        return activatedSelector(defaultState, onState);
    }

    /**
     * A 10 dp by 10 dp oval in the light services font color. setSize gives it an intrinsic size,
     * so a view that wraps its content sizes to it.
     */
    public Drawable pageIndicatorUnselected(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(STYLE_SERVICES_BG_FONT_LIGHT);
        shape.setShape(GradientDrawable.OVAL);
        // Both dimensions go through dpToPx, so the dot stays round at any density.
        shape.setSize(dpToPx(context, 10), dpToPx(context, 10));
        return shape;
    }

    // --------------------------------------- //
    // ------------- Gradients --------------- //
    // --------------------------------------- //

    public Drawable colorAnnouncementBgGradient(Context context) {
        // A vertical gradient between the two announcement colors resolved by loadStyle.
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ANNOUNCEMENT_BG_TOP, STYLE_ANNOUNCEMENT_BG_BOTTOM});
    }

    /**
     * The translucent variant of colorAnnouncementBgGradient, reading the _TRANS attributes. Their
     * defaults carry alpha 0x80, about half opacity.
     */
    public Drawable colorAnnouncementBgGradientTrans(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ANNOUNCEMENT_BG_TOP_TRANS, STYLE_ANNOUNCEMENT_BG_BOTTOM_TRANS});
    }

    /**
     * A vertical gradient between the header bar's top and bottom theme colors.
     */
    public Drawable colorHeaderBgGradient(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_HEADER_BAR_BG_TOP, STYLE_HEADER_BAR_BG_BOTTOM});
    }

    /**
     * A vertical gradient for the services background from the current theme.
     */
    public Drawable colorServicesBgGradient(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_SERVICES_BG_TOP, STYLE_SERVICES_BG_BOTTOM});
    }

    /**
     * A vertical gradient for card backgrounds; the defaults use the same color at both ends,
     * giving a flat fill unless the theme sets them apart.
     */
    public Drawable colorCardBgGradient(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_CARD_BG_TOP, STYLE_CARD_BG_BOTTOM});
    }

    /**
     * The active face reused by many selectors in this class. Each call returns a new
     * GradientDrawable, so no instance is shared between views or states.
     */
    public Drawable colorActiveBgGradient(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_ACTIVE_BG_TOP, STYLE_ACTIVE_BG_BOTTOM});
    }

    public Drawable dashboardGradientBg(Context context) {
        // loadStyle fills the dashboard colors from the current theme before they are used.
        loadStyle(context);
        // With three colors and no positions, GradientDrawable spaces the stops evenly, so the
        // middle color falls at half the height.
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{STYLE_DASHBOARD_GRADIENT_TOP, STYLE_DASHBOARD_GRADIENT_MIDDLE,
                        STYLE_DASHBOARD_GRADIENT_BOTTOM});
    }

    /**
     * Activated shows messageIndicatorLight (active gradient); any other state shows
     * messageIndicatorDark (base color).
     */
    public Drawable messageIndicatorSelector(Context context) {
        return activatedSelector(messageIndicatorLight(context), messageIndicatorDark(context));
    }

    /**
     * Pairs with messageIndicatorSelector: activated text takes the base font color and other
     * states take the active font color, the reverse of the background pairing.
     */
    public ColorStateList messageIndicatorTextSelector(Context context) {
        loadStyle(context);
        // ColorStateList returns the color of the first spec that matches, and the empty spec
        // matches every state, so it must stay last.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                },
                new int[]{STYLE_BASE_BG_FONT, STYLE_ACTIVE_BG_FONT});
    }

    /**
     * Same 10 dp oval as pageIndicatorUnselected but filled with the full services font color
     * rather than its light variant.
     */
    public Drawable pageIndicatorSelected(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(STYLE_SERVICES_BG_FONT);
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(dpToPx(context, 10), dpToPx(context, 10));
        return shape;
    }

    /**
     * Activated shows the solid dot, any other state the light dot.
     */
    public Drawable pageIndicatorSelector(Context context) {
        return activatedSelector(pageIndicatorUnselected(context), pageIndicatorSelected(context));
    }

    /**
     * A transparent fill with only an outline in the active bottom color. The outline width is
     * borderWidthDpi, converted through dpToPx.
     */
    public Drawable premiumMenuBorder(Context context, int borderWidthDpi) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getColor(context, R.color.trans));
        shape.setStroke(dpToPx(context, borderWidthDpi), STYLE_ACTIVE_BG_BOTTOM);
        return shape;
    }

    /**
     * Transparent in every state except activated, which draws the border from premiumMenuBorder.
     */
    public Drawable premiumMenuBorderSelector(Context context, int borderWidthDpi) {
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));
        Drawable pressedState = premiumMenuBorder(context, borderWidthDpi);
        return activatedSelector(defaultState, pressedState);
    }

    /**
     * A solid active bottom color with 3 dp rounded corners.
     */
    public Drawable premiumMenuIndicator(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(STYLE_ACTIVE_BG_BOTTOM);
        shape.setCornerRadius(dpToPx(context, 3));
        return shape;
    }

    /**
     * Transparent until activated, then the rounded active bar from premiumMenuIndicator.
     */
    public Drawable premiumMenuIndicatorSelector(Context context) {
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));
        Drawable pressedState = premiumMenuIndicator(context);
        return activatedSelector(defaultState, pressedState);
    }

    // ---------------------------------- //
    // ------------ Shortcuts ------------ //
    // ---------------------------------- //

    public Drawable rectGradientButton(Context context) {
        // Uses plain color resources rather than theme attributes, so it needs no loadStyle call
        // and looks the same under every theme.
        return new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
                getColor(context, R.color.default_button_bg_top),
                getColor(context, R.color.default_button_bg_bottom),});
    }

    /**
     * Draws the field gradient BOTTOM_TOP, so field_bg_top appears at the bottom edge.
     * rectGradientForm draws the same colors TOP_BOTTOM, and both add a 1 dp field_bg_stroke
     * outline.
     */
    public Drawable rectGradientFormButton(Context context) {
        GradientDrawable formButton = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{
                getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom)});
        formButton.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));
        return formButton;
    }

    /**
     * The field gradient in its natural top-to-bottom direction with a 1 dp outline;
     * dateItemPressedBgSelector uses it as the default face.
     */
    public Drawable rectGradientForm(Context context) {
        GradientDrawable form = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
                getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom)});
        form.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));
        return form;
    }

    /**
     * The neutral default face for the round buttons in this class: the button gradient colors in
     * an oval that fills its bounds.
     */
    public Drawable circleGradientButton(Context context) {
        GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
                getColor(context, R.color.default_button_bg_top),
                getColor(context, R.color.default_button_bg_bottom)});
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }

    // ----------------------------------------- //
    // ----------- Rounded Corners ------------- //
    // ----------------------------------------- //

    public Drawable rectRoundCornerGradientButton(Context context) {
        // Delegates with a 3 dp radius on all corners.
        return rectRoundCornerGradientButton(context, 3, CornerRadiusOrientation.ALL_CORNERS);
    }

    /**
     * The neutral button gradient from color resources, with corners rounded per orientation as in
     * rectRoundCornerActiveColor. A default face and an active face built with equal arguments
     * therefore share one outline.
     */
    public Drawable rectRoundCornerGradientButton(Context context, int radiusDpi,
                                                  CornerRadiusOrientation orientation) {
        GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{
                        getColor(context, R.color.default_button_bg_top),
                        getColor(context, R.color.default_button_bg_bottom)
                });
        shape.setCornerRadius(dpToPx(context, 3));

        switch (orientation) {
            case ALL_CORNERS:
                shape.setCornerRadius(dpToPx(context, radiusDpi));
                break;
            case LEFT_CORNERS:
                shape.setCornerRadii(leftRadii(context, radiusDpi));
                break;
            case RIGHT_CORNERS:
                shape.setCornerRadii(rightRadii(context, radiusDpi));
                break;
        }
        return shape;
    }

    /**
     * Delegates with a 3 dp radius on all corners; fieldBgSelector and the global settings
     * selectors use this default.
     */
    public Drawable rectRoundCornerGradientForm(Context context) {
        return rectRoundCornerGradientForm(context, 3, CornerRadiusOrientation.ALL_CORNERS);
    }

    /**
     * The field gradient with a 1 dp field_bg_stroke outline. The outline follows whichever
     * corners the switch below rounds.
     */
    public Drawable rectRoundCornerGradientForm(Context context, int radiusDpi,
                                                CornerRadiusOrientation orientation) {
        GradientDrawable form = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom)});
        // The stroke width also goes through dpToPx, so a 1 dp line becomes 2 px at an xdpi of
        // 320.
        form.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));

        switch (orientation) {
            case ALL_CORNERS:
                form.setCornerRadius(dpToPx(context, radiusDpi));
                break;
            case LEFT_CORNERS:
                form.setCornerRadii(leftRadii(context, radiusDpi));
                break;
            case RIGHT_CORNERS:
                form.setCornerRadii(rightRadii(context, radiusDpi));
                break;
        }

        return form;
    }

    /**
     * Returns the default rounded field form with no state entries, so the background looks the
     * same in every state.
     */
    public Drawable fieldBgSelector(Context context) {
        return rectRoundCornerGradientForm(context);
    }

    /**
     * Delegates with a 3 dp radius on all corners.
     */
    public Drawable rectRoundCornerGradientFormButton(Context context) {
        return rectRoundCornerGradientFormButton(context, 3, CornerRadiusOrientation.ALL_CORNERS);
    }

    /**
     * Same as rectRoundCornerGradientForm except the gradient runs BOTTOM_TOP, putting
     * field_bg_top at the bottom. The checked and pressed form selectors use it as their default
     * face.
     */
    public Drawable rectRoundCornerGradientFormButton(Context context, int radiusDpi,
                                                      CornerRadiusOrientation orientation) {
        GradientDrawable form = new GradientDrawable(Orientation.BOTTOM_TOP,
                new int[]{getColor(context, R.color.field_bg_top), getColor(context, R.color.field_bg_bottom)});
        form.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));

        switch (orientation) {
            case ALL_CORNERS:
                form.setCornerRadius(dpToPx(context, radiusDpi));
                break;
            case LEFT_CORNERS:
                form.setCornerRadii(leftRadii(context, radiusDpi));
                break;
            case RIGHT_CORNERS:
                form.setCornerRadii(rightRadii(context, radiusDpi));
                break;
        }

        return form;
    }

    /**
     * Runs from light_red to white with a 1 dp red outline and a 3 dp radius. editBoxError lays it
     * over a white underlay.
     */
    public Drawable rectRoundCornerErrorForm(Context context) {
        GradientDrawable error = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{getColor(context, R.color.light_red),
                        getColor(context, R.color.white)});
        error.setStroke(dpToPx(context, 1), getColor(context, R.color.red));
        error.setCornerRadius(dpToPx(context, 3));
        return error;
    }

    /**
     * A semi-transparent black fill with 3 dp corners, drawn from a color resource rather than the
     * theme.
     */
    public Drawable rectRoundCornerBlackTransBg(Context context) {
        GradientDrawable transBg = new GradientDrawable();
        transBg.setColor(getColor(context, R.color.black_50_percent));
        transBg.setCornerRadius(dpToPx(context, 3));
        return transBg;
    }

    /**
     * Reads base_bg through getStyleColor rather than loadStyle, so a theme without that attribute
     * yields 0 (fully transparent) instead of DEFAULT_BASE_BG.
     */
    public Drawable alertDialogBg(Context context) {
        GradientDrawable transBg = new GradientDrawable();
        transBg.setColor(getStyleColor(context, R.attr.base_bg));
        transBg.setCornerRadius(dpToPx(context, 3));
        return transBg;
    }

    /**
     * A red gradient drawn BOTTOM_TOP with a caller-chosen radius: 3 dp from
     * buttonRedBgPressedSelector and 10 dp from buttonStopBgPressedSelector.
     */
    public Drawable rectRoundCornerRed(Context context, int radiusDpi) {
        GradientDrawable form = new GradientDrawable(Orientation.BOTTOM_TOP,
                new int[]{getColor(context, R.color.red_gradient_start),
                        getColor(context, R.color.red_gradient_end)
                });
        form.setCornerRadius(dpToPx(context, radiusDpi));
        return form;
    }

    /**
     * The pressed counterpart of rectRoundCornerRed with the pressed red resources and the same
     * radius handling, so the outline matches between states.
     */
    public Drawable rectRoundCornerRedPressed(Context context, int radiusDpi) {
        GradientDrawable form = new GradientDrawable(Orientation.BOTTOM_TOP,
                new int[]{
                        getColor(context, R.color.red_pressed_gradient_start),
                        getColor(context, R.color.red_pressed_gradient_end)
                });
        form.setCornerRadius(dpToPx(context, radiusDpi));
        return form;
    }

    /**
     * A transparent fill with only a 1 dp field-colored outline and 3 dp corners.
     */
    public Drawable rectRoundCornerTrans(Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getColor(context, R.color.trans));
        shape.setStroke(dpToPx(context, 1), getColor(context, R.color.field_bg_stroke));
        shape.setCornerRadius(dpToPx(context, 3));
        return shape;
    }

    /**
     * Three evenly spaced black stops whose opacity rises toward the bottom; all come from color
     * resources.
     */
    public Drawable lockscreenGradientBg(Context context) {
        return new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
                getColor(context, R.color.black_15_percent),
                getColor(context, R.color.black_35_percent),
                getColor(context, R.color.black)});
    }

    /**
     * The home variant is the field form rounded with a 100 dp radius on every corner. Otherwise a
     * flat section color is used, which is why loadStyle runs first.
     */
    public Drawable browserAddressBarBg(Context context, boolean home) {
        loadStyle(context);
        return home ?
                rectRoundCornerGradientForm(context, 100, CornerRadiusOrientation.ALL_CORNERS)
                : new ColorDrawable(STYLE_SECTION_BG);
    }

    /**
     * The neutral button gradient with a 10 dp radius.
     */
    public Drawable rectRoundCornerSnooze(Context context) {
        GradientDrawable form = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{getColor(context, R.color.default_button_bg_top),
                        getColor(context, R.color.default_button_bg_bottom)
                });
        form.setCornerRadius(dpToPx(context, 10));
        return form;
    }

    /**
     * A solid active bottom color with the same 10 dp radius as rectRoundCornerSnooze, so the
     * pressed face keeps the outline.
     */
    public Drawable rectRoundCornerSnoozePressed(Context context) {
        loadStyle(context);
        GradientDrawable form = new GradientDrawable();
        form.setColor(STYLE_ACTIVE_BG_BOTTOM);
        form.setCornerRadius(dpToPx(context, 10));
        return form;
    }

    /**
     * Uses framework Color constants, so it needs neither theme nor resources. Black sits at the
     * top and transparent at the bottom.
     */
    public Drawable reverseBlackTransGradient(Context context) {
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{Color.BLACK, Color.TRANSPARENT});
    }

    /**
     * The reverse direction of reverseBlackTransGradient, built from resources: transparent at the
     * top, black at the bottom.
     */
    public Drawable blackTransGradient(Context context) {
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{
                        getColor(context, R.color.trans),
                        getColor(context, R.color.black)
                });
    }

    /**
     * Horizontal shadow, darkest at the left edge (black_70_percent) and fading to transparent on
     * the right.
     */
    public Drawable dropShadowVert(Context context) {
        return new GradientDrawable(Orientation.LEFT_RIGHT,
                new int[]{getColor(context, R.color.black_70_percent), getColor(context, R.color.trans)});
    }

    /**
     * The same left-to-right fade as dropShadowVert but starting from black_25_percent.
     */
    public Drawable dropShadowVertLight(Context context) {
        return new GradientDrawable(Orientation.LEFT_RIGHT,
                new int[]{getColor(context, R.color.black_25_percent), getColor(context, R.color.trans)});
    }

    /**
     * Literal ARGB stops: transparent at the top, then black at alpha 0x44, then black at alpha
     * 0xCC at the bottom, so the shade deepens downward.
     */
    public Drawable dropShadowHori(Context context) {
        return new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0, 0x44000000, 0xCC000000});
    }

    /**
     * A fill from room_controls_button_bg inside a 3 dp white_05_percent stroke. Corners are
     * rounded per orientation using the radius argument in dp.
     */
    public Drawable roomControlsbuttonBg(Context context, int radius,
                                         CornerRadiusOrientation orientation) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getColor(context, R.color.room_controls_button_bg));
        bg.setStroke(dpToPx(context, 3), getColor(context, R.color.white_05_percent));

        switch (orientation) {
            case ALL_CORNERS:
                bg.setCornerRadius(dpToPx(context, radius));
                break;
            case LEFT_CORNERS:
                bg.setCornerRadii(leftRadii(context, radius));
                break;
            case RIGHT_CORNERS:
                bg.setCornerRadii(rightRadii(context, radius));
                break;
        }

        return bg;
    }

    /**
     * Pressed or checked swaps in the active rounded rectangle with the same 3 dp radius and
     * orientation, so the outline keeps its shape between states.
     */
    public Drawable roomControlsButtonBgSelector(Context context) {
        int[] states = new int[]{android.R.attr.state_pressed, android.R.attr.state_checked};
        return multiStateSelector(states,
                roomControlsbuttonBg(context, 3, CornerRadiusOrientation.ALL_CORNERS),
                rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.ALL_CORNERS));
    }

    /**
     * The circular version: pressed or checked shows circleActiveButton over the default stroked
     * circle.
     */
    public Drawable roomControlsCircleButtonBgSelector(Context context) {
        int[] states = new int[]{android.R.attr.state_pressed, android.R.attr.state_checked};
        return multiStateSelector(states, roomControlsCircleButtonBg(context), circleActiveButton(context));
    }

    /**
     * Left-segment pair: only the left corners are rounded, in both the default and the active
     * face.
     */
    public Drawable roomControlsLeftButtonBgSelector(Context context) {
        int[] states = new int[]{android.R.attr.state_pressed, android.R.attr.state_checked};
        return multiStateSelector(states,
                roomControlsbuttonBg(context, 3, CornerRadiusOrientation.LEFT_CORNERS),
                rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.LEFT_CORNERS));
    }

    /**
     * Right-segment pair: only the right corners are rounded, mirroring
     * roomControlsLeftButtonBgSelector.
     */
    public Drawable roomControlsRightButtonBgSelector(Context context) {
        int[] states = new int[]{android.R.attr.state_pressed, android.R.attr.state_checked};
        return multiStateSelector(states,
                roomControlsbuttonBg(context, 3, CornerRadiusOrientation.RIGHT_CORNERS),
                rectRoundCornerActiveColor(context, 3, CornerRadiusOrientation.RIGHT_CORNERS));
    }

    /**
     * A radius of 0 passes through dpToPx as 0 px, so both faces have square corners for middle
     * segments.
     */
    public Drawable roomControlsStraightButtonBgSelector(Context context) {
        int[] states = new int[]{android.R.attr.state_pressed, android.R.attr.state_checked};
        return multiStateSelector(states,
                roomControlsbuttonBg(context, 0, CornerRadiusOrientation.ALL_CORNERS),
                rectRoundCornerActiveColor(context, 0, CornerRadiusOrientation.ALL_CORNERS));
    }

    /**
     * Same fill and 3 dp stroke as roomControlsbuttonBg, shaped as an oval.
     */
    public Drawable roomControlsCircleButtonBg(Context context) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getColor(context, R.color.room_controls_button_bg));
        bg.setStroke(dpToPx(context, 3), getColor(context, R.color.white_05_percent));
        bg.setShape(GradientDrawable.OVAL);
        return bg;
    }

    /**
     * LayerDrawable draws the white underlay first and the active form over it. The translucent
     * light active color then blends against white rather than against the view behind.
     */
    public Drawable editBoxActive(Context context) {
        Drawable underlay = new ColorDrawable(getColor(context, R.color.white));
        Drawable layer = rectRoundCornerActiveColorForm(context);

        LayerDrawable editboxActive = new LayerDrawable(new Drawable[]{underlay, layer});
        return editboxActive;
    }

    /**
     * Layers the error form over a white underlay; globalSettingsFieldBgSelector uses it for the
     * activated state.
     */
    public Drawable editBoxError(Context context) {
        Drawable underlay = new ColorDrawable(getColor(context, R.color.white));
        Drawable layer = rectRoundCornerErrorForm(context);

        LayerDrawable errorBox = new LayerDrawable(new Drawable[]{underlay, layer});
        return errorBox;
    }

    /**
     * A vertical fade from transparent at the top to half-opaque black at the bottom.
     */
    public Drawable postcardScrollviewGradient(Context context) {
        return new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{
                        getColor(context, R.color.trans),
                        getColor(context, R.color.black_50_percent)
                });
    }

    // ------------------------------------ //
    // ------------ Selectors ------------- //
    // ------------------------------------ //

    public ColorStateList listItemActiveTextSelectorInverted(Context context) {
        // Pressed or selected text takes the active font color; otherwise it takes the active text
        // color.
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{STYLE_ACTIVE_BG_FONT, STYLE_ACTIVE_BG_FONT, STYLE_ACTIVE_TEXT});
    }

    /**
     * Matches listItemActiveBgSelector: pressed or selected text uses the active font color,
     * otherwise the content font color.
     */
    public ColorStateList listItemActiveTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{STYLE_ACTIVE_BG_FONT, STYLE_ACTIVE_BG_FONT, STYLE_CONTENT_BG_FONT});
    }

    public ColorStateList dashboardSettingsTextColorSelector(Context context) {
        // loadStyle fills STYLE_ACTIVE_TEXT from the current theme before it is used.
        loadStyle(context);
        // Checked and activated both give the active text color. Any other state gets the gray
        // resource, which does not follow the theme.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_activated}, new int[]{}
                },
                new int[]{
                        STYLE_ACTIVE_TEXT,
                        STYLE_ACTIVE_TEXT,
                        getColor(context, R.color.gray)
                }
        );
    }

    /**
     * Activated shows the active gradient; otherwise a flat section background color, which is why
     * the styles are loaded first.
     */
    public Drawable infoListBgSelector(Context context) {

        loadStyle(context);

        // Default state
        Drawable defaultState = new ColorDrawable(STYLE_SECTION_BG);

        // Active state
        Drawable activeState = colorActiveBgGradient(context);

        // Build resource
        return activatedSelector(defaultState, activeState);
    }

    /**
     * Activated swaps the neutral 3 dp rounded button for the active 3 dp rounded gradient.
     */
    public Drawable buttonBgActivatedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientButton(context,
                3,
                CornerRadiusOrientation.ALL_CORNERS);

        // Active state
        Drawable activeState = rectRoundCornerActiveColor(context,
                3, CornerRadiusOrientation.ALL_CORNERS);

        // Build resource
        return activatedSelector(defaultState, activeState);
    }

    /**
     * A square-cornered pair for a checked state: the neutral rectGradientButton by default, the
     * active gradient when checked.
     */
    public Drawable buttonBgStraightCheckedSelector(Context context) {
        return checkedSelector(rectGradientButton(context), colorActiveBgGradient(context));
    }

    /**
     * Both faces use a 3 dp radius, so pressing changes only the red shades.
     */
    public Drawable buttonRedBgPressedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerRed(context, 3);

        // Pressed state
        Drawable pressedState = rectRoundCornerRedPressed(context, 3);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * Flat black by default, the active gradient while pressed.
     */
    public Drawable buttonBgPressedBlackActiveSelector(Context context) {

        // Default state
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.black));

        // Pressed state
        Drawable pressedState = colorActiveBgGradient(context);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * The pressed counterpart of buttonBgActivatedSelector, with the same two 3 dp rounded faces
     * keyed on state_pressed.
     */
    public Drawable buttonBgPressedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientButton(context,
                3, CornerRadiusOrientation.ALL_CORNERS);

        // Pressed state
        Drawable pressedState = rectRoundCornerActiveColor(context,
                3, CornerRadiusOrientation.ALL_CORNERS);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * The default face is the form-style button (field gradient, 1 dp outline, BOTTOM_TOP);
     * pressing shows the active 3 dp rounded gradient.
     */
    public Drawable buttonBgPressedFormSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context,
                3, CornerRadiusOrientation.ALL_CORNERS);

        // Pressed state
        Drawable pressedState = rectRoundCornerActiveColor(context,
                3, CornerRadiusOrientation.ALL_CORNERS);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * The red pair with a 10 dp radius on both faces.
     */
    public Drawable buttonStopBgPressedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerRed(context, 10);

        // Pressed state
        Drawable pressedState = rectRoundCornerRedPressed(context, 10);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * Neutral 10 dp rounded gradient by default, solid active color while pressed; both faces
     * share the 10 dp radius.
     */
    public Drawable buttonSnoozeBgPressedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerSnooze(context);

        // Pressed state
        Drawable pressedState = rectRoundCornerSnoozePressed(context);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * Left-segment checked pair built from the neutral button gradient, rounding only the left
     * corners in both faces.
     */
    public Drawable buttonBgLeftCheckedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientButton(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Checked state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Right-segment checked pair built from the neutral button gradient, rounding only the right
     * corners.
     */
    public Drawable buttonBgRightCheckedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientButton(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Checked state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Left-segment pressed pair using the form-style default face; the local named checkedState is
     * registered under state_pressed.
     */
    public Drawable buttonBgLeftPressedFormSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Pressed state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Build resource
        return pressedSelector(defaultState, checkedState);
    }

    /**
     * Left-segment checked pair using the form-style default face and the left-rounded active
     * gradient.
     */
    public Drawable buttonLightBgLeftCheckedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Checked state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Right-segment pressed pair using the form-style default face.
     */
    public Drawable buttonBgRightPressedFormSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Pressed state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Build resource
        return pressedSelector(defaultState, checkedState);
    }

    /**
     * Right-segment checked pair using the form-style default face and the right-rounded active
     * gradient.
     */
    public Drawable buttonLightBgRightCheckedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Checked state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Left-segment checked pair: form-style default face, active gradient when checked, left
     * corners rounded in both.
     */
    public Drawable buttonBgLeftCheckedFormSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Checked state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.LEFT_CORNERS);

        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Middle-segment checked pair with square corners on both faces: the form-style rectangle by
     * default, the plain active gradient when checked.
     */
    public Drawable buttonLightBgCenterCheckedSelector(Context context) {

        // Default state
        Drawable defaultState = rectGradientFormButton(context);

        // Checked state
        Drawable checkedState = rectActiveColor(context);

        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Right-segment checked pair with the form-style default face, rounding only the right
     * corners.
     */
    public Drawable buttonBgRightCheckedFormSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientFormButton(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);

        // Checked state
        Drawable checkedState = rectRoundCornerActiveColor(context, 3,
                CornerRadiusOrientation.RIGHT_CORNERS);
        // Build resource
        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Checked text takes the active font color; otherwise it takes the default_button_bg_font
     * resource, matching the neutral button faces.
     */
    public ColorStateList buttonTextCheckedSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{STYLE_ACTIVE_BG_FONT, getColor(context, R.color.default_button_bg_font)});
    }

    /**
     * Checked text takes the active text color; otherwise it takes the base font color.
     */
    public ColorStateList buttonTextCheckedSelectorToActive(Context context) {
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{STYLE_ACTIVE_TEXT, STYLE_BASE_BG_FONT});
    }

    /**
     * Activated text is red. Any other state uses the transparent resource color, so the text is
     * invisible until the view is activated.
     */
    public ColorStateList textColorErrorSelector(Context context) {
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_activated}, new int[]{}},
                new int[]{getColor(context, R.color.red), getColor(context, R.color.trans)});
    }

    /**
     * Pressed text takes the active font color; otherwise the default button font resource.
     */
    public ColorStateList buttonTextPressedSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{STYLE_ACTIVE_BG_FONT, getColor(context, R.color.default_button_bg_font)});
    }

    /**
     * Pressed text takes the active bottom color; otherwise the announcement font color, for
     * buttons on the announcement background.
     */
    public ColorStateList buttonAnnouncementTextPressedSelectorToActive(Context context) {
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{STYLE_ACTIVE_BG_BOTTOM, STYLE_ANNOUNCEMENT_BG_FONT});
    }

    /**
     * Activated or focused makes the hint transparent; any other state shows field_bg_font_light.
     * Order matters because the empty spec would match every state.
     */
    public ColorStateList textHintSelector(Context context) {

        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_activated},
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{
                        getColor(context, R.color.trans),
                        getColor(context, R.color.trans),
                        getColor(context, R.color.field_bg_font_light)});
    }

    /**
     * Chooses the account icon from the account_icon_setting theme value and the device type.
     * Tablets get a pressed selector between two resources; other devices get one drawable tinted
     * with the header font color and no pressed state.
     */
    public Drawable profileSelector(Context context) {
        loadStyle(context);

        Drawable caretStroke = null;


        // Only the tablet branch builds a state list; the other branch returns a single drawable
        // that looks the same in every state.
        if (Utility.isTabletDevice(context)) {
            // getValue returns the empty string when the attribute is missing or not a string, so
            // equalsIgnoreCase is never called on null. Any value other than "gear", in any letter
            // case, picks the profile icons.
            if (getValue(context, R.attr.account_icon_setting).equalsIgnoreCase("gear")) {
                caretStroke = pressedSelector(context,
                        R.drawable.settings_light, R.drawable.settings_dark);
            } else {
                caretStroke = pressedSelector(context, R.drawable.profile,
                        R.drawable.profile_press);
            }
        } else {
            if (getValue(context, R.attr.account_icon_setting).equalsIgnoreCase("gear")) {
                // SRC_IN keeps the icon's alpha and replaces its color with the header font color;
                // mutate() keeps the tint off other settings_dark drawables.
                caretStroke = context.getResources().getDrawable(R.drawable.settings_dark);
                caretStroke.mutate().setColorFilter(
                        STYLE_HEADER_BAR_BG_FONT, Mode.SRC_IN);
            } else {
                caretStroke = context.getResources().getDrawable(R.drawable.profile_press);
                caretStroke.mutate().setColorFilter(
                        STYLE_HEADER_BAR_BG_FONT, Mode.SRC_IN);
            }
        }

        return caretStroke;
    }

    /**
     * Transparent until activated, then the active gradient.
     */
    public Drawable profileItemSelector(Context context) {

        // Default state
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));

        // Active state
        Drawable activeState = colorActiveBgGradient(context);

        // Build resource
        return activatedSelector(defaultState, activeState);
    }

    /**
     * Entries are checked in insertion order. An activated field shows the error box even while
     * focused, a focused field shows the active box, and every other state shows the plain rounded
     * form.
     */
    public Drawable globalSettingsFieldBgSelector(Context context) {
        StateListDrawable selector = new StateListDrawable();

        // Activated (error)
        selector.addState(new int[]{android.R.attr.state_activated}, editBoxError(context));

        // Focus
        selector.addState(new int[]{android.R.attr.state_focused}, editBoxActive(context));

        // Default
        selector.addState(StateSet.WILD_CARD, rectRoundCornerGradientForm(context));

        return selector;
    }

    /**
     * Same as globalSettingsFieldBgSelector but keyed on state_enabled instead of focus. An
     * enabled, non-activated wrapper shows the active box, and the plain form appears only when it
     * is disabled.
     */
    public Drawable globalSettingsFieldWrapperBgSelector(Context context) {
        StateListDrawable selector = new StateListDrawable();

        // Activated (error)
        selector.addState(new int[]{android.R.attr.state_activated}, editBoxError(context));

        // Enabled
        selector.addState(new int[]{android.R.attr.state_enabled}, editBoxActive(context));

        // Default
        selector.addState(StateSet.WILD_CARD, rectRoundCornerGradientForm(context));

        return selector;
    }

    /**
     * Transparent by default, the active gradient while pressed.
     */
    public Drawable profileListItemSelector(Context context) {

        // Default state
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));

        // Pressed state
        Drawable pressedState = colorActiveBgGradient(context);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * Activated text uses the active font color and pressed uses the active text color. The
     * default is picked once, when the list is built: the light base font on tablets, the full
     * base font elsewhere.
     */
    public ColorStateList profileTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_activated},
                        new int[]{android.R.attr.state_pressed}, new int[]{}
                },
                new int[]{
                        STYLE_ACTIVE_BG_FONT,
                        STYLE_ACTIVE_TEXT,
                        Utility.isTabletDevice(context) ?
                                STYLE_BASE_BG_FONT_LIGHT
                                : STYLE_BASE_BG_FONT}
        );
    }

    /**
     * Tints the messages icon with the dashboard font color via SRC_ATOP. mutate() isolates the
     * tint from other instances of the same resource.
     */
    public Drawable messageIconDashboard(Context context) {
        loadStyle(context);
        Drawable caretStroke = context.getResources()
                .getDrawable(R.drawable.messages_white);
        caretStroke.mutate().setColorFilter(
                STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);
        return caretStroke;
    }

    /**
     * The volume-up icon tinted with the dashboard font color on a mutated copy.
     */
    public Drawable radioVolumeUpIconDashboard(Context context) {
        loadStyle(context);
        Drawable caretStroke = context.getResources()
                .getDrawable(R.drawable.volume_high);
        caretStroke.mutate().setColorFilter(
                STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);
        return caretStroke;
    }

    /**
     * The volume-down icon, tinted the same way as the other dashboard icons.
     */
    public Drawable radioVolumeDownIconDashboard(Context context) {
        loadStyle(context);
        Drawable caretStroke = context.getResources()
                .getDrawable(R.drawable.volume_low);
        caretStroke.mutate().setColorFilter(
                STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);
        return caretStroke;
    }

    /**
     * The dashboard settings icon tinted with the dashboard font color.
     */
    public Drawable settingsIconDashboard(Context context) {
        loadStyle(context);
        Drawable caretStroke = context.getResources()
                .getDrawable(R.drawable.settings_white);
        caretStroke.mutate().setColorFilter(
                STYLE_DASHBOARD_BG_FONT, Mode.SRC_ATOP);
        return caretStroke;
    }

    /**
     * Layers the checkmark glyph, inset 3 dp on every side, over the default 3 dp rounded active
     * gradient.
     */
    public Drawable activeCheckmark(Context context) {

        // Determine state
        Drawable activeBg = rectRoundCornerActiveColor(context);
        Drawable icon = new InsetDrawable(context.getResources().getDrawable(
                R.drawable.checkmark_option_sets), dpToPx(context, 3));

        // Build state
        LayerDrawable state = new LayerDrawable(new Drawable[]{activeBg, icon});
        return state;
    }

    /**
     * An unchecked box shows the plain rounded field form; a checked box shows activeCheckmark.
     */
    public Drawable checkboxBgCheckedSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientForm(context,
                3,
                CornerRadiusOrientation.ALL_CORNERS);
        // Checked state
        Drawable checkedState = activeCheckmark(context);

        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Neutral rounded button by default; when checked, a transparent drawable replaces it, hiding
     * the background.
     */
    public Drawable tempPickerBgSelector(Context context) {

        // Default state
        Drawable defaultState = rectRoundCornerGradientButton(context,
                3, CornerRadiusOrientation.ALL_CORNERS);

        // Checked state
        Drawable checkedState = new ColorDrawable(
                getColor(context, R.color.trans));

        return checkedSelector(defaultState, checkedState);
    }

    /**
     * Activated or pressed shows the active gradient; otherwise a flat content background color.
     */
    public Drawable dateItemBgSelector(Context context) {

        loadStyle(context);

        // Default state
        Drawable defaultState = new ColorDrawable(STYLE_CONTENT_BG);

        // Active state
        Drawable activeState = colorActiveBgGradient(context);

        // Build resource
        int[] states = new int[]{android.R.attr.state_activated, android.R.attr.state_pressed};

        return multiStateSelector(states, defaultState, activeState);
    }

    /**
     * The field gradient by default, the active gradient while pressed.
     */
    public Drawable dateItemPressedBgSelector(Context context) {

        // Default state
        Drawable defaultState = rectGradientForm(context);

        // Pressed state
        Drawable pressedState = colorActiveBgGradient(context);

        // Build resource
        return pressedSelector(defaultState, pressedState);
    }

    /**
     * Activated or pressed text uses the active font color, matching dateItemBgSelector; otherwise
     * the content font color.
     */
    public ColorStateList dateItemTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{STYLE_ACTIVE_BG_FONT, STYLE_ACTIVE_BG_FONT, STYLE_CONTENT_BG_FONT});
    }

    /**
     * Adds only a pressed entry with no wildcard, so in any other state the selector matches
     * nothing and draws nothing.
     */
    public Drawable calenderButtonOnclickBackground(Context context) {
        loadStyle(context);
        StateListDrawable selector = new StateListDrawable();

        // Pressed
        selector.addState(new int[]{android.R.attr.state_pressed}, colorActiveBgGradient(context));

        return selector;
    }

    /**
     * Checked rows show the active gradient, other rows the flat content background.
     */
    public Drawable pickerItemCheckedBgSelector(Context context) {

        loadStyle(context);

        // Default state
        Drawable defaultState = new ColorDrawable(STYLE_CONTENT_BG);

        // Active state
        Drawable activeState = colorActiveBgGradient(context);

        // Build resource
        return checkedSelector(defaultState, activeState);
    }

    /**
     * The content color at the top blending into the section color at the bottom.
     */
    public Drawable pickerListGradientUp(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{STYLE_CONTENT_BG, STYLE_SECTION_BG});
    }

    /**
     * The mirror of pickerListGradientUp: content color at the bottom, section color at the top.
     */
    public Drawable pickerListGradientDown(Context context) {
        loadStyle(context);
        return new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{STYLE_CONTENT_BG, STYLE_SECTION_BG});
    }

    /**
     * Activated text takes the active font color, otherwise the section font color.
     */
    public ColorStateList sectionItemTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                },
                new int[]{STYLE_ACTIVE_BG_FONT, STYLE_SECTION_BG_FONT});
    }

    /**
     * Checked text takes the active font color, otherwise the content font color.
     */
    public ColorStateList pickerItemCheckedTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{STYLE_ACTIVE_BG_FONT, STYLE_CONTENT_BG_FONT});
    }

    /**
     * The same colors as pickerItemCheckedTextSelector, keyed on state_selected instead.
     */
    public ColorStateList pickerItemTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{STYLE_ACTIVE_BG_FONT, STYLE_CONTENT_BG_FONT});
    }

    /**
     * Builds a seek bar track: an 8 dp rounded track in the light content font color, under a fill
     * of the same shape in the active bottom color.
     */
    public Drawable seekBarTransBgStyle(Context context) {
        loadStyle(context);

        GradientDrawable empty = new GradientDrawable();
        empty.setCornerRadius(dpToPx(context, 8));
        empty.setColor(STYLE_CONTENT_BG_FONT_LIGHT);

        GradientDrawable full = new GradientDrawable();
        full.setCornerRadius(dpToPx(context, 8));
        full.setColor(STYLE_ACTIVE_BG_BOTTOM);

        // ClipDrawable shows a share of the fill proportional to its level (0–10000), starting
        // from the left. At progress 30 of a maximum of 100 the level becomes 3000 and the left
        // 30% of the fill is drawn.
        ClipDrawable progress = new ClipDrawable(full, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable seekBarStyle = new LayerDrawable(new Drawable[]{empty, progress});

        // The background and progress ids let the progress bar find its layers, so it can drive
        // the ClipDrawable's level.
        seekBarStyle.setId(0, android.R.id.background);
        seekBarStyle.setId(1, android.R.id.progress);

        return seekBarStyle;
    }

    /**
     * The same structure as seekBarTransBgStyle but with a solid dark_gray track from resources.
     */
    public Drawable seekBarSolidBgStyle(Context context) {
        loadStyle(context);

        GradientDrawable empty = new GradientDrawable();
        empty.setCornerRadius(dpToPx(context, 8));
        empty.setColor(getColor(context, R.color.dark_gray));

        GradientDrawable full = new GradientDrawable();
        full.setCornerRadius(dpToPx(context, 8));
        full.setColor(STYLE_ACTIVE_BG_BOTTOM);

        ClipDrawable progress = new ClipDrawable(full, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable seekBarStyle = new LayerDrawable(new Drawable[]{empty, progress});

        seekBarStyle.setId(0, android.R.id.background);
        seekBarStyle.setId(1, android.R.id.progress);

        return seekBarStyle;
    }

    /**
     * A dark_gray track with the fill in the dashboard font color instead of the active color, for
     * seek bars on the dashboard.
     */
    public Drawable seekBarSolidBgStyleDashboard(Context context) {
        loadStyle(context);

        GradientDrawable empty = new GradientDrawable();
        empty.setCornerRadius(dpToPx(context, 8));
        empty.setColor(getColor(context, R.color.dark_gray));

        GradientDrawable full = new GradientDrawable();
        full.setCornerRadius(dpToPx(context, 8));
        full.setColor(STYLE_DASHBOARD_BG_FONT);

        ClipDrawable progress = new ClipDrawable(full, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable seekBarStyle = new LayerDrawable(new Drawable[]{empty, progress});

        seekBarStyle.setId(0, android.R.id.background);
        seekBarStyle.setId(1, android.R.id.progress);

        return seekBarStyle;
    }

    /**
     * The refresh icon by default, the pressed variant while pressed.
     */
    public Drawable browserRefreshSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.browser_refresh,
                R.drawable.browser_refresh_pressed);
    }

    /**
     * The two resources of browserRefreshSelector in swapped roles: the pressed artwork shows by
     * default and the plain one while pressed.
     */
    public Drawable browserRefreshSelectorInverse(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.browser_refresh_pressed,
                R.drawable.browser_refresh);
    }

    /**
     * Returns one tinted drawable rather than a state list, so it looks the same when pressed;
     * mutate() keeps the header font tint off other close_dark drawables.
     */
    public Drawable closePressedSelector(Context context) {
        loadStyle(context);
        Drawable defaultClose = context.getResources().getDrawable(R.drawable.close_dark);
        defaultClose.mutate().setColorFilter(STYLE_HEADER_BAR_BG_FONT,
                PorterDuff.Mode.SRC_ATOP);
        // Build result
        return defaultClose;
    }

    /**
     * nav_back_off by default, nav_back while pressed.
     */
    public Drawable navBackButtonSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.nav_back_off, R.drawable.nav_back);
    }

    /**
     * export_light by default, export_dark while pressed.
     */
    public Drawable browserShareSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.export_light, R.drawable.export_dark);
    }

    /**
     * printer_light by default, printer_dark while pressed.
     */
    public Drawable browserPrintSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.printer_light, R.drawable.printer_dark);
    }

    /**
     * browser_back by default, browser_back_press while pressed.
     */
    public Drawable browserBackSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.browser_back, R.drawable.browser_back_press);
    }

    /**
     * browser_forward by default, its press variant while pressed.
     */
    public Drawable browserForwardSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.browser_forward,
                R.drawable.browser_forward_press);
    }

    /**
     * The dashboard icon by default, dashboard_press while pressed.
     */
    public Drawable dashboardSelector(Context context) {

        // Build result
        return pressedSelector(context, R.drawable.dashboard, R.drawable.dashboard_press);
    }

    /**
     * Checked text takes the active text color; otherwise the white resource color, independent of
     * the theme.
     */
    public ColorStateList radioItemTextSelector(Context context) {
        loadStyle(context);
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{STYLE_ACTIVE_TEXT, getColor(context, R.color.white)});
    }

    /**
     * star_off by default, star_on when activated.
     */
    public Drawable starSelector(Context context) {
        return activatedSelector(context, R.drawable.star_off, R.drawable.star_on);
    }

    /**
     * Each status method passes one fixed color resource to statusIndicator, which wraps it in an
     * unsized oval filling the view's bounds.
     */
    public Drawable statusGreen(Context context) {
        return statusIndicator(getColor(context, R.color.green_light));
    }

    public Drawable statusRed(Context context) {
        return statusIndicator(getColor(context, R.color.red_light));
    }

    public Drawable statusYellow(Context context) {
        return statusIndicator(getColor(context, R.color.yellow_light));
    }

    public Drawable statusOrange(Context context) {
        return statusIndicator(getColor(context, R.color.orange_light));
    }

    public Drawable statusBlue(Context context) {
        return statusIndicator(getColor(context, R.color.blue_light));
    }

    public Drawable statusGray(Context context) {
        return statusIndicator(getColor(context, R.color.gray_light));
    }

    /**
     * Pressed or selected shows the active gradient, otherwise the flat content color; this
     * matches listItemActiveTextSelector's states.
     */
    public Drawable listItemActiveBgSelector(Context context) {

        loadStyle(context);

        // Default state
        Drawable defaultState = new ColorDrawable(STYLE_CONTENT_BG);

        // Active state
        Drawable activeState = colorActiveBgGradient(context);

        // Build resource
        int[] states = new int[]{android.R.attr.state_pressed, android.R.attr.state_selected};

        return multiStateSelector(states, defaultState, activeState);
    }

    /**
     * Transparent by default, the active gradient when activated.
     */
    public Drawable listItemStatusSelector(Context context) {

        // Default state
        Drawable defaultState = new ColorDrawable(getColor(context, R.color.trans));

        // Active state
        Drawable activeState = colorActiveBgGradient(context);

        // Build resource
        return activatedSelector(defaultState, activeState);
    }

    /**
     * arrivals by default, arrivals_on when checked. The directions and departure selectors below
     * follow the same plain-to-active resource pattern.
     */
    public Drawable flightStatsArrivalSelector(Context context) {

        // Build resource
        return checkedSelector(context,
                R.drawable.arrivals,
                R.drawable.arrivals_on);
    }

    public Drawable flightStatsDepartureSelector(Context context) {

        // Build resource
        return checkedSelector(context,
                R.drawable.departures,
                R.drawable.departures_on);
    }

    public Drawable directionsDrivingSelector(Context context) {

        // Build resource
        return checkedSelector(context,
                R.drawable.car,
                R.drawable.car_active);
    }

    public Drawable directionsBusSelector(Context context) {

        // Build resource
        return checkedSelector(context,
                R.drawable.bus,
                R.drawable.bus_active);
    }

    public Drawable directionsWalkingSelector(Context context) {

        // Build resource
        return checkedSelector(context,
                R.drawable.walk,
                R.drawable.walk_active);
    }

    /**
     * A section-colored fill with 8 dp corners.
     */
    public Drawable popupWindowBg(Context context) {
        loadStyle(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(STYLE_SECTION_BG);
        shape.setCornerRadius(dpToPx(context, 8));
        return shape;
    }

    /**
     * A transparent track under a gradient fill that ClipDrawable reveals from the left as
     * progress rises. No layer ids are assigned here, unlike the seek bar styles.
     */
    public Drawable webProgressBarStyle(Context context) {
        loadStyle(context);

        GradientDrawable empty = new GradientDrawable();
        empty.setColor(getColor(context, R.color.trans));

        // RIGHT_LEFT puts the first color at the right edge, so the fill is strongest in the
        // active bottom color at the right end and fades toward the light active color on the
        // left.
        GradientDrawable full = new GradientDrawable(Orientation.RIGHT_LEFT,
                new int[]{
                        STYLE_ACTIVE_BG_BOTTOM,
                        STYLE_LIGHT_ACTIVE_BG_BOTTOM
                });
        full.setCornerRadius(dpToPx(context, 100));

        // The fill uses a 100 dp radius in every corner.
        ClipDrawable progress = new ClipDrawable(full, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable seekBarStyle = new LayerDrawable(new Drawable[]{empty, progress});

        return seekBarStyle;
    }

    // ----------------------------------------- //
    // ---------- State Drawables -------------- //
    // ----------------------------------------- //

    private Drawable statusIndicator(int bgColor) {
        // An oval with no intrinsic size, so it takes the bounds of the view that hosts it.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }

    // Pressed Selector //
    private Drawable pressedSelector(Context context, int id, int pressedId) {
        // StateListDrawable uses the first entry whose state set matches. The pressed entry goes
        // first, and the WILD_CARD entry, which matches every state, must stay last or it would
        // shadow it.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(pressedId));
        selector.addState(StateSet.WILD_CARD, context.getResources().getDrawable(id));
        return selector;
    }

    /**
     * The drawable-based twin of the resource version above, with the same ordering rule: pressed
     * first, wildcard fallback last.
     */
    private Drawable pressedSelector(Drawable defaultState, Drawable pressedState) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, pressedState);
        selector.addState(StateSet.WILD_CARD, defaultState);
        return selector;
    }

    // Active Selector
    private Drawable activatedSelector(Context context, int id, int activatedId) {
        // Loads both drawables from resources; the activated entry is added before the wildcard
        // default so it can win.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_activated}, context.getResources()
                .getDrawable(activatedId));
        selector.addState(StateSet.WILD_CARD, context.getResources().getDrawable(id));
        return selector;
    }

    /**
     * Used by most activated pairs in this class; the activated entry precedes the wildcard
     * fallback.
     */
    private Drawable activatedSelector(Drawable defaultState, Drawable activatedState) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_activated}, activatedState);
        selector.addState(StateSet.WILD_CARD, defaultState);
        return selector;
    }

    // Checked Selector //
    private Drawable checkedSelector(Context context, int id, int checkedId) {
        // Resource version of the checked pair, loading fresh drawables for both states.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_checked},
                context.getResources().getDrawable(checkedId));
        selector.addState(StateSet.WILD_CARD, context.getResources().getDrawable(id));
        return selector;
    }

    /**
     * Checked entry first, wildcard default last, following the first-match rule.
     */
    private Drawable checkedSelector(Drawable defaultState, Drawable checkedState) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_checked}, checkedState);
        selector.addState(StateSet.WILD_CARD, defaultState);
        return selector;
    }

    // Multiple-State Selectors //

    private Drawable multiStateSelector(Context context, int[] states, int id, int stateId) {

        // Adds a single-state entry for each id in states, every one showing the stateId drawable,
        // then a wildcard default. A view matching any one of the states shows the selected face.
        StateListDrawable selector = new StateListDrawable();

        // Each iteration loads its own drawable from stateId, so the entries do not share an
        // instance.
        for (int i = 0; i < states.length; i++) {
            selector.addState(new int[]{states[i]}, context.getResources()
                    .getDrawable(stateId));
        }

        selector.addState(StateSet.WILD_CARD, context.getResources().getDrawable(id));
        return selector;
    }

    /**
     * Unlike the resource version, the same selectedState instance is registered under every state
     * in the array.
     */
    private Drawable multiStateSelector(int[] states, Drawable defaultState,
                                        Drawable selectedState) {

        StateListDrawable selector = new StateListDrawable();

        for (int i = 0; i < states.length; i++) {
            selector.addState(new int[]{states[i]}, selectedState);
        }

        selector.addState(StateSet.WILD_CARD, defaultState);
        return selector;
    }

    /**
     * Pairs states[i] with selectedStates[i], in array order, ahead of the wildcard default.
     * Earlier states therefore win when several apply at once.
     */
    private Drawable multiStateSelector(int[] states, Drawable[] selectedStates,
                                        Drawable defaultState) {

        // Returns null rather than a selector when the arrays differ in length, so each state
        // needs exactly one drawable; the icon selectors pass two of each.
        if (states.length != selectedStates.length)
            return null;

        StateListDrawable selector = new StateListDrawable();

        for (int i = 0; i < states.length; i++) {
            selector.addState(new int[]{states[i]}, selectedStates[i]);
        }

        selector.addState(StateSet.WILD_CARD, defaultState);
        return selector;
    }

    // -------------------------------------------- //
    // ------------ Dimension Helpers ------------- //
    // -------------------------------------------- //

    private float[] leftRadii(Context context, int radiusDpi) {

        // GradientDrawable takes radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. For 3 dp at an xdpi of 320 this yields {6,6,0,0,0,0,6,6}, rounding only the
        // left corners.
        int px = dpToPx(context, radiusDpi);
        return new float[]{px, px, 0, 0, 0, 0, px, px};
    }

    private float[] rightRadii(Context context, int radiusDpi) {

        // The mirror of leftRadii: the top-right and bottom-right pairs get the radius, e.g.
        // {0,0,6,6,6,6,0,0} for 3 dp at an xdpi of 320.
        int px = dpToPx(context, radiusDpi);
        return new float[]{0, 0, px, px, px, px, 0, 0};
    }

    /**
     * Public so callers outside this class can size views with the same conversion used for every
     * radius, stroke and inset here.
     */
    public int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over DisplayMetrics.DENSITY_DEFAULT (160) and
        // rounds. With an xdpi of 240, 20 dp becomes 20 × 1.5 = 30 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * The inverse of dpToPx using the same xdpi factor.
     */
    public int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounding on both sides means a round trip can drift. With an xdpi of 480 (factor 3), 4
        // px becomes 1.33, rounds to 1 dp, and converts back to 3 px.
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    // ---------------------------------------------- //
    // ------------- Resource Functions ------------- //
    // ---------------------------------------------- //

    private void loadStyle(Context context) {

        // Set variables
        int[] attributes = new int[]{
                R.attr.announcement_bg_top, R.attr.announcement_bg_bottom,
                R.attr.announcement_bg_top_trans, R.attr.announcement_bg_bottom_trans,
                R.attr.announcement_bg_font,
                R.attr.header_bar_bg_top, R.attr.header_bar_bg_bottom, R.attr.header_bar_bg_font,
                R.attr.page_title_font, R.attr.services_bg_top, R.attr.services_bg_bottom,
                R.attr.services_bg_font, R.attr.services_bg_font_light, R.attr.card_bg_top,
                R.attr.card_bg_bottom, R.attr.card_bg_font, R.attr.active_bg_top,
                R.attr.active_bg_bottom, R.attr.light_active_bg_top, R.attr.light_active_bg_bottom,
                R.attr.active_text, R.attr.active_bg_font, R.attr.section_bg,
                R.attr.section_bg_font, R.attr.section_bg_font_light, R.attr.content_bg,
                R.attr.content_bg_font, R.attr.content_bg_font_light, R.attr.image_bg,
                R.attr.base_bg, R.attr.base_bg_font, R.attr.base_bg_font_light,
                R.attr.dashboard_gradient_top, R.attr.dashboard_gradient_middle,
                R.attr.dashboard_gradient_bottom, R.attr.dashboard_bg_font,
                R.attr.dashboard_bg_font_light
        };

        // attributes, defaultColors and the assignments below are parallel by index. Adding a
        // color means inserting it at the same position in all three places; otherwise every later
        // field reads the wrong value.
        int[] defaultColors = new int[]{
                DEFAULT_ANNOUNCEMENT_BG_TOP, DEFAULT_ANNOUNCEMENT_BG_BOTTOM,
                DEFAULT_ANNOUNCEMENT_BG_TOP_TRANS, DEFAULT_ANNOUNCEMENT_BG_BOTTOM_TRANS,
                DEFAULT_ANNOUNCEMENT_BG_FONT,
                DEFAULT_HEADER_BAR_BG_TOP, DEFAULT_HEADER_BAR_BG_BOTTOM, DEFAULT_HEADER_BAR_BG_FONT,
                DEFAULT_PAGE_TITLE_FONT, DEFAULT_SERVICES_BG_TOP, DEFAULT_SERVICES_BG_BOTTOM,
                DEFAULT_SERVICES_BG_FONT, DEFAULT_SERVICES_BG_FONT_LIGHT, DEFAULT_CARD_BG_TOP,
                DEFAULT_CARD_BG_BOTTOM, DEFAULT_CARD_BG_FONT, DEFAULT_ACTIVE_BG_TOP,
                DEFAULT_ACTIVE_BG_BOTTOM, DEFAULT_LIGHT_ACTIVE_BG_TOP, DEFAULT_LIGHT_ACTIVE_BG_BOTTOM,
                DEFAULT_ACTIVE_TEXT, DEFAULT_ACTIVE_BG_FONT, DEFAULT_SECTION_BG,
                DEFAULT_SECTION_BG_FONT, DEFAULT_SECTION_BG_FONT_LIGHT, DEFAULT_CONTENT_BG,
                DEFAULT_CONTENT_BG_FONT, DEFAULT_CONTENT_BG_FONT_LIGHT, DEFAULT_IMAGE_BG,
                DEFAULT_BASE_BG, DEFAULT_BASE_BG_FONT, DEFAULT_BASE_BG_FONT_LIGHT,
                DEFAULT_DASHBOARD_GRADIENT_TOP, DEFAULT_DASHBOARD_GRADIENT_MIDDLE,
                DEFAULT_DASHBOARD_GRADIENT_BOTTOM, DEFAULT_DASHBOARD_BG_FONT,
                DEFAULT_DASHBOARD_BG_FONT_LIGHT
        };

        // Set values

        int[] values = getStyleAttributes(context, attributes, defaultColors);

        // Index i is the i-th entry of both arrays. For example, values[17] is active_bg_bottom,
        // or DEFAULT_ACTIVE_BG_BOTTOM when the theme does not define it.
        STYLE_ANNOUNCEMENT_BG_TOP = values[0];
        STYLE_ANNOUNCEMENT_BG_BOTTOM = values[1];
        STYLE_ANNOUNCEMENT_BG_TOP_TRANS = values[2];
        STYLE_ANNOUNCEMENT_BG_BOTTOM_TRANS = values[3];
        STYLE_ANNOUNCEMENT_BG_FONT = values[4];

        STYLE_HEADER_BAR_BG_TOP = values[5];
        STYLE_HEADER_BAR_BG_BOTTOM = values[6];
        STYLE_HEADER_BAR_BG_FONT = values[7];

        STYLE_PAGE_TITLE_FONT = values[8];

        STYLE_SERVICES_BG_TOP = values[9];
        STYLE_SERVICES_BG_BOTTOM = values[10];
        STYLE_SERVICES_BG_FONT = values[11];
        STYLE_SERVICES_BG_FONT_LIGHT = values[12];

        STYLE_CARD_BG_TOP = values[13];
        STYLE_CARD_BG_BOTTOM = values[14];
        STYLE_CARD_BG_FONT = values[15];

        STYLE_ACTIVE_BG_TOP = values[16];
        STYLE_ACTIVE_BG_BOTTOM = values[17];
        STYLE_LIGHT_ACTIVE_BG_TOP = values[18];
        STYLE_LIGHT_ACTIVE_BG_BOTTOM = values[19];
        STYLE_ACTIVE_TEXT = values[20];
        STYLE_ACTIVE_BG_FONT = values[21];

        STYLE_SECTION_BG = values[22];
        STYLE_SECTION_BG_FONT = values[23];
        STYLE_SECTION_BG_FONT_LIGHT = values[24];

        STYLE_CONTENT_BG = values[25];
        STYLE_CONTENT_BG_FONT = values[26];
        STYLE_CONTENT_BG_FONT_LIGHT = values[27];

        STYLE_IMAGE_BG = values[28];

        STYLE_BASE_BG = values[29];
        STYLE_BASE_BG_FONT = values[30];
        STYLE_BASE_BG_FONT_LIGHT = values[31];

        STYLE_DASHBOARD_GRADIENT_TOP = values[32];
        STYLE_DASHBOARD_GRADIENT_MIDDLE = values[33];
        STYLE_DASHBOARD_GRADIENT_BOTTOM = values[34];
        STYLE_DASHBOARD_BG_FONT = values[35];
        STYLE_DASHBOARD_BG_FONT_LIGHT = values[36];
    }

    /**
     * Returns one color per attribute, resolved against the context's theme, with defaultColors[i]
     * as the fallback for attribute i.
     */
    private int[] getStyleAttributes(Context context, int[] attributes, int[] defaultColors) {

        int[] values = new int[attributes.length];

        // When the arrays differ in length the lookup is skipped and the zero-filled array of
        // attributes.length is returned.
        if (attributes.length == defaultColors.length) {

            // Resolves the attributes against the Context's current theme, so different activities
            // or themes give different colors.
            TypedArray ta = context.obtainStyledAttributes(attributes);

            for (int i = 0; i < attributes.length; i++) {
                values[i] = ta.getColor(i, defaultColors[i]);
            }

            // recycle returns the TypedArray for reuse and must come after the last getColor read.
            ta.recycle();
        }

        return values;
    }

    /**
     * Resolves a color resource directly, without the theme, so these colors do not change with
     * the theme.
     */
    private int getColor(Context context, int color) {
        return context.getResources().getColor(color);
    }

    /**
     * A single-attribute lookup through getStyleAttributes with 0 as the fallback; a missing
     * attribute yields 0 rather than a DEFAULT_ value.
     */
    public int getStyleColor(Context context, int attribute) {
        int[] attributeArray = new int[]{attribute};
        int[] defaultArray = new int[]{0};
        int[] values = getStyleAttributes(context, attributeArray, defaultArray);
        return values[0];
    }

    /**
     * resolveAttribute with resolveRefs set to true follows references to the final value. string
     * is non-null only when that value is a string; otherwise, including when the theme lacks the
     * attribute, the result is the empty string.
     */
    public String getStyleFont(Context context, int attribute) {
        TypedValue resolvedAttr = new TypedValue();
        context.getTheme().resolveAttribute(attribute, resolvedAttr, true);

        return resolvedAttr.string != null ?
                new StringBuilder(resolvedAttr.string).toString()
                : "";
    }

    /**
     * Resolves the attribute through the theme exactly as getStyleFont does, returning the empty
     * string instead of null when the final value is not a string. profileSelector relies on this.
     */
    public String getValue(Context context, int resourceId) {
        TypedValue resolvedAttr = new TypedValue();
        context.getTheme().resolveAttribute(resourceId, resolvedAttr, true);
        return resolvedAttr.string != null ?
                new StringBuilder(resolvedAttr.string).toString()
                : "";
    }

    /**
     * Ignores the alpha channel and judges only the RGB components.
     */
    public static boolean isColorLight(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // The weights add up to 1000, so the expression is a weighted average in the range 0–255.
        // Pure white gives 255 and counts as light; 0x777777 gives 119 and counts as dark;
        // 0x808080 gives 128 and counts as light.
        return (red * 299 + green * 587 + blue * 114) / 1000 >= 125;
    }
}
