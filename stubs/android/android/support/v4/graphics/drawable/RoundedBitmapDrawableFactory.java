package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's RoundedBitmapDrawableFactory (see RoundedBitmapDrawable).
 */
public final class RoundedBitmapDrawableFactory {

    private RoundedBitmapDrawableFactory() {
    }

    /**
     * The resources are ignored here, unlike the support library, which takes the drawable's
     * target density from them.
     */
    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(bitmap);
    }
}
