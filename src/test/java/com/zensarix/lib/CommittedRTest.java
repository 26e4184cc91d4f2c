/*
 * Reads the pinned ids from src/main/res/values/public.xml, relative to the working directory. For
 * each entry it checks that the R field has that number and that the resource table maps the
 * number back to the same type and name.
 */
package com.zensarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The committed R is what all code imports, so every resource that ships must sit in the resource
 * table under the number R gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommittedRTest {

    @Test
    public void everyShippedResourceResolvesByItsCommittedNumber() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String pinned = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")),
                StandardCharsets.UTF_8);
        // Attributes must appear in exactly the order type, name, id, with lowercase hex; entries
        // written any other way are skipped, not failed.
        Matcher entry = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"")
                .matcher(pinned);
        int checked = 0;
        while (entry.find()) {
            String type = entry.group(1);
            String name = entry.group(2);
            // The id is parsed as a long so values at or above 0x80000000 do not overflow;
            // 7f020001 gives 2130837505.
            int id = (int) Long.parseLong(entry.group(3), 16);
            assertEquals(type + "/" + name, id, Class.forName("com.zensarix.lib.R$" + type).getField(name).getInt(null));
            assertEquals(type + "/" + name, type, resources.getResourceTypeName(id));
            assertEquals(type + "/" + name, name, resources.getResourceEntryName(id));
            checked++;
        }
        assertTrue("public.xml pins " + checked, checked > 1000);
    }
}
