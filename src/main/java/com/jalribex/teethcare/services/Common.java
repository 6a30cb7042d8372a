package com.jalribex.teethcare.services;

import com.jalribex.teethcare.javabeans.UserInfo;
import com.jalribex.teethcare.utils.LanguageUtils;

/**
 * State shared by the whole app: the profile loaded at start and what the toothbrush last reported.
 */
public class Common {
    public static UserInfo userInfo;
    public static int battery;
    public static String appVersion = "";
    public static String firmwarmVersion = "";
    public static LanguageUtils languageUtils;
    public static boolean isNeedToUpdate = false;
}
