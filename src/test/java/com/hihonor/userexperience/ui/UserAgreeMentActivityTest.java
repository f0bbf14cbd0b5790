/*
 * Checks UserAgreeMentActivity for area 156 on a provisioned device. The title and update date sit
 * in their own views, and the image and view more are hidden. A non-URL link in the body starts an
 * ACTION_VIEW intent for the URL of the body's first URLSpan, and Up finishes the screen.
 */
package com.hihonor.userexperience.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.hiviewtunnel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user agreement, with its title and date in their own views and a working body link.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAgreeMentActivityTest {
    @Test
    public void showsTheAgreementAndItsLinkOpensTheBrowser() {
        // Both values are set before the activity is built, since setup() creates and resumes it
        // in one go.
        DeviceState.setProvisioned(true);
        DeviceState.setProperty("msc.config.optb", "156");
        UserAgreeMentActivity activity = Robolectric.buildActivity(UserAgreeMentActivity.class).setup().get();
        assertEquals("User Agreement of the User Experience Improvement Programme",
            ((TextView) activity.findViewById(R.id.privacy_title)).getText().toString());
        assertEquals("Last updated: 1 March 2024",
            ((TextView) activity.findViewById(R.id.privacy_update_date)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_more).getVisibility());

        TextView body = activity.findViewById(R.id.show_privacy);
        Spanned text = (Spanned) body.getText();
        // The first URLSpan only supplies the expected address and is never clicked itself.
        URLSpan url = text.getSpans(0, text.length(), URLSpan.class)[0];
        // Only the ClickableSpans that are not URLSpans are clicked, so the started intent comes
        // from the activity's own link handling.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (!(link instanceof URLSpan)) {
                link.onClick(body);
            }
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // That handling must open exactly the address of the URLSpan.
        assertEquals(Uri.parse(url.getURL()), opened.getData());

        // Up is the android.R.id.home menu item, and clicking it must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
