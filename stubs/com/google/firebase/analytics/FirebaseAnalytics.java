/*
 * Stand-in for Firebase (no Google services here): analytics events are logged.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String CURRENCY = "currency";
        public static final String DESTINATION = "destination";
        public static final String END_DATE = "end_date";
        public static final String GROUP_ID = "group_id";
        public static final String ITEM_ID = "item_id";
        public static final String LOCATION = "location";
        public static final String NUMBER_OF_PASSENGERS = "number_of_passengers";
        public static final String ORIGIN = "origin";
        public static final String PRICE = "price";
        public static final String SIGN_UP_METHOD = "sign_up_method";
        public static final String START_DATE = "start_date";
    }

    public static final class Event {
        public static final String LOGIN = "login";
        public static final String SHARE = "share";
    }

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
