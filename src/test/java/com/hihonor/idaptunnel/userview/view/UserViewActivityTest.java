/*
 * Robolectric tests of UserViewActivity and its UploadDataAdapter, run over the real history
 * folder at USER_VIEW_PATH. Each test writes files named a_b_c_<tag>_..., starts the activity and
 * waits for the list through awaitRoot or awaitNames. It then drives the activity with tap,
 * onBackPressed and the options item with id 1, which opens the delete dialog. Every file or
 * folder a test writes goes into made, and tearDown deletes them all, because the history folder
 * outlives the test. Zip entries opened in the list are copied under USER_VIEW_TEMP_PATH and must
 * be gone once the activity finishes.
 */
package com.hihonor.idaptunnel.userview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browsing the upload history and the local part of deleting the history (delete it all).
 */
@RunWith(RobolectricTestRunner.class)
public class UserViewActivityTest {
    /**
     * The app code reads this same folder, and it may hold other files too, which is why the root
     * checks use containsAll.
     */
    private static final String HISTORY = CommonConstantValues.USER_VIEW_PATH;

    /**
     * Unique for each test instance, so names in the shared history folder don't clash between
     * tests or runs.
     */
    private final String tag = "uvt" + System.nanoTime();

    /**
     * Holds plain files as well as folders. Each entry is passed to LogFile.deleteFileDir after
     * the test.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        DeviceState.setUpDefault();
    }

    @After
    public void tearDown() {
        for (File file : made) {
            new LogFile(file).deleteFileDir(file);
        }
    }

    @Test
    public void browsesHistoryOpensZipWithSubfolderAndBacksOut() throws IOException {
        // Root rows drop the first three underscore fields. For example, "a_b_c_uvt123_notes.txt"
        // shows as "uvt123_notes.txt", which is tag + "_notes.txt".
        File text = write(HISTORY + "a_b_c_" + tag + "_notes.txt", "notes");
        File zip = new File(HISTORY + "a_b_c_" + tag + "_logs.zip");
        made.add(zip);
        // The layout of "zip -r": directory entries before the files below them.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Directory entries get no bytes. Each file entry holds its own entry name as text,
            // and the copy of deep.txt is later checked against that text.
            for (String entry : new String[] {"logs/", "logs/readme.txt", "logs/sub/", "logs/sub/deep.txt"}) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_data);
        awaitRoot(list, tag + "_notes.txt", tag + "_logs.zip");
        // Item 1 is the delete-all item, and it is visible at the root of the history.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(1).isVisible());

        tap(list, tag + "_notes.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataShowActivity.class.getName(), started.getComponent().getClassName());
        // Tapping a plain file starts DataShowActivity with the file's full path, not its shown
        // name.
        assertEquals(text.getPath(), started.getStringExtra("file_path"));

        tap(list, tag + "_logs.zip");
        awaitNames(list, "logs");
        // Inside the zip, the list shows the zip's top folder and the delete item is hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(1).isVisible());
        tap(list, "logs");
        awaitNames(list, "readme.txt", "sub");
        tap(list, "sub");
        awaitNames(list, "deep.txt");
        // Opening the zip copies its entries under the temp folder, into a folder named after the
        // zip without ".zip", keeping the entry paths.
        File copy = new File(CommonConstantValues.USER_VIEW_TEMP_PATH + "a_b_c_" + tag + "_logs/logs/sub/deep.txt");
        assertEquals("logs/sub/deep.txt", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // Each back press goes up one level: from sub to logs, then to the zip, then to the
        // history root. One more press at the root finishes the activity and removes the temp
        // copy.
        activity.onBackPressed();
        awaitNames(list, "readme.txt", "sub");
        activity.onBackPressed();
        awaitNames(list, "logs");
        activity.onBackPressed();
        awaitRoot(list, tag + "_notes.txt", tag + "_logs.zip");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(copy.exists());
    }

    @Test
    public void rootNamesStartAtTheFourthFieldOnly() {
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_data);
        LogFile root = new LogFile(HISTORY);
        // "p_q_r_s_t.zip" has more than three underscore fields, so the root shows "s_t.zip".
        // "p_q_r.txt" has only three fields, so it is shown whole.
        root.setChildList(Arrays.asList(new LogFile(HISTORY + "p_q_r_s_t.zip"), new LogFile(HISTORY + "p_q_r.txt")));
        LogFile below = new LogFile(CommonConstantValues.USER_VIEW_TEMP_PATH + "p_q_r_s_t");
        // Below the root, the same kind of name is shown whole.
        below.setChildList(Arrays.asList(new LogFile(below.getPath() + "/p_q_r_s_t.txt")));

        // The adapter is built by hand over the test's own tree, so what the activity loaded does
        // not matter here.
        UploadDataAdapter adapter = new UploadDataAdapter(activity, root, activity);
        assertEquals("s_t.zip", name(adapter, list, 0));
        assertEquals("p_q_r.txt", name(adapter, list, 1));
        adapter.setCurrentFile(below);
        assertEquals("p_q_r_s_t.txt", name(adapter, list, 0));
    }

    @Test
    public void deleteAllEmptiesTheHistoryLocally() throws IOException {
        File file = write(HISTORY + "a_b_c_" + tag + "_gone.txt", "x");
        // The folder holds a file, so the test checks that delete-all removes folders together
        // with their content.
        File folder = write(HISTORY + "a_b_c_" + tag + "_dir/inner.txt", "y").getParentFile();
        made.add(folder);
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_data);
        awaitRoot(list, tag + "_gone.txt", tag + "_dir");

        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's ckb_is_delete box starts unchecked, and the test confirms without touching
        // it.
        assertFalse(((CheckBox) dialog.findViewById(R.id.ckb_is_delete)).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View noData = activity.findViewById(R.id.no_data_view);
        // Deletion ends by showing no_data_view. The wait lets it finish after the click returns.
        DeviceState.await(() -> noData.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertFalse(file.exists() || folder.exists());

        // An empty history opens on the empty view, without the delete item.
        UserViewActivity again = Robolectric.buildActivity(UserViewActivity.class).setup().get();
        View noDataAgain = again.findViewById(R.id.no_data_view);
        DeviceState.await(() -> noDataAgain.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, noDataAgain.getVisibility());
        // With nothing listed, the data view is hidden entirely, not just left empty.
        assertEquals(View.GONE, again.findViewById(R.id.data_view).getVisibility());
        assertFalse(shadowOf(again).getOptionsMenu().findItem(1).isVisible());
    }

    private File write(String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        made.add(file);
        return file;
    }

    private static String name(ListAdapter adapter, ListView list, int position) {
        // Builds a fresh row for the position and reads tv_data_name from it. Nothing is taken
        // from the rows shown on screen.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.tv_data_name)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // When there is no adapter yet, this gives an empty list, so the wait helpers can poll
        // before the activity has loaded.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(name(adapter, list, i));
        }
        return names;
    }

    /** Waits until the root list shows these names among others' files. */
    private static void awaitRoot(ListView list, String... expected) {
        DeviceState.await(() -> names(list).containsAll(Arrays.asList(expected)), 5000);
        // The check runs again after the wait, so a timeout fails with the shown names as its
        // message.
        assertTrue(names(list).toString(), names(list).containsAll(Arrays.asList(expected)));
    }

    /** Waits until the list shows exactly these names. */
    private static void awaitNames(ListView list, String... expected) {
        // Comparing sets ignores order and duplicates. The assert after the wait reports the
        // difference if the wait timed out.
        DeviceState.await(() -> new HashSet<>(names(list)).equals(new HashSet<>(Arrays.asList(expected))), 5000);
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(names(list)));
    }

    private static void tap(ListView list, String name) {
        // The row is found by its shown name, and the click gets a newly built row view, the
        // position and id 0.
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

}
