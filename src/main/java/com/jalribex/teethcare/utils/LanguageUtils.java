package com.jalribex.teethcare.utils;

import android.content.Context;

/**
 * The app's language. It runs in the system's language, so nothing is set at start.
 */
public class LanguageUtils {
    public LanguageUtils(Context context) {
    }
}
