/*
 * Checks that SystemPath.writeFile sends exactly four root commands through the recording su:
 * remount /system read-write, cp to the target, chmod with the given mode, then sync.
 */
package com.rentalio.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentalio.androidHelper.shell.PanelShellLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemPathTest {

    @Test
    public void writeFileCopiesTheAssetIntoPlaceAsRoot() throws Exception {
        PanelShellLog log = new PanelShellLog();
        AssertFiles font = new AssertFiles(RuntimeEnvironment.getApplication(), "fonts/NeoSansStd-TR.otf");
        // The mode is passed as the int 644 and appears unchanged in the chmod text.
        assertTrue(SystemPath.writeFile(font, "/system/fonts/NeoSansStd-TR.otf", 644));

        List<String> lines = log.lines();
        assertEquals(4, lines.size());
        assertEquals("su: mount -o rw,remount,rw /system", lines.get(0));
        // cp's source path varies, so it is read back and compared byte for byte with the asset
        // instead of matched as text.
        String[] cp = lines.get(1).split(" ");
        assertEquals("su: cp", cp[0] + " " + cp[1]);
        assertEquals("/system/fonts/NeoSansStd-TR.otf", cp[3]);
        assertArrayEquals(font.read(), Files.readAllBytes(Paths.get(cp[2])));
        assertEquals("su: chmod 644 /system/fonts/NeoSansStd-TR.otf", lines.get(2));
        assertEquals("su: sync", lines.get(3));
    }
}
