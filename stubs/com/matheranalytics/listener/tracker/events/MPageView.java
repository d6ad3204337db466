// Small working replacement for Mather Analytics' page-view event (com.matheranalytics, not served by any
// registry): the fields a page hit carries.
package com.matheranalytics.listener.tracker.events;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPageView {
    private final Map<String, Object> fields;

    private MPageView(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "page view " + fields;
    }

    public static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder put(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        public Builder email(String v) { return put("email", v); }

        public Builder userId(String v) { return put("userId", v); }

        public Builder section(String v) { return put("section", v); }

        public Builder pageType(String v) { return put("pageType", v); }

        public Builder pageNumber(String v) { return put("pageNumber", v); }

        public Builder pageTitle(String v) { return put("pageTitle", v); }

        public Builder author(String v) { return put("author", v); }

        public Builder articleId(String v) { return put("articleId", v); }

        public Builder pageUrl(String v) { return put("pageUrl", v); }

        public Builder articlePublishTime(Date v) { return put("articlePublishTime", v); }

        public Builder articleUpdateTime(Date v) { return put("articleUpdateTime", v); }

        public MPageView build() {
            return new MPageView(new LinkedHashMap<>(fields));
        }
    }
}
