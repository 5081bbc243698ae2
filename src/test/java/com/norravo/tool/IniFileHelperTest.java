/*
 * Checks IniFileHelper's static calls against real files in a temporary folder. Setting keys
 * creates the file with an exact text layout, reads see the values, and deletes remove single keys
 * or whole sections. A hand-written file with comments, spaces and '=' inside a value is parsed,
 * and blank or null arguments fail without creating a file.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniFileHelperTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void settingsAreWrittenToTheFileAndReadBack() throws Exception {
        String path = new File(mFolder.getRoot(), "meeting.ini").getPath();
        assertTrue(IniFileHelper.SetInifileString("server", "host", "127.0.0.1", path));
        assertTrue(IniFileHelper.SetInifileString("server", "port", "8080", path));
        assertTrue(IniFileHelper.SetInifileString("user", "name", "Anna", path));
        assertEquals("8080", IniFileHelper.GetInifileString("server", "port", path));
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // Sections appear in the order first set, each as a header line, its key=value lines and a
        // blank line, all ending in \n.
        assertEquals("[server]\nhost=127.0.0.1\nport=8080\n\n[user]\nname=Anna\n\n", text);

        assertTrue(IniFileHelper.DelInifileKey("server", "host", path));
        // A deleted key reads as an empty string, not null.
        assertEquals("", IniFileHelper.GetInifileString("server", "host", path));
        HashMap<String, String> section = new HashMap<>();
        assertTrue(IniFileHelper.GetIniFileSection(path, "server", section));
        // GetIniFileSection fills the map passed in; after host is deleted only port is left.
        assertEquals("{port=8080}", section.toString());
        assertTrue(IniFileHelper.DelInifileSection("user", path));
        // Reading a deleted section returns false, and the file then holds only the server
        // section.
        assertFalse(IniFileHelper.GetIniFileSection(path, "user", section));
        text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertEquals("[server]\nport=8080\n\n", text);
    }

    @Test
    public void aHandWrittenFileIsParsed() throws Exception {
        File file = mFolder.newFile("hand.ini");
        // Lines starting with ';' or '#' and blank lines are skipped, spaces around '=' are
        // trimmed, and only the first '=' splits key from value, so "key=x=y" gives "x=y".
        Files.write(file.toPath(), "; comment\n\n[a]\n# note\nkey = some value\n[b]\nkey=x=y\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("some value", IniFileHelper.GetInifileString("a", "key", file.getPath()));
        assertEquals("x=y", IniFileHelper.GetInifileString("b", "key", file.getPath()));
        // A section that isn't in the file reads as an empty string.
        assertEquals("", IniFileHelper.GetInifileString("c", "key", file.getPath()));
    }

    @Test
    public void blankArgumentsAreRefused() throws Exception {
        String path = new File(mFolder.getRoot(), "blank.ini").getPath();
        assertEquals("", IniFileHelper.GetInifileString("", "k", path));
        assertFalse(IniFileHelper.SetInifileString("s", "", "v", path));
        assertFalse(IniFileHelper.SetInifileString("s", "k", "v", ""));
        assertFalse(IniFileHelper.DelInifileKey(null, "k", path));
        assertFalse(IniFileHelper.DelInifileSection("", path));
        assertFalse(IniFileHelper.GetIniFileSection(path, "", new HashMap<String, String>()));
        // Each empty or null section, key or path gives false or "", and none of these calls
        // creates the file.
        assertFalse(new File(path).exists());
    }
}
