/*
 * Reads each resource id in the checked-in R class and asks the packaged resources which package,
 * type and entry it resolves to. Every id that lands on a resource other than its field's name is
 * collected. An id with no resource passes, so only a wrong mapping fails.
 */
package com.talrarex.tmi;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Every id of the committed R.java names its own packaged resource (or none). */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void handWrittenIdsMatchPackagedResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable holds arrays and attribute indexes, not resource ids.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                    continue;
                }
                String expected = "com.talrarex.tmi:" + type.getSimpleName() + "/" + f.getName();
                try {
                    int id = f.getInt(null);
                    String actual = res.getResourcePackageName(id) + ":" + res.getResourceTypeName(id) + "/"
                            + res.getResourceEntryName(id).replace('.', '_');
                    if (!expected.equals(actual)) {
                        wrong.add(expected + " -> " + actual);
                    }
                } catch (Resources.NotFoundException e) {
                    // an R name without a resource
                }
            }
        }
        // Comparing the whole list makes a failure name every wrong id at once.
        assertEquals("ids pointing at another resource", new ArrayList<String>(), wrong);
    }
}
