/*
 * Builds an error report as one JSONObject. The builder starts it with the media key and ad unit
 * id, and each setter adds one field and returns the builder for chaining. build wraps that same
 * object in a MonitoringRequest, whose toJson hands it out.
 */
package com.mitetix.admixer.common.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error report POSTed, as JSON, to the monitoring URL of the media config.
 */
public class MonitoringRequest {
    private final JSONObject json;

    private MonitoringRequest(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * build passes the builder's own JSONObject, not a copy, so setters called after build still
     * change the built request.
     */
    public static class MonitoringRequestBuilder {
        private final JSONObject json = new JSONObject();

        public MonitoringRequestBuilder(String mediaKey, String adUnitId) {
            put("media_key", mediaKey);
            put("adunit_id", adUnitId);
        }

        /**
         * JSONObject.put replaces an earlier value for the key and removes the key when value is
         * null, so a null argument leaves that field out. The JSONException is dropped so the
         * chain keeps going.
         */
        private MonitoringRequestBuilder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        /**
         * String.valueOf turns a null adType into the text "null" rather than leaving the field
         * out.
         */
        public MonitoringRequestBuilder setAdType(AdConfig.AdType adType) {
            return put("ad_type", String.valueOf(adType));
        }

        public MonitoringRequestBuilder setAdFormat(String adFormat) {
            return put("ad_format", adFormat);
        }

        public MonitoringRequestBuilder setDeviceInfo(JSONObject deviceInfo) {
            return put("device_info", deviceInfo);
        }

        public MonitoringRequestBuilder setPackageName(String packageName) {
            return put("package_name", packageName);
        }

        public MonitoringRequestBuilder setAppVersion(String appVersion) {
            return put("app_version", appVersion);
        }

        public MonitoringRequestBuilder setErrorMessage(String errorMessage) {
            return put("error_message", errorMessage);
        }

        public MonitoringRequestBuilder setAdResponse(String adResponse) {
            return put("ad_response", adResponse);
        }

        public MonitoringRequest build() {
            return new MonitoringRequest(json);
        }
    }
}
