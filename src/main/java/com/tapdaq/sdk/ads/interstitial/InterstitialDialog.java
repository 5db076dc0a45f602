/*
 * Shows an ad creative as a dialog on a transparent, untitled window. The image is scaled to 80%
 * of the screen along its limiting side, and a drawn close button sits at the top right inside a
 * FrameLayout. The screen size is read first because the close button size, the margin and the
 * image size all derive from it. Impression data is built up front so ShowInterstitialRunnable can
 * send it when the dialog is shown. Image clicks go to ImageClickListener and close clicks go to
 * CloseClickListener, and every dismissal fires the close callback.
 */
package com.tapdaq.sdk.ads.interstitial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapdaq.sdk.Creative;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;

class InterstitialDialog extends Dialog {

    /**
     * Package-visible so ImageClickListener can get the click intent.
     */
    InterstitialAd ad;
    private final ImageView imageView;
    private final CloseButtonView closeButton;
    private final Bitmap image;
    private final int closeButtonSize;
    private final FrameLayout layout;
    /**
     * Half the button size. The image is inset by this margin on every side while the button sits
     * at the layout's top-right corner, so the button overlaps the image's corner by half its size
     * in each direction.
     */
    private int margin;
    private int screenWidth;
    private int screenHeight;
    private final ImpressionData impressionData;

    public InterstitialDialog(Context context, TDStatsManager statsManager, InterstitialAd ad) {
        super(context);
        // This must run before computeCloseButtonSize and sizeImage, because both read screenWidth
        // and screenHeight.
        readScreenSize(context);

        this.ad = ad;
        Creative creative = ad.getCreative();
        image = creative.getImage();

        impressionData = new ImpressionData(ad.getApplicationId(),
                ad.getTargetingId(),
                ad.getSubscriptionId(),
                creative.getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);

        // 4% of the longer screen side: 1080 by 1920 gives 76, and so a margin of 38.
        closeButtonSize = computeCloseButtonSize();
        margin = (int) (closeButtonSize * 0.5);

        layout = new FrameLayout(context);
        imageView = new ImageView(context);
        closeButton = new CloseButtonView(context, closeButtonSize);

        setupLayout(context, statsManager);
    }

    private void readScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    private void setupLayout(Context context, TDStatsManager statsManager) {
        // requestWindowFeature has to come before setContentView, which is why setContentView is
        // the last step here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        configureLayout();
        configureImage(context, statsManager);
        configureCloseButton(context);

        layout.addView(imageView);
        layout.addView(closeButton);
        this.setContentView(layout);
    }

    private void configureLayout() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
    }

    private void configureImage(Context context, TDStatsManager statsManager) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        sizeImage(context, layoutParams);
        layoutParams.setMargins(margin, margin, margin, margin);
        imageView.setImageBitmap(image);
        imageView.setClickable(true);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new ImageClickListener(this, context, statsManager));
    }

    private void sizeImage(Context context, FrameLayout.LayoutParams layoutParams) {
        double screenRatio = getScreenAspectRatio();
        double imageRatio = getImageAspectRatio();

        // Ratios are height over width. On a 1080 by 1920 screen (1.78), a 500 by 1000 image (2.0)
        // is height-limited: height 1536, scale 1.536, width 768. A wider image is width-limited
        // instead. Equal ratios give 80% of both sides, which keeps the aspect.
        if (imageRatio > screenRatio) {
            int maxHeight = (int) (0.8 * screenHeight);
            // Width and height both come from the same drawable's intrinsic size, so the scaled
            // result keeps the image's aspect.
            double ratio = (double)maxHeight/createImageDrawable(context).getIntrinsicHeight();
            layoutParams.height = maxHeight;
            layoutParams.width = (int) (createImageDrawable(context).getIntrinsicWidth() * ratio);
        } else if (imageRatio < screenRatio) {
            int maxWidth = (int) (0.8 * screenWidth);
            double ratio = (double)maxWidth/createImageDrawable(context).getIntrinsicWidth();
            layoutParams.width = maxWidth;
            layoutParams.height = (int) (createImageDrawable(context).getIntrinsicHeight() * ratio);
        } else {
            layoutParams.height = (int) (0.8 * screenHeight);
            layoutParams.width = (int) (0.8 * screenWidth);
        }
    }

    private BitmapDrawable createImageDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), image);
    }

    private double getImageAspectRatio() {
        return (double) image.getHeight() / image.getWidth();
    }

    private double getScreenAspectRatio() {
        return (double) screenHeight/screenWidth;
    }

    @SuppressLint("RtlHardcoded")
    private void configureCloseButton(Context context) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // With no vertical gravity the button sits at the top, so this places it top-right.
        layoutParams.gravity = Gravity.RIGHT;
        // A transparent bitmap of the button size gives the ImageView its dimensions, while
        // CloseButtonView.onDraw paints the visible shape.
        Bitmap blankBitmap = Bitmap.createBitmap(closeButtonSize, closeButtonSize, Bitmap.Config.ARGB_8888);
        BitmapDrawable closeButtonDrawable = new BitmapDrawable(context.getResources(), blankBitmap);
        closeButton.setImageDrawable(closeButtonDrawable);
        closeButton.setLayoutParams(layoutParams);
        closeButton.setOnClickListener(new CloseClickListener(this));
    }

    final void sendClickStats(Context context, TDStatsManager statsManager) {
        // Uses the same ids and creative type as the impression data, so click and impression
        // stats match.
        ClickData clickData = new ClickData(ad.getApplicationId(),
                ad.getTargetingId(),
                ad.getSubscriptionId(),
                ad.getCreative().getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);
        statsManager.sendStats(clickData, context);
    }

    private int computeCloseButtonSize() {
        return screenHeight > screenWidth ? (int)(0.04 *screenHeight) : (int)(0.04* screenWidth);
    }

    public ImpressionData getImpressionData() {
        return impressionData;
    }

    @Override
    public void dismiss() {
        Tapdaq.tapdaq().callbacks().didCloseInterstitial();
        super.dismiss();
    }

    @Override
    public void cancel() {
        super.cancel();
    }
}
