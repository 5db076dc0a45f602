/*
 * Pairs a creative id and an image URL, both fixed at construction, with a bitmap that stays null
 * until setImage is called.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;

public class Creative {

    private final String creativeId;
    private final String imageUrl;
    private Bitmap image;

    public Creative(String creativeId, String imageUrl) {
        this.creativeId = creativeId;
        this.imageUrl = imageUrl;
    }

    /**
     * Can be called again to replace the bitmap, or with null to clear it.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getImage() {
        return image;
    }
}
