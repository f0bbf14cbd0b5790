/*
 * Robolectric tests of DataShowActivity, one test for each kind of file it shows: long plain text,
 * a gzip log, an eventinfo JSON log, a power_dubai SQLite database and an .hvw trace. Each test
 * writes its file, mostly into the TemporaryFolder, and starts the activity through open with the
 * path in the "file_path" extra. It then reads what tv_content shows through content, which waits
 * for the text. The long-text test also scrolls to the bottom twice, so the view appends more
 * chunks.
 */
package com.hihonor.idaptunnel.userview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.DeviceState;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The file view: one file of each kind shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataShowActivityTest {
    /**
     * The host's line separator goes between records in the expected text, so the asserts hold
     * whether it is "\n" or "\r\n".
     */
    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        DeviceState.setUpDefault();
    }

    @Test
    public void longTextShowsTwentyThousandCharactersAndMoreAtTheEnd() throws IOException {
        StringBuilder text = new StringBuilder();
        // Each line is the counter zero-padded to 98 digits, plus NL. With "\n", 450 lines make
        // 44550 characters: two full chunks of 20000 and a third chunk with the rest.
        for (int i = 0; i < 450; i++) {
            text.append(String.format("%098d", i)).append(NL);
        }
        Activity activity = open(write("long.txt", text.toString()));
        String shown = content(activity);
        // The first chunk is exactly the first 20000 characters, cut in the middle of a line.
        assertEquals(text.substring(0, 20000), shown);

        ScrollView scroll = activity.findViewById(R.id.scroll_view);
        LinearLayout chunks = activity.findViewById(R.id.linear_layout);
        for (int expected = 2; expected <= 3; expected++) {
            // Scrolling to the child's height minus the viewport height puts the view at its very
            // bottom. The ACTION_MOVE touch that follows makes the activity append the next chunk,
            // one chunk for each pass of the loop.
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
            long now = SystemClock.uptimeMillis();
            scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
            assertEquals(expected, chunks.getChildCount());
        }
        // tv_content1 in the third row holds the last chunk.
        TextView last = chunks.getChildAt(2).findViewById(R.id.tv_content1);
        // The last chunk runs to the end of the text but leaves out the final line separator. With
        // "\n" it is characters 40000 to 44548.
        assertEquals(text.substring(40000, text.length() - NL.length()), last.getText().toString());
    }

    @Test
    public void gzOfTheHistoryIsShownUnpacked() throws IOException {
        // The upload history makes the temp folder while it is open; the file view unpacks into it.
        new File(CommonConstantValues.USER_VIEW_TEMP_PATH).mkdirs();
        // The gzip is written into the real history folder, with nanoTime in its name so that runs
        // don't clash, and the finally block deletes it whatever the asserts do.
        File gz = new File(CommonConstantValues.USER_VIEW_PATH + "dst" + System.nanoTime() + ".log.gz");
        gz.getParentFile().mkdirs();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(("packed one" + NL + "packed two").getBytes(StandardCharsets.UTF_8));
        }
        try {
            assertEquals("packed one" + NL + "packed two", content(open(gz)));
            // The unpacked copy has the same path, with ".gz" dropped and "UserViewer" replaced by
            // "temp". It must be gone once the text is shown.
            assertFalse(new File(gz.getPath().replace(".gz", "").replace("UserViewer", "temp")).exists());
        } finally {
            gz.delete();
        }
    }

    @Test
    public void eventInfoLogShowsEachLinePrettyPrinted() throws IOException {
        File log = write("eventinfo.log", "{\"a\":1}" + NL + "{\"b\":\"x\"}");
        // Each JSON line comes back indented by four spaces, with "\n" inside the record and NL
        // after every record, the last one included.
        assertEquals("{\n    \"a\": 1\n}" + NL + "{\n    \"b\": \"x\"\n}" + NL, content(open(log)));

        // A line that is not JSON is shown as it is, in its place.
        File mixed = new File(folder.newFolder("mixed"), "eventinfo.log");
        // A second folder is needed because this file must also be named eventinfo.log.
        Files.write(mixed.toPath(), ("{\"a\":1}" + NL + "cut off {" + NL + "{\"b\":\"x\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals("{\n    \"a\": 1\n}" + NL + "cut off {" + NL + "{\n    \"b\": \"x\"\n}" + NL,
            content(open(mixed)));
    }

    @Test
    public void dubaiDatabaseShowsEveryTable() throws IOException {
        File db = new File(folder.getRoot(), "power_dubai.db");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        database.execSQL("create table usage(app text, mah real, n integer)");
        database.execSQL("insert into usage values(?, ?, ?)", new Object[] {"cam", 1.5, 3});
        // The second row checks how odd values print: a null text prints as "null", and the blob
        // bytes 1 and -1 print as hex "01ff".
        database.execSQL("insert into usage values(?, ?, ?)", new Object[] {null, 2.5, new byte[] {1, -1}});
        database.close();
        String shown = content(open(db));
        // Passing shown as the message prints the whole view text when the expected table block is
        // missing.
        assertEquals(shown, true, shown.contains("table: < usage >" + NL + "columns: < app mah n >" + NL
            + "line 0: < cam 1.5 3 >" + NL + "line 1: < null 2.5 01ff >" + NL + "--------TABLE SEPARATOR STOP--------"));
    }

    @Test
    public void hvwWithoutTheHiviewServiceShowsAsText() throws IOException {
        // Without the hiview service, the .hvw content is shown as plain text, unchanged.
        assertEquals("raw hvw", content(open(write("trace.hvw", "raw hvw"))));
    }

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Activity open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataShowActivity.class);
        intent.putExtra("file_path", file.getPath());
        // setup() takes the activity through create, start and resume before the test reads from
        // it.
        return Robolectric.buildActivity(DataShowActivity.class, intent).setup().get();
    }

    private static String content(Activity activity) {
        // The text may arrive after setup returns, so this polls DeviceState.await, with a limit
        // of 5000, until the view is not empty. For long text, that means only the first chunk.
        TextView view = activity.findViewById(R.id.tv_content);
        DeviceState.await(() -> view.length() > 0, 5000);
        return view.getText().toString();
    }
}
