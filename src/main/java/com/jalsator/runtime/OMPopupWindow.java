/*
 * Shows a borderless image popup over the current activity's content view and forwards touches on
 * it to native code. Pixels arrive as packed 4-byte RGBA or BGRA arrays, are converted to an
 * ARGB_8888 bitmap and set on an ImageView that is the popup's whole content. The public bridge
 * setters post their work to the main thread through OMApplication.runOnMainThread, where the
 * underscore-prefixed methods apply it. Those methods share mVisible and the stored position, so
 * showing, moving and resizing reuse the last known coordinates. Touches are reduced to down, up
 * or move with screen coordinates and a time in seconds before reaching nativeOnTouchEvent along
 * with mNativePtr.
 */
package com.jalsator.runtime;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class OMPopupWindow extends PopupWindow {

    // Client code can influence the transparency from 0 (fully transparent) to 1 (opaque).
    // ".setImageAlpha" affects the transparency of the content (not only the window) and is
    // available in SDK 16 and above; older versions fall back to View.setAlpha.
    private static boolean sHasImageAlphaAPI = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Starts at the window position given to the constructor; showAtLocation and the position and
     * frame setters store later values.
     */
    private int mCurrentX = -1;
    private int mCurrentY = -1;
    /**
     * Whether the popup is shown through _setWindowVisible; repeated show or hide requests are
     * skipped by comparing against it, and toggleWindowVisible reads it to pick the next state.
     */
    private boolean mVisible = false;
    /**
     * Handle passed back as the first argument of nativeOnTouchEvent; stays 0 until setNativePtr
     * stores a value.
     */
    private long mNativePtr = 0;
    private ImageView mContentView;

    public OMPopupWindow(byte[] initialImageData,
                         int width,
                         int height,
                         boolean isBGRImage,
                         int windowX,
                         int windowY,
                         int windowWidth,
                         int windowHeight) {
        super(windowWidth, windowHeight);
        mCurrentX = windowX;
        mCurrentY = windowY;

        mContentView = new ImageView(OMApplication.getApplicationContext());
        // FIT_XY stretches the image over the window, so the pixel width and height need not match
        // windowWidth and windowHeight.
        mContentView.setScaleType(ImageView.ScaleType.FIT_XY);

        setContentView(mContentView);

        Bitmap bmp = bitmapFromBytes(initialImageData, width, height, isBGRImage);
        _setWindowDrawable(new BitmapDrawable(bmp));
        // With clipping off, PopupWindow may place the window partly beyond the screen edges
        // instead of pushing it back inside.
        setClippingEnabled(false);
        setupGestureRecognizers();
    }

    /**
     * The parent and gravity arguments are not used: only x and y are stored, and the popup is
     * anchored to the activity content view with NO_GRAVITY, so a popup that is already visible
     * does not move.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        mCurrentX = x;
        mCurrentY = y;
        _setWindowVisible(true);
    }

    /**
     * Routed through _setWindowVisible so mVisible matches the real window; dismissing a hidden
     * popup does nothing.
     */
    @Override
    public void dismiss() {
        _setWindowVisible(false);
    }

    public void _setWindowVisible(boolean visible) {
        if (visible != mVisible) {
            mVisible = visible;

            if (mVisible) {
                // Uses PopupWindow's own show and dismiss via super, because this class's
                // overrides route back into this method.
                super.showAtLocation(getActivityContentView(), Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            } else {
                super.dismiss();
            }
        }
    }

    public void _setWindowPosition(int x, int y) {
        update(
            x, y,
            // -1 keeps the current window size
            -1,
            -1
        );
        mCurrentX = x;
        mCurrentY = y;
    }

    public void _setWindowSize(int width, int height) {
        // The stored position is re-applied because update needs one; the new size itself is not
        // kept in this class.
        update(
            mCurrentX, mCurrentY,
            width,
            height
        );
    }

    public void _setWindowFrame(int x, int y, int width, int height) {
        update(
            x, y,
            width,
            height
        );
        mCurrentX = x;
        mCurrentY = y;
    }

    public void _setWindowDrawable(Drawable drawable) {
        mContentView.setImageDrawable(drawable);
    }

    /**
     * alpha from 0 to 1 is scaled to 0..255 by truncation, e.g. 0.5 gives 127; duration is in
     * seconds, e.g. 0.25 animates over 250 ms from the current image alpha. A duration of zero or
     * less sets the value at once.
     */
    public void _setWindowAlphaWithDuration(float alpha, float duration) {
        int intAlpha = (int) (alpha * 255);

        if (duration > 0) {
            int fromAlpha = getImageViewAlpha(mContentView);

             ValueAnimator alphaAnimation = ValueAnimator.ofObject(
                 new IntEvaluator(),
                 fromAlpha, intAlpha
             );
             alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    setImageViewAlpha(mContentView, (Integer) animator.getAnimatedValue());
                }
            });
            alphaAnimation.setDuration((int) (duration * 1000));
            alphaAnimation.start();

        } else {
            setImageViewAlpha(mContentView, intAlpha);
        }
    }

    // Public Methods for bridging.

    public void setWindowPosition(final int x, final int y) {
        // Each bridge method hands its work to OMApplication.runOnMainThread, because Android
        // views and windows must be changed on the main thread.
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowPosition(x, y);
            }
        });
    }

    public void setWindowSize(final int width, final int height) {
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowSize(width, height);
            }
        });
    }

    public void setWindowFrame(final int x, final int y, final int width, final int height) {
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowFrame(x, y, width, height);
            }
        });
    }

    public void setWindowDrawable(byte[] data, int width, int height, boolean isBGR) {
        // The pixel conversion runs on the caller's thread; only setting the drawable is posted,
        // with bmp captured as final.
        final Bitmap bmp = bitmapFromBytes(data, width, height, isBGR);
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowDrawable(new BitmapDrawable(bmp));
            }
        });
    }

    public void setWindowVisible(final boolean v) {
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowVisible(v);
            }
        });
    }

    public void toggleWindowVisible() {
        // The target state is read from mVisible on the main thread when the posted task runs, so
        // each call toggles once.
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowVisible(!mVisible);
            }
        });
    }

    public void destroyWindow() {
        // Only hides the popup through dismiss; the content view and listener stay, so a later
        // setWindowVisible(true) shows it again.
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    public void setWindowAlpha(final float alpha) {
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowAlphaWithDuration(alpha, 0);
            }
        });
    }

    public void setWindowAlphaWithDuration(final float alpha, final float duration) {
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _setWindowAlphaWithDuration(alpha, duration);
            }
        });
    }

    // Private Methods for OMPopupWindow Window View

    private void setupGestureRecognizers() {
        setupCalloutRecognizer();
    }

    private void setupCalloutRecognizer() {
        View.OnTouchListener calloutRecognizer = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onWindowReceivedTouchEvent(event);
                // Returning true consumes every event, so the ImageView's own touch handling never
                // sees it.
                return true;
            }
        };
        mContentView.setOnTouchListener(calloutRecognizer);
    }

    // Private Static Helper Methods

    private static View getActivityContentView() {
        Activity activity = OMApplication.getApplicationActivity();
        return activity.findViewById(android.R.id.content);
    }

    // Private Helper Methods

    private void convertCoordinatesToScreenSpace(int[] out) {
        // Shifts out in place by the content view's screen origin, e.g. (10, 20) inside a view at
        // (100, 200) becomes (110, 220).
        int[] location = {0, 0};
        mContentView.getLocationOnScreen(location);
        out[0] += location[0];
        out[1] += location[1];
    }

    // Private Static Helper Methods

    private static void setImageViewAlpha(ImageView v, int value) {
        if (sHasImageAlphaAPI) {
            v.setImageAlpha(value);
        } else {
            // View.setAlpha takes 0..1, so 127 becomes about 0.498; this fades the whole view
            // rather than only the image.
            v.setAlpha(value / 255.0f);
        }
    }

    private static int getImageViewAlpha(ImageView imageView) {
        if (sHasImageAlphaAPI) {
            return imageView.getImageAlpha();
        } else {
            return (int) (imageView.getAlpha() * 255.0f);
        }
    }

    /**
     * Masking with 0xff turns Java's signed bytes, such as -1, into 0..255 before packing as
     * 0xAARRGGBB. Callers cast to int, so an alpha of 255 gives the long 0xFF000000, whose low 32
     * bits form the negative int Android uses for an opaque colour.
     */
    private static long getARGBFromComponents(int alpha, int red, int green, int blue) {
        return (((long)(alpha & 0xff)) << 24) |
               (((long)(red   & 0xff)) << 16) |
               (((long)(green & 0xff)) << 8)  |
               (((long)(blue  & 0xff)));
    }

    // Private Static Methods

    private static Bitmap bitmapFromBytes(byte[] bytes, int width, int height, boolean isBGRImage) {
        // Reads 4 bytes per pixel as R, G, B, A (B, G, R, A when isBGRImage), so bytes must hold
        // at least width * height * 4 entries or the loop throws ArrayIndexOutOfBoundsException.
        int convertedData[] = new int[width * height];

        for (int i = 0; i < width * height; i++) {
            int r = bytes[i * 4 + 0];
            int g = bytes[i * 4 + 1];
            int b = bytes[i * 4 + 2];
            int a = bytes[i * 4 + 3];

            if (isBGRImage) {
                // swap red and blue
                int t = r;
                r = b;
                b = t;
            }

            convertedData[i] = (int) OMPopupWindow.getARGBFromComponents(a, r, g, b);
        }

        return Bitmap.createBitmap(convertedData, width, height, Bitmap.Config.ARGB_8888);
    }

    public void onWindowReceivedTouchEvent(MotionEvent touchEvent) {
        // Extra fingers' pointer-down and pointer-up are reported as plain down and up, with
        // pointerId telling fingers apart; other actions pass through unchanged.
        int maskedAction = touchEvent.getActionMasked();
        int rawAction;

        if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
            rawAction = MotionEvent.ACTION_DOWN;
        } else if (maskedAction == MotionEvent.ACTION_POINTER_UP) {
            rawAction = MotionEvent.ACTION_UP;
        } else {
            rawAction = maskedAction;
        }

        int triggerActionIndex = touchEvent.getActionIndex();
        int pointerId = touchEvent.getPointerId(triggerActionIndex);

        int coord[] = {0, 0};
        // Move events use getRawX and getRawY, the first pointer's position already in screen
        // space; other actions take the triggering pointer's view-local position and shift it by
        // the view's screen origin.
        if (rawAction == MotionEvent.ACTION_MOVE) {
            coord[0] = (int) touchEvent.getRawX();
            coord[1] = (int) touchEvent.getRawY();
        } else {
            coord[0] = (int) touchEvent.getX(triggerActionIndex);
            coord[1] = (int) touchEvent.getY(triggerActionIndex);
            convertCoordinatesToScreenSpace(coord);
        }

        long millisecondEventTime = touchEvent.getEventTime();
        // event time converted from milliseconds to seconds
        double doubleEventTime = (double) millisecondEventTime / 1000.0;

        // Coordinates are truncated to whole pixels, and the timestamp, e.g. 1500 ms sent as 1.5,
        // keeps MotionEvent's uptime-based clock.
        this.nativeOnTouchEvent(mNativePtr, rawAction, pointerId, coord[0], coord[1], doubleEventTime);
    }

    /*
    Native JNI Methods to interact with the runtime
     */

    private void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }

    private native void nativeOnTouchEvent(long inputDevicePtr, int action, int pointerID, int x, int y, double timestamp);
}
