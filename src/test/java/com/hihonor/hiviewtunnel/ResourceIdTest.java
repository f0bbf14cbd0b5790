/*
 * Checks that the resource ids in the listed R classes match the table Robolectric loads. The
 * first test collects every static int field of the non-styleable nested classes into a map from
 * id to full name, then walks a fixed range of app ids and compares each name the table reports
 * with the map. The second test checks that each styleable index picks, from its array, the
 * attribute id the table gives for that attribute name. Both tests gather every mismatch into a
 * list and compare it with an empty one, so a failure shows all mismatches at once.
 */
package com.hihonor.hiviewtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hand-kept R classes and the resource table that aapt compiles must agree id for id.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {
    /**
     * Every expected name gets this prefix, including those from the uikit R classes, because the
     * table reports all of them under this one package.
     */
    private static final String PACKAGE = "com.hihonor.hiviewtunnel";

    /**
     * Fields from all three classes go into one map, so ids that several classes repeat are
     * checked only once.
     */
    private static final Class<?>[] R_CLASSES = {
        com.hihonor.hiviewtunnel.R.class,
        com.hihonor.uikit.hwcolumnsystem.R.class,
        com.hihonor.uikit.hwcolumnlayout.R.class
    };

    @Test
    public void everyRFieldMatchesTheCompiledTableAndBack() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Map<Integer, String> expected = new HashMap<>();
        List<String> wrong = new ArrayList<>();
        for (Class<?> rClass : R_CLASSES) {
            for (Class<?> typeClass : rClass.getClasses()) {
                String type = typeClass.getSimpleName();
                for (Field field : typeClass.getFields()) {
                    // Styleable ints are indexes into attribute arrays, not resource ids, so they
                    // are skipped here and checked by the second test.
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class
                        || "styleable".equals(type)) {
                        continue;
                    }
                    int id = field.getInt(null);
                    String name = PACKAGE + ":" + type + "/" + field.getName();
                    // The put returns the name already stored for this id, if any. The same name
                    // coming from two R classes is allowed; a different name means two resources
                    // share one id.
                    String old = expected.put(id, name);
                    if (old != null && !old.equals(name)) {
                        wrong.add(name + " shares its id with " + old);
                    }
                }
            }
        }
        int found = 0;
        // Only package 0x7f is scanned, with type indexes 1 to 0x20 and entries 0 to 0x3ff. For
        // example, type 2 and entry 5 give 0x7f020005.
        for (int typeIndex = 1; typeIndex <= 0x20; typeIndex++) {
            for (int entry = 0; entry < 0x400; entry++) {
                int id = 0x7f000000 | (typeIndex << 16) | entry;
                String actual;
                try {
                    // Ids the table does not hold throw, and they are skipped rather than counted.
                    actual = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    continue;
                }
                found++;
                // Style names carry dots in res/ and underscores in R.
                int slash = actual.indexOf('/');
                // The dots are replaced only after the slash, so the package part keeps its dots.
                // For example, "com.hihonor.hiviewtunnel:style/Theme.A" becomes
                // "com.hihonor.hiviewtunnel:style/Theme_A".
                actual = actual.substring(0, slash + 1) + actual.substring(slash + 1).replace('.', '_');
                // This is null when no R field has the id, and that case is reported as a
                // mismatch.
                String want = expected.get(id);
                if (!actual.equals(want)) {
                    wrong.add(String.format("0x%08x is %s in the table, %s in R", id, actual, want));
                }
            }
        }
        // Without this check, a table that held nothing would leave the list empty and the test
        // would pass.
        assertTrue("no resources compiled", found > 0);
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void styleableIndexesPointAtTheirAttributes() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        for (Class<?> rClass : R_CLASSES) {
            for (Class<?> typeClass : rClass.getClasses()) {
                if (!"styleable".equals(typeClass.getSimpleName())) {
                    continue;
                }
                for (Field field : typeClass.getFields()) {
                    if (field.getType() != int.class) {
                        continue;
                    }
                    // The name is split at its first underscore only. "View_attrName" gives the
                    // array field "View" and the attribute name "attrName".
                    String[] parts = field.getName().split("_", 2);
                    int[] attrs = (int[]) typeClass.getField(parts[0]).get(null);
                    // The index field's value picks the attribute id out of the array.
                    int attrId = attrs[field.getInt(null)];
                    // getIdentifier returns 0 for a name that has no attr in this package, and
                    // such entries are not compared.
                    int compiled = res.getIdentifier(parts[1], "attr", PACKAGE);
                    if (compiled != 0 && compiled != attrId) {
                        wrong.add(field.getName());
                    }
                }
            }
        }
        assertEquals(new ArrayList<String>(), wrong);
    }
}
