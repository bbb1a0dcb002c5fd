/*
 * Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph action and the property
 * that previews it.
 */
package com.facebook.share.model;

public final class ShareOpenGraphContent {

    private final ShareOpenGraphAction action;
    private final String previewPropertyName;

    private ShareOpenGraphContent(ShareOpenGraphAction action, String previewPropertyName) {
        this.action = action;
        this.previewPropertyName = previewPropertyName;
    }

    public ShareOpenGraphAction getAction() {
        return action;
    }

    public String getPreviewPropertyName() {
        return previewPropertyName;
    }

    public static final class Builder {

        private ShareOpenGraphAction action;
        private String previewPropertyName;

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(action, previewPropertyName);
        }
    }
}
