/*
 * Builds one row of the more-apps list in code: an icon with rounded corners on the left, a bold
 * title of up to two lines in the middle and a button on the right. initialise creates the child
 * views and gives each a generated id, because the RelativeLayout placement rules refer to
 * siblings by id. The setters then fill in the content, the colours and the click handler. Every
 * size is a fixed value multiplied by TMDevice.getDeviceScaleAsFloat, so the layout grows with
 * that scale.
 */
package com.tapdaq.sdk.moreapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapdaq.sdk.layout.RectButton;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;

public class MoreAppsItemView extends RelativeLayout {

    private ImageView mImageView;
    private LinearLayout mTextLayout;
    private TextView mTitleView;
    private TextView mDescView;
    private RectButton mButton;

    public MoreAppsItemView(Context context) {
        super(context);
        initialise(context);
    }

    private void initialise(Context context)
    {
        mImageView = new ImageView(context);
        mTextLayout = new LinearLayout(context);
        mTitleView = new TextView(context);
        mDescView = new TextView(context);
        mButton = new RectButton(context);

        // Ids must be set before the rules below use them; RIGHT_OF and LEFT_OF need the image and
        // button ids.
        mImageView.setId(Utils.generateViewId());
        mTitleView.setId(Utils.generateViewId());
        mDescView.setId(Utils.generateViewId());
        mButton.setId(Utils.generateViewId());

        // A 75-unit square, e.g. 150 px at a scale of 2.0. It has no horizontal rule, so
        // RelativeLayout places it at the left edge, centred vertically.
        LayoutParams iconParams = new LayoutParams((int)(75.0f * TMDevice.getDeviceScaleAsFloat(context)), (int)(75.0f * TMDevice.getDeviceScaleAsFloat(context)));
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // A single 4-unit spacing value, reused below for padding and margins.
        int padding = (int) (4.0f * TMDevice.getDeviceScaleAsFloat(context));
        mImageView.setPadding(padding, padding, padding, padding);
        addView(mImageView, iconParams);

        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.addRule(RelativeLayout.RIGHT_OF, mImageView.getId());
        // The title fills the space between the icon and the button. The rule can name the button
        // before it is added because RelativeLayout resolves rules by id when it lays out its
        // children.
        textParams.addRule(RelativeLayout.LEFT_OF, mButton.getId());

        mTitleView.setPadding(padding, padding, padding, padding);
        mTitleView.setTextSize(18);
        mTitleView.setTypeface(null, Typeface.BOLD);
        // Long names wrap to at most two lines rather than growing the row further.
        mTitleView.setMaxLines(2);
        addView(mTitleView, textParams);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(padding, padding, padding, padding);
        mButton.setPadding(padding, padding, padding, padding);
        // White is only the starting text colour; setButtonTextColor replaces it.
        mButton.setTextColor(Color.WHITE);
        // With no transformation method the button shows its text exactly as given, not
        // transformed (for example upper-cased).
        mButton.setTransformationMethod(null);
        addView(mButton, buttonParams);
    }

    public void setImage(Bitmap bmp)
    {
        // Wraps the bitmap in a drawable with 20-unit rounded corners, scaled like the other
        // sizes.
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bmp);
        dr.setCornerRadius(20.0f * TMDevice.getDeviceScaleAsFloat(mImageView.getContext()));

        mImageView.setImageDrawable(dr);
    }

    public void setTitle(String title)
    {
        mTitleView.setText(title);
    }

    public void setTitleTextColor(int color)
    {
        mTitleView.setTextColor(color);
    }

    public void setButtonText(String text)
    {
        mButton.setText(text);
    }

    public void setButtonTextColor(int color)
    {
        mButton.setTextColor(color);
    }

    public void setButtonColor(int color)
    {
        mButton.setColor(color);
    }

    public void setClickListener(View.OnClickListener listener)
    {
        // The listener goes on the button only, so taps on the icon or title do nothing.
        mButton.setOnClickListener(listener);
    }
}
