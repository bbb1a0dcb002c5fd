/*
 * Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph action; the property that
 * previews it is taken and dropped.
 */
package com.facebook.share.model;

public final class ShareOpenGraphContent {

    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(ShareOpenGraphAction action) {
        this.action = action;
    }

    public ShareOpenGraphAction getAction() {
        return action;
    }

    public static final class Builder {

        private ShareOpenGraphAction action;

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        /**
         * The name is dropped; the Facebook SDK keeps it as the preview property.
         */
        public Builder setPreviewPropertyName(String previewPropertyName) {
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(action);
        }
    }
}
