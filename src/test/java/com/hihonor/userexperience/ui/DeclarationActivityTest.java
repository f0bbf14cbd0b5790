/*
 * Exercises DeclarationActivity under Robolectric: which asset it shows for each area, how the
 * title and date are pulled out of the HTML, the privacy-centre link, Up, and the reduced page
 * before setup is finished. The start helper sets the provisioned flag and the optb property
 * before building the activity, because the activity reads them while it is created. Two further
 * tests pin TableParser's handling of repeated cells and HwColumnLinearLayout's single-column
 * width.
 */
package com.hihonor.userexperience.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.userexperience.TableParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The programme declaration, its asset by area, "view more" and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeclarationActivityTest {
    /**
     * The state must be set before buildActivity, because setup() runs create, start and resume in
     * one go, so later changes would not reach the views.
     */
    private static DeclarationActivity start(String optb, boolean provisioned) {
        DeviceState.setProvisioned(provisioned);
        DeviceState.setProperty("msc.config.optb", optb);
        return Robolectric.buildActivity(DeclarationActivity.class).setup().get();
    }

    @Test
    public void showsTheAreaAssetWithTitleAndDateInTheirOwnViews() throws Exception {
        // Area 156 maps to the plain plan file and 36 to the _oversea file; both live in the en
        // folder.
        String[][] cases = {{"156", "html/en/user_improvement_plan.html"},
            {"36", "html/en/user_improvement_plan_oversea.html"}};
        for (String[] area : cases) {
            DeclarationActivity activity = start(area[0], true);
            String html;
            // Reads the same asset the activity should load, so the views are compared with the
            // file itself rather than with fixed text.
            try (InputStream in = activity.getAssets().open(area[1])) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String title = ((TextView) activity.findViewById(R.id.privacy_title)).getText().toString();
            String date = ((TextView) activity.findViewById(R.id.privacy_update_date)).getText().toString();
            String body = ((TextView) activity.findViewById(R.id.show_privacy)).getText().toString();
            // The title and date must match the centered h4 and h5 headings of that file.
            assertTrue(area[0], html.contains("<h4 align=\"center\">" + title + "</h4>"));
            assertTrue(area[0], html.contains("<h5 align=\"center\">" + date + "</h5>"));
            // Neither may appear again in the body, which shows they were taken out of the HTML
            // rather than shown twice.
            assertFalse(title.isEmpty() || date.isEmpty() || body.contains(title) || body.contains(date));
            assertTrue(body.contains("Privacy Statement"));
        }
    }

    @Test
    public void viewMoreOpensThePrivacyCentreAndUpFinishes() {
        DeclarationActivity activity = start("36", true);
        activity.findViewById(R.id.view_more).performClick();
        // View more must start the privacy centre's MainActivity in the named package.
        assertEquals(new ComponentName("com.hihonor.systemmanager", "com.hihonor.dataprivacycenter.MainActivity"),
            shadowOf(activity).getNextStartedActivity().getComponent());
        // Up is the android.R.id.home menu item, and clicking it must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startupGuideHidesViewMoreAndLeavesLinksInert() {
        // Not provisioned is the startup guide: view more is GONE and the body has no movement
        // method, so its links cannot be tapped.
        DeclarationActivity activity = start("156", false);
        assertEquals(View.GONE, activity.findViewById(R.id.view_more).getVisibility());
        assertNull(((TextView) activity.findViewById(R.id.show_privacy)).getMovementMethod());
    }

    @Test
    public void tableKeepsRepeatedCellsAndRows() {
        // Three rows with a repeated cell and a repeated row come back as three lists in order, so
        // nothing is deduplicated.
        assertEquals(List.of(List.of("a", "a"), List.of("b", "c"), List.of("b", "c")), TableParser.getTabContent(
            "<table><tr><td>a</td><td>a</td></tr><tr><td>b</td><td>c</td></tr><tr><td>b</td><td>c</td></tr></table>"));
    }

    @Test
    public void singleColumnLayoutFollowsItsChildCount() {
        // With no children, column type 1 takes the full 10000-pixel exact width.
        HwColumnLinearLayout layout = new HwColumnLinearLayout(RuntimeEnvironment.getApplication());
        layout.setColumnType(1);
        int spec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY);
        layout.measure(spec, spec);
        assertEquals(10000, layout.getMeasuredWidth());
        layout.addView(new View(layout.getContext()));
        layout.measure(spec, spec);
        int single = layout.getMeasuredWidth();
        // One child makes the measured width narrower than the spec.
        assertTrue(single < 10000);
        layout.addView(new View(layout.getContext()));
        layout.measure(spec, spec);
        // Adding a second child and removing it again must give back the one-child width, so the
        // width follows the current child count on each measure.
        layout.removeViewAt(1);
        layout.measure(spec, spec);
        assertEquals(single, layout.getMeasuredWidth());
    }

    @Test
    public void internalBuildSaysWlan() {
        // With product language zh and region CN, the body must say WLAN and must not say Wi-Fi.
        DeviceState.setProperty("ro.product.locale.language", "zh");
        DeviceState.setProperty("ro.product.locale.region", "CN");
        String body = ((TextView) start("156", true).findViewById(R.id.show_privacy)).getText().toString();
        assertTrue(body.contains("WLAN") && !body.contains("Wi-Fi"));
    }
}
