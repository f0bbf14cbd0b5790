/*
 * Checks that PermissionStatementActivity shows an AlertDialog as soon as setup finishes. The
 * dialog has a subtitle naming five permissions and a five-row list whose last row is Bluetooth.
 * Its neutral button closes both the dialog and the activity.
 */
package com.hihonor.userexperience.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The permission statement dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionStatementActivityTest {
    @Test
    public void listsTheFivePermissionsAndConfirmClosesTheScreen() {
        PermissionStatementActivity activity =
            Robolectric.buildActivity(PermissionStatementActivity.class).setup().get();
        // The dialog is not reached through the activity; ShadowDialog returns the most recently
        // shown one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The programme uses the following 5 permissions.", ((TextView) dialog.findViewById(
            R.id.hiviewtunnel_permission_statements_title_text_sub)).getText().toString());
        ListView list = dialog.findViewById(R.id.permission_statements_listview);
        assertEquals(5, list.getAdapter().getCount());
        // Index 4 is the fifth and last row, and its statements_head view carries the permission
        // name.
        assertEquals("Bluetooth", ((TextView) list.getAdapter().getView(4, null, list)
            .findViewById(R.id.statements_head)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the main looper until idle, so any work posted by the click is done before the
        // dialog and activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
