/*
 * Declares callbacks for a photo upload's container visibility, its success with carousel and
 * image size details, and its failure.
 */
package com.evtetia.groupup.ui.views;

public interface MediaUploadView {

    void showUploadContainer(boolean show);

    /**
     * statusPosition is a boxed Integer, so a caller may pass null for it.
     */
    void onUploadFinished(Integer statusPosition, long carouselId, int imageWidth, int imageHeight, String photoUrl);

    void onUploadFailed();
}
