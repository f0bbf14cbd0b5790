/*
 * Checks under Robolectric how UserExperienceUtils builds asset paths and decides the area. Each
 * check first sets the default Locale and the msc.config.optb property through DeviceState, then
 * calls the static helpers, so the results depend on that order. The original locale is put back
 * after every test.
 */
package com.hihonor.userexperience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hihonor.hiviewtunnel.DeviceState;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The asset lookup by locale and area, and the area rule the screens branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class UserExperienceUtilsTest {
    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreLocale can put it back and later tests in the same JVM start from the original
     * locale.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void assetFolderFallsBackToEnglishForEveryLocaleAndArea() {
        Context context = RuntimeEnvironment.getApplication();
        // Pairs of language tag and optb value. Every pair, the Chinese and Mexican ones included,
        // is expected to resolve to the en folder.
        String[][] cases = {{"en-US", "156"}, {"de-DE", "36"}, {"zh-Hans-CN", "156"}, {"es-MX", "484"}};
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            DeviceState.setProperty("msc.config.optb", c[1]);
            assertEquals(c[0], "html/en/user_agreement.html",
                UserExperienceUtils.getAssetPath(context, "user_agreement.html", false));
        }
        assertEquals("file:///android_asset/html/en/user_improvement_plan.html",
            UserExperienceUtils.getAssetPath(context, "user_improvement_plan.html", true));
        // An asset name with no file behind it yields the path with an empty folder segment, and
        // an empty name yields an empty string.
        assertEquals("html//missing.html", UserExperienceUtils.getAssetPath(context, "missing.html", false));
        assertEquals("", UserExperienceUtils.getAssetPath(context, "", false));
    }

    @Test
    public void onlyOptb156IsTheChinaArea() {
        DeviceState.setProperty("msc.config.optb", "156");
        assertTrue(UserExperienceUtils.isChinaArea());
        // Only the exact value 156 counts: 1560 fails even though it starts with 156, and an empty
        // value fails too.
        for (String optb : new String[] {"1560", "36", ""}) {
            DeviceState.setProperty("msc.config.optb", optb);
            assertFalse(optb, UserExperienceUtils.isChinaArea());
        }
    }
}
