/*
 * Stand-in for the Facebook SDK's ShareOpenGraphAction: an action type with named properties.
 */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps an action type and an insertion-ordered copy of its builder's properties, so later puts
 * leave a built action unchanged.
 */
public final class ShareOpenGraphAction {

    private final String actionType;
    private final Map<String, Object> properties;

    private ShareOpenGraphAction(String actionType, Map<String, Object> properties) {
        this.actionType = actionType;
        this.properties = properties;
    }

    public String getActionType() {
        return actionType;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public static final class Builder {

        private String actionType;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            properties.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(actionType, new LinkedHashMap<>(properties));
        }
    }
}
