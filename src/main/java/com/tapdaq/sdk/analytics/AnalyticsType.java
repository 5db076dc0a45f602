/*
 * Links each persisted analytics category to its data class; UnsentAnalyticsStore matches records
 * to it by exact class when saving.
 */
package com.tapdaq.sdk.analytics;

import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;

enum AnalyticsType {

    CLICK(ClickData.class),
    IMPRESSION(ImpressionData.class);

    private Class dataClass;

    AnalyticsType(Class dataClass){
        this.dataClass = dataClass;
    }

    Class getDataClass() {
        return dataClass;
    }
}
