package com.jalribex.teethcare.utils;

import android.content.Context;

/**
 * Holds the language the app runs in, read from the context's configuration at start.
 */
public class LanguageUtils {
    private final String language;

    public LanguageUtils(Context context) {
        language = context.getResources().getConfiguration().locale.getLanguage();
    }
}
