/*
 * Drives InvitationActivity under Robolectric through the portal_key extra and the optb area
 * property, and checks what it writes to Settings.Secure. The join switch writes
 * user_experience_involved and resume reloads it from there; the Bootstrap_access portal turns it
 * on at first start. The description's a and b markers are checked against the spans they become,
 * and each link is tapped to see which activity it starts. The helpers at the end pull the marked
 * substrings out of the raw string and the text under each span, so the two can be compared as
 * lists.
 */
package com.hihonor.userexperience.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.hiviewtunnel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The invitation page, its join switch, its description links and its history row.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {
    /**
     * Settings.Secure key the join switch writes: 1 when on, 0 when off.
     */
    private static final String INVOLVED = "user_experience_involved";

    /**
     * Key that the oversea bootstrap start raises to 1 and that stopping lowers to 0.
     */
    private static final String PERMISSION_DIALOG = "user_experience_hiviewtunnel_involved";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The extra and the properties go in before setup() because creation reads them. The
     * controller is returned so tests can pause, resume, recreate and stop.
     */
    private static ActivityController<InvitationActivity> start(String portal, String optb) {
        DeviceState.setProvisioned(true);
        DeviceState.setProperty("msc.config.optb", optb);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationActivity.class)
            .putExtra("portal_key", portal);
        return Robolectric.buildActivity(InvitationActivity.class, intent).setup();
    }

    @Test
    public void switchWritesTheSettingAndShowsTheStoredValueOnResume() {
        ActivityController<InvitationActivity> controller = start("setting_access", "156");
        Switch agree = controller.get().findViewById(R.id.agree_policy_switch);
        // From the settings portal the switch starts off. Each click writes the new state, which
        // is read back with a default of -1 so an unwritten key fails the check.
        assertFalse(agree.isChecked());
        agree.performClick();
        assertEquals(1, Settings.Secure.getInt(resolver, INVOLVED, -1));
        agree.performClick();
        assertEquals(0, Settings.Secure.getInt(resolver, INVOLVED, -1));

        // Writing the setting behind the activity's back and then cycling pause and resume shows
        // the switch is refreshed from Settings on resume, not kept from the last click.
        Settings.Secure.putInt(resolver, INVOLVED, 1);
        controller.pause().resume();
        assertTrue(agree.isChecked());
    }

    @Test
    public void bootstrapShowsTheSwitchOnKeepsAnOptOutAndOverseaRaisesThePermissionFlagWhileStarted() {
        ActivityController<InvitationActivity> controller = start("Bootstrap_access", "36");
        Switch agree = controller.get().findViewById(R.id.agree_policy_switch);
        // The bootstrap portal shows the switch on and has already written 1.
        assertTrue(agree.isChecked());
        assertEquals(1, Settings.Secure.getInt(resolver, INVOLVED, -1));
        assertEquals(1, Settings.Secure.getInt(resolver, PERMISSION_DIALOG, -1));
        // After an opt-out, neither a pause and resume nor a recreate turns the switch back on, so
        // the bootstrap default does not overwrite the stored 0.
        agree.performClick();
        controller.pause().resume(); // back from a linked page
        assertFalse(agree.isChecked());
        controller.recreate();
        assertFalse(((Switch) controller.get().findViewById(R.id.agree_policy_switch)).isChecked());
        assertEquals(0, Settings.Secure.getInt(resolver, INVOLVED, -1));
        // Stopping drops the permission flag back to 0.
        controller.pause().stop();
        assertEquals(0, Settings.Secure.getInt(resolver, PERMISSION_DIALOG, -1));
    }

    @Test
    public void descriptionMarkersBecomeBoldAndLinkSpans() {
        for (String optb : new String[] {"156", "36"}) {
            InvitationActivity activity = start("setting_access", optb).get();
            // The raw string still holds its b and a markers. Area 156 uses the plain plan string
            // and 36 the _oversea one.
            String raw = activity.getString("156".equals(optb)
                ? R.string.user_experience_improvement_plan : R.string.user_experience_improvement_plan_oversea);
            TextView description = activity.findViewById(R.id.user_experience_description);
            Spanned text = (Spanned) description.getText();
            // The shown text must equal the raw string with every marker removed.
            assertEquals(raw.replaceAll("</?[ab]>", ""), text.toString());
            // Bold markers become TextAppearanceSpans and link markers become ClickableSpans, each
            // covering exactly the marked words and listed in the same order.
            assertEquals(marked(raw, "b"), covered(text, text.getSpans(0, text.length(), TextAppearanceSpan.class)));
            assertEquals(marked(raw, "a"), covered(text, text.getSpans(0, text.length(), ClickableSpan.class)));
        }
    }

    @Test
    public void linksOpenTheScreensTheAreaNames() {
        // Links in span order: area 156 has three (agreement, permission statement, declaration)
        // and area 36 has two (declaration, permission statement).
        assertEquals(List.of(UserAgreeMentActivity.class.getName(), PermissionStatementActivity.class.getName(),
            DeclarationActivity.class.getName()), tapLinks("156"));
        assertEquals(List.of(DeclarationActivity.class.getName(), PermissionStatementActivity.class.getName()),
            tapLinks("36"));
    }

    @Test
    public void historyRowOpensTheUploadHistory() {
        // Makes sure this directory exists before the activity starts; in finally it is deleted
        // only if this test created it.
        File userViewer = new File("/data/log/UserViewer");
        boolean made = userViewer.mkdirs();
        try {
            InvitationActivity activity = start("setting_access", "156").get();
            View row = activity.findViewById(R.id.uploaded_data);
            assertEquals(View.VISIBLE, row.getVisibility());
            row.performClick();
            assertEquals("com.hihonor.idaptunnel.userview.view.UserViewActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            if (made) {
                userViewer.delete();
            }
        }
    }

    /**
     * Taps each ClickableSpan in turn and records the class each tap starts. Every tap must start
     * one activity: getNextStartedActivity takes one intent per call, and a tap that starts
     * nothing leaves it returning null.
     */
    private static List<String> tapLinks(String optb) {
        InvitationActivity activity = start("setting_access", optb).get();
        TextView description = activity.findViewById(R.id.user_experience_description);
        Spanned text = (Spanned) description.getText();
        List<String> opened = new ArrayList<>();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(description);
            opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        return opened;
    }

    /**
     * Removes the other marker kind first, so the regex sees only the wanted tag, and the lazy
     * group keeps neighbouring pairs apart. Example: for "x <b>y</b> <a>z</a>" and tag a, the
     * input becomes "x y <a>z</a>" and the result is [z].
     */
    private static List<String> marked(String raw, String tag) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(raw.replaceAll(
            "</?" + ("a".equals(tag) ? "b" : "a") + ">", ""));
        while (matcher.find()) {
            parts.add(matcher.group(1));
        }
        return parts;
    }

    /**
     * Returns the text between each span's start and end, in the order of the given array.
     */
    private static List<String> covered(Spanned text, Object[] spans) {
        List<String> parts = new ArrayList<>();
        for (Object span : spans) {
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return parts;
    }
}
