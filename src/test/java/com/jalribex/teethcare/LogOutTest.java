/*
 * Checks the log-out confirmation screen opened from the main screen. Cancel must close only that
 * screen, while confirm must also finish the main screen.
 */
package com.jalribex.teethcare;

import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.settingpage.LogOutActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogOutTest extends AppTestBase {
    @Test
    public void cancelReturnsAndConfirmClosesEveryScreen() {
        MainActivity main = startAfterFirstRun();
        main.findViewById(R.id.main_tv_logout).performClick();
        LogOutActivity logOut = AndroidHost.follow(LogOutActivity.class);
        // Cancel finishes the log-out screen and leaves the main screen open.
        logOut.findViewById(R.id.logOut_tv_cancel).performClick();
        assertTrue(logOut.isFinishing());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.main_tv_logout).performClick();
        logOut = AndroidHost.follow(LogOutActivity.class);
        // Confirm finishes the main screen too.
        logOut.findViewById(R.id.logOut_tv_confirm).performClick();
        assertTrue(logOut.isFinishing());
        assertTrue(main.isFinishing());
    }
}
