/*
 * An immutable holder of resource ids that `ProFeaturesAdapter` reads to fill each feature row and
 * its expanded text.
 */
package com.server.auditor.ssh.client.billing;

/**
 * One premium feature of the purchase screen: icon, title, short description and the longer text
 * (with an optional screenshot) shown when the feature is expanded.
 */
public class EmulatorCallback {

    private final int iconResId;
    private final int titleResId;
    private final int descriptionResId;
    private final int childDescriptionResId;
    /**
     * A value of 0 means the feature has no screenshot; the adapter then hides the image view.
     */
    private final int imageResId;

    /**
     * Builds a feature without a screenshot by passing 0 as the image id.
     */
    public EmulatorCallback(int iconResId, int titleResId, int descriptionResId, int childDescriptionResId) {
        this(iconResId, titleResId, descriptionResId, childDescriptionResId, 0);
    }

    public EmulatorCallback(int iconResId, int titleResId, int descriptionResId, int childDescriptionResId,
                            int imageResId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
        this.childDescriptionResId = childDescriptionResId;
        this.imageResId = imageResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getChildDescriptionResId() {
        return childDescriptionResId;
    }

    public int getImageResId() {
        return imageResId;
    }
}
