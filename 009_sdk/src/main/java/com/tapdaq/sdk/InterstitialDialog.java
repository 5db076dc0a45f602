/*
 * Shows an interstitial ad's bitmap in a borderless dialog, scaled to fit 80% of the screen, with
 * a close button sized from the screen and pinned at the image's top-right corner. The constructor
 * reads the screen size first, because the button diameter, the margins and the image size all
 * derive from it. It then builds the views, and setUp wires them together. Tapping the image
 * closes the dialog, reports the click through the SDK callbacks, opens the ad's click URL and
 * sends click stats. The button, the back key and an outside touch only close it. The impression
 * record is built once here and exposed for callers to send.
 */
package com.tapdaq.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

class InterstitialDialog extends Dialog {

  /**
   * Fraction of the screen's height or width that the scaled image may take along its limiting
   * side.
   */
  private static final double MAX_SCREEN_INTERSTITIAL_RATIO = 0.8;
  /**
   * Close-button diameter as a fraction of the screen's longer side.
   */
  private static final double SCREEN_X_BUTTON_RATIO = 0.04;

  private InterstitialAd interstitial;

  private final ImageView interstitialView;
  private final XButton   xButtonView;
  private final int       xButtonDiameter;
  private final int       xButtonOffset;
  private final Bitmap    image;

  private int screenHeight;
  private int screenWidth;

  private final FrameLayout frameLayout;

  private final ImpressionData impressionData;

  public InterstitialDialog(Context context, InterstitialAd interstitialAd) {
    super(context);

    setScreenDimensions(context);

    interstitial = interstitialAd;

    Creative creative = interstitialAd.getCreative();

    image = creative.getImage();
    // Built once at construction, and nothing here sends it. The type is fixed to portrait
    // whatever the image's shape.
    impressionData = new ImpressionData(interstitialAd.getTargetingId(), creative.getCreativeId(), CreativeType.INTERSTITIAL_PORTRAIT);

    xButtonDiameter = getXButtonDiameter();
    // Half the diameter, used as the image's margin on every side. With a 76 px button and 38 px
    // margins, the button sits at the frame's top right and its centre lands 38 px in from the
    // right and the top. That is the same point as the image's top-right corner.
    xButtonOffset = (int) (xButtonDiameter * 0.5);

    frameLayout = new FrameLayout(context);
    interstitialView = new ImageView(context);
    xButtonView = new XButton(context, xButtonDiameter);

    setUp(context);
  }

  private void setScreenDimensions(Context context) {
    WindowManager     wm            = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics    displaymetrics = new DisplayMetrics();

    wm.getDefaultDisplay().getMetrics(displaymetrics);
    screenHeight = displaymetrics.heightPixels;
    screenWidth = displaymetrics.widthPixels;
  }

  private void setUp(Context context) {
    // Must run before setContentView, which Android requires for window features.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A touch outside cancels the dialog, which goes through dismiss and so reports a close.
    this.setCanceledOnTouchOutside(true);

    // Drops the default dialog background so only the image and the button show.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    setUpFrameLayout();
    setUpInterstitialView(context);
    setUpXButtonView(context);


    frameLayout.addView(interstitialView);
    // Added after the image so the button is drawn on top of it.
    frameLayout.addView(xButtonView);

    setContentView(frameLayout);
  }

  private void setUpFrameLayout() {
    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    frameLayout.setLayoutParams(frameLayoutParams);
  }

  private void setUpInterstitialView(final Context context) {
    FrameLayout.LayoutParams layoutParamsInterstitial = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeightAndWidthLayoutParams(context, layoutParamsInterstitial);
    layoutParamsInterstitial.setMargins(xButtonOffset, xButtonOffset, xButtonOffset, xButtonOffset);

    interstitialView.setImageBitmap(image);
    interstitialView.setClickable(true);
    interstitialView.setLayoutParams(layoutParamsInterstitial);
    interstitialView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Dismiss runs first, so the close callback fires before the click callback.
        InterstitialDialog.this.dismiss();
        Tapdaq.tapdaq().callbacks().didClickInterstitial();
        InterstitialDialog.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(interstitial.getClickUrl())));
        sendClickData(context);
      }
    });
  }

  /**
   * Scales the image so its limiting side is 80% of the screen and the other side keeps the
   * image's proportions. Take a 1080x1920 screen (ratio 1.78) and a 600x1200 image (ratio 2.0).
   * The image is relatively taller, so height = 1536, ratio = 1536 / 1200 = 1.28 and width = 768,
   * assuming the intrinsic size equals the pixel size. The branch is chosen from pixel sizes,
   * while the scaling uses the drawable's density-dependent intrinsic size.
   */
  private void setHeightAndWidthLayoutParams(Context context, FrameLayout.LayoutParams layoutParamsInterstitial) {
    double   displayRatio;
    double   imageRatio;
    int      newHeight;
    int      newWidth;
    double   ratio;

    displayRatio = getDisplayAspectRatio();
    imageRatio = getInterstitialAspectRatio();

    if (imageRatio > displayRatio) {
      newHeight = (int) (MAX_SCREEN_INTERSTITIAL_RATIO * screenHeight);
      ratio = (double) newHeight / getInterstitialAsDrawable(context).getIntrinsicHeight();

      layoutParamsInterstitial.height = newHeight;
      layoutParamsInterstitial.width = (int) (getInterstitialAsDrawable(context).getIntrinsicWidth() * ratio);
    } else if (imageRatio < displayRatio) {
      newWidth = (int) (MAX_SCREEN_INTERSTITIAL_RATIO * screenWidth);
      ratio = ((double) newWidth / getInterstitialAsDrawable(context).getIntrinsicWidth());

      layoutParamsInterstitial.width = newWidth;
      layoutParamsInterstitial.height = (int) (getInterstitialAsDrawable(context).getIntrinsicHeight() * ratio);
    } else {
      // Same shape as the screen: both sides take 80%, which keeps the proportions.
      layoutParamsInterstitial.height = (int) (MAX_SCREEN_INTERSTITIAL_RATIO * screenHeight);
      layoutParamsInterstitial.width = (int) (MAX_SCREEN_INTERSTITIAL_RATIO * screenWidth);
    }
  }

  private BitmapDrawable getInterstitialAsDrawable(Context context) {
    return new BitmapDrawable(context.getResources(), image);
  }

  private double getInterstitialAspectRatio() {
    return (double) image.getHeight() / image.getWidth();
  }

  private double getDisplayAspectRatio() {
    return (double) screenHeight / screenWidth;
  }

  @SuppressLint("RtlHardcoded")
  private void setUpXButtonView(Context context) {
    FrameLayout.LayoutParams layoutParamsXButton = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Right gravity with the default top placement puts the button in the frame's top-right
    // corner.
    layoutParamsXButton.gravity = Gravity.RIGHT;

    // The blank square bitmap only gives the button its wrap-content size of one diameter.
    Bitmap bitmap = Bitmap.createBitmap(xButtonDiameter, xButtonDiameter, Bitmap.Config.ARGB_8888);
    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

    xButtonView.setImageDrawable(drawable);
    xButtonView.setLayoutParams(layoutParamsXButton);
    xButtonView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        InterstitialDialog.this.dismiss();
      }
    });
  }

  private void sendClickData(Context context) {
    Tapdaq.tapdaq().sendStats(new ClickData(interstitial.getTargetingId(), interstitial.getCreative().getCreativeId(), CreativeType.INTERSTITIAL_PORTRAIT), context);
  }

  private int getXButtonDiameter() {
    // Uses 4% of the longer screen side; for example, 1920 px gives 76 after truncation.
    if (screenHeight > screenWidth) {
      return (int) (SCREEN_X_BUTTON_RATIO * screenHeight);
    }
    return (int) (SCREEN_X_BUTTON_RATIO * screenWidth);
  }

  public ImpressionData getImpressionData() {
    return impressionData;
  }

  /**
   * Every close, including the one after an ad click, reports didCloseInterstitial. Dialog.cancel
   * (back or a touch outside) calls dismiss, so a cancel reports it here once.
   */
  @Override
  public void dismiss() {
    Tapdaq.tapdaq().callbacks().didCloseInterstitial();
    super.dismiss();
  }

  @Override
  public void cancel() {
    super.cancel();
  }

  public ImageView getInterstitialView() {
    return interstitialView;
  }

  public ImageView getxButtonView() {
    return xButtonView;
  }
}
