/*
 * Stand-in for the Facebook SDK's ShareOpenGraphObject: named Open Graph properties.
 */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a copy of its builder's string properties; get gives null for absent keys.
 */
public final class ShareOpenGraphObject {

    private final Map<String, Object> properties;

    private ShareOpenGraphObject(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public static final class Builder {

        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(new LinkedHashMap<>(properties));
        }
    }
}
