/*
 * Drives the whole program through a shared Phone whose file system lives in one temporary folder
 * and checks the results on disk and on screen. The fixture is built once before start, and every
 * test works in its own folder under "a", so files left by one test cannot change the rows another
 * expects. Tests move between screens with goTo, select, command, menu and answer, and then
 * compare list rows, icons, form text, file bytes and POSIX permissions.
 */
package minovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvafen.AboutDialog;

/** The main list's Open, Properties, Go to folder... and Delete iTunesDB, and the file browser. */
public class BrowserTest {
    /**
     * A single folder serves the whole class, so files written by any test remain there for every
     * later one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // Every fixture file is written before start, so the first listing of "/a/list/" already
        // contains all of them.
        phone = new Phone(tmp.getRoot());
        phone.write("a/list/b.txt", "bee".getBytes());
        phone.write("a/list/A.txt", "a".getBytes());
        phone.write("a/list/c.dat", new byte[2048]);
        // "Zoo" and "audio" test sort order: 'Z' (90) comes before 'a' (97), so the capitalised
        // folder is listed first.
        phone.file("a/list/Zoo").mkdirs();
        phone.file("a/list/audio").mkdirs();
        phone.file("a/mobile/kjava").mkdirs();
        phone.start();
    }

    /**
     * Concatenates only StringItem text, so choice groups and text fields on the form do not
     * contribute.
     */
    static String text(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem) s.append(((StringItem) form.get(i)).getText());
        return s.toString();
    }

    @Test
    public void openARootListsItsFoldersFirstThenFilesEachSorted() {
        List a = phone.openRoot("/a/");
        assertTrue(Phone.rows(a).containsAll(Arrays.asList("list", "mobile")));
        List list = phone.goTo("/a/list/");
        // Folders first, then files, each group in character order: "Zoo" before "audio", and
        // "A.txt" before "b.txt" before "c.dat".
        assertEquals(Arrays.asList("Zoo", "audio", "A.txt", "b.txt", "c.dat"), Phone.rows(list));
        // Row 1 is the folder "audio" and receives the audio folder icon; row 2, "A.txt", receives
        // the same icon getIcon gives any ".txt" name.
        assertSame(Resources.audioFolderIcon, list.getImage(1));
        assertSame(Resources.getIcon("x.txt"), list.getImage(2));
    }

    @Test
    public void systemFoldersThatExistAreMergedOnce() {
        List mobile = phone.goTo("/a/mobile/");
        assertEquals(Arrays.asList("kjava"), Phone.rows(mobile));
    }

    @Test
    public void rootPropertiesShowAFolderAndTheDeviceTotals() throws Exception {
        Phone.select(phone.home(), "/a/");
        phone.command("Properties");
        String text = text(phone.current(PropertiesForm.class));
        assertTrue(text, text.contains("folder") && text.contains("Folder size:") && text.contains("Free:"));
        phone.command("Save");
        // After Save the folder's owner permission bits begin "rw", so it stays readable and
        // writable.
        assertTrue(PosixFilePermissions.toString(Files.getPosixFilePermissions(phone.file("a").toPath())).startsWith("rw"));
    }

    @Test
    public void goToFolderMakesThePathStartAndEndInASlash() {
        phone.home();
        phone.command("Go to folder...");
        // The answer has surrounding spaces and no slashes; the browser must still open
        // "/a/list/".
        phone.answer(" a/list ");
        phone.showing("/a/list/");
    }

    @Test
    public void deleteITunesDbConfirmsOnlyWhenItWasDeleted() throws Exception {
        // The database sits under "b", apart from the "a" tree used by the other tests.
        phone.write("b/iTunes/iTunes_Control/iTunes/iTunesDB", new byte[10]);
        List main = phone.home();
        phone.command("Delete iTunesDB");
        assertFalse(phone.file("b/iTunes/iTunes_Control/iTunes/iTunesDB").exists());
        assertEquals("Information", phone.current(Form.class).getTitle());
        phone.command("Ok");
        // The file is gone now, so a second Delete shows no Information form and the main list
        // remains current.
        phone.command("Delete iTunesDB");
        assertSame(main, phone.current());
    }

    @Test
    public void entryPropertiesShowTheFileAndSaveItsFlags() throws Exception {
        List list = phone.goTo("/a/list/");
        Phone.select(list, "c.dat");
        phone.command("Properties");
        PropertiesForm form = phone.current(PropertiesForm.class);
        String text = text(form);
        // c.dat holds 2048 bytes, shown as 2048 / 1024 = "2 KB".
        assertTrue(text, text.contains("file") && text.contains("2 KB") && text.contains("Last changed:"));
        ChoiceGroup flags = null;
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof ChoiceGroup) flags = (ChoiceGroup) form.get(i);
        // Both flags start selected; clearing index 0 and saving changes the owner bits from "rw"
        // to "-w", which shows index 0 is the readable flag.
        assertTrue(flags.isSelected(0) && flags.isSelected(1));
        flags.setSelectedIndex(0, false);
        phone.command("Save");
        assertTrue(PosixFilePermissions.toString(Files.getPosixFilePermissions(phone.file("a/list/c.dat").toPath())).startsWith("-w"));
    }

    @Test
    public void copyOfMarkedEntriesPastesTheirBytesIntoAnotherFolder() throws Exception {
        phone.file("a/copy/sub").mkdirs();
        phone.write("a/copy/two.txt", "22".getBytes());
        phone.file("a/copy/into").mkdirs();
        List list = phone.goTo("/a/copy/");
        Phone.select(list, "sub");
        // Both "sub" and "two.txt" are marked, yet only "two.txt" appears in the target, so a
        // marked folder produces no row there.
        phone.menu("File", "Mark");
        Phone.select(phone.showing("/a/copy/"), "two.txt");
        phone.menu("File", "Mark");
        phone.menu("File", "Copy");
        phone.menu("Navigation", "Open folder...");
        phone.answer("a/copy/into");
        phone.menu("File", "Paste");
        assertEquals(Arrays.asList("two.txt"), Phone.rows(phone.showing("/a/copy/into/")));
        assertEquals("22", new String(Files.readAllBytes(phone.file("a/copy/into/two.txt").toPath())));
        // The source still exists afterwards, which separates Copy from Cut.
        assertTrue(phone.file("a/copy/two.txt").exists());
    }

    @Test
    public void cutThenPasteMovesTheSelectedEntry() throws Exception {
        phone.write("a/cut/moved.txt", "m".getBytes());
        phone.file("a/cut/to").mkdirs();
        Phone.select(phone.goTo("/a/cut/"), "moved.txt");
        phone.menu("File", "Cut");
        // Pasting into the same folder is part of the sequence; moved.txt is then the last row,
        // after the folder "to", so "In the end" selects it for the second Cut.
        phone.menu("File", "Paste");
        phone.menu("Go to...", "In the end");
        phone.menu("File", "Cut");
        phone.goTo("/a/cut/to/");
        phone.menu("File", "Paste");
        assertEquals("m", new String(Files.readAllBytes(phone.file("a/cut/to/moved.txt").toPath())));
        assertFalse(phone.file("a/cut/moved.txt").exists());
    }

    @Test
    public void pasteWithNothingMarkedOrAfterUnmarkDoesNothing() throws Exception {
        phone.write("a/unmark/u.txt", "u".getBytes());
        phone.file("a/unmark/to").mkdirs();
        phone.goTo("/a/unmark/to/");
        // Nothing has been marked or cut here, so Paste has to leave the folder empty.
        phone.menu("File", "Paste");
        assertEquals(0, phone.file("a/unmark/to").list().length);
        List list = phone.goTo("/a/unmark/");
        Phone.select(list, "u.txt");
        phone.menu("File", "Copy");
        phone.showing("/a/unmark/");
        // Copy with nothing marked marks the selected row: row 1, "u.txt" after the folder "to",
        // now shows the marked icon.
        assertSame(Resources.markedIcon, list.getImage(1));
        phone.menu("File", "Unmark");
        assertSame(Resources.getIcon("u.txt"), phone.showing("/a/unmark/").getImage(1));
        phone.goTo("/a/unmark/to/");
        phone.menu("File", "Paste");
        // After Unmark the clipboard is empty, so this Paste also leaves "to" empty.
        assertEquals(0, phone.file("a/unmark/to").list().length);
    }

    @Test
    public void renameKeepsTheFolderAndAnEmptyNameChangesNothing() throws Exception {
        phone.write("a/ren/old.txt", "o".getBytes());
        Phone.select(phone.goTo("/a/ren/"), "old.txt");
        phone.menu("File", "Rename");
        // A whitespace-only name changes nothing, and old.txt stays where it was.
        phone.answer("  ");
        assertTrue(phone.file("a/ren/old.txt").exists());
        Phone.select(phone.showing("/a/ren/"), "old.txt");
        phone.menu("File", "Rename");
        // Only the bare name is given, and the file keeps its folder.
        phone.answer("new.txt");
        assertEquals(Arrays.asList("new.txt"), Phone.rows(phone.showing("/a/ren/")));
        assertTrue(phone.file("a/ren/new.txt").exists());
    }

    @Test
    public void deleteAsksThenDeletesTheSelectedEntryOrAllMarked() throws Exception {
        phone.write("a/del/one.txt", "1".getBytes());
        phone.write("a/del/two.txt", "2".getBytes());
        phone.write("a/del/three.txt", "3".getBytes());
        Phone.select(phone.goTo("/a/del/"), "one.txt");
        phone.menu("File", "Delete");
        // Delete asks first: the file is still on disk until the question is answered.
        assertTrue(phone.file("a/del/one.txt").exists());
        phone.answer(null);
        // The remaining files in character order: "three" before "two", since 'h' < 'w'.
        assertEquals(Arrays.asList("three.txt", "two.txt"), Phone.rows(phone.showing("/a/del/")));
        phone.menu("File", "Mark");
        Phone.select(phone.showing("/a/del/"), "two.txt");
        phone.menu("File", "Mark");
        phone.menu("File", "Delete");
        // A single Delete with two rows marked removes both of them.
        phone.answer(null);
        assertEquals(0, Phone.rows(phone.showing("/a/del/")).size());
    }

    @Test
    public void createFolderMakesItInThisFolder() {
        phone.file("a/mk").mkdirs();
        phone.goTo("/a/mk/");
        phone.menu("Go to...", "In the end");
        phone.menu("File", "Copy");
        phone.menu("File", "Create folder");
        phone.answer("made");
        assertEquals(Arrays.asList("made"), Phone.rows(phone.showing("/a/mk/")));
        assertTrue(phone.file("a/mk/made").isDirectory());
    }

    @Test
    public void gifContainerHoldsTheHeaderMarkerAndFileAndGivesItBack() throws Exception {
        byte[] song = "ID3 not really a song".getBytes();
        phone.write("a/gif/song.mp3", song);
        Phone.select(phone.goTo("/a/gif/"), "song.mp3");
        phone.menu("File", "copy to Gif-container");
        byte[] gif = Files.readAllBytes(phone.file("a/gif/song.mp3.gif").toPath());
        // The container is a 43-byte GIF prefix, a 4-byte "XMFD" marker at offset 43, and then the
        // file's bytes: 43 + 4 + 21 = 68 for this 21-byte song.
        assertEquals(43 + 4 + song.length, gif.length);
        assertEquals("GIF89a", new String(gif, 0, 6));
        assertEquals("XMFD", new String(gif, 43, 4));
        phone.file("a/gif/song.mp3").delete();
        Phone.select(phone.goTo("/a/gif/"), "song.mp3.gif");
        // With the original deleted, unpacking must rebuild song.mp3 byte for byte from the
        // container alone.
        phone.menu("File", "from Gif-container");
        assertArrayEquals(song, Files.readAllBytes(phone.file("a/gif/song.mp3").toPath()));
    }

    @Test
    public void goToMenuMovesTheSelection() {
        List list = phone.goTo("/a/list/");
        phone.menu("Go to...", "In the end");
        // Five rows, so the last index is 4; the middle is 5 / 2 = 2.
        assertEquals(4, phone.showing("/a/list/").getSelectedIndex());
        phone.menu("Go to...", "In the middle");
        assertEquals(2, list.getSelectedIndex());
        phone.menu("Go to...", "In the beginning");
        assertEquals(0, list.getSelectedIndex());
        phone.menu("Go to...", "Level up");
        // Level up from "/a/list/" shows its parent, "/a/".
        phone.showing("/a/");
    }

    @Test
    public void navigationFavouritesAnchorAndOpenFolder() {
        phone.goTo("/a/list/");
        phone.menu("Navigation", "Add to favourites");
        phone.menu("Navigation", "Set anchor");
        phone.menu("Navigation", "Open folder...");
        // The Open folder form is prefilled with the current browser's path.
        assertEquals("/a/list/", ((TextField) phone.current(Form.class).get(0)).getString());
        phone.answer("a/mobile");
        phone.showing("/a/mobile/");
        // Go to anchor goes round every anchored browser in turn.
        for (int i = 0; i <= FileBrowser.instances.size() && !"/a/list/".equals(phone.current().getTitle()); i++) {
            phone.menu("Navigation", "Go to anchor");
            // Waits until the Navigation menu has closed before checking the title again; the loop
            // makes at most one try more than the number of browser instances.
            Phone.waitFor(() -> !"Navigation".equals(phone.current().getTitle()));
        }
        phone.showing("/a/list/");
        phone.menu("Navigation", "Favourites");
        List marked = phone.showing("Marked");
        // The favourites list is titled "Marked" and contains the path added earlier.
        assertTrue(Phone.rows(marked).contains("/a/list/"));
    }

    @Test
    public void notebookCreatesTheFileAndOpensTheEditor() throws Exception {
        phone.file("a/note").mkdirs();
        phone.goTo("/a/note/");
        phone.command("Notebook");
        // The answered name becomes both the new file on disk and the editor's title.
        phone.answer("memo.txt");
        FileEditor editor = phone.current(FileEditor.class);
        assertEquals("memo.txt", editor.getTitle());
        assertTrue(phone.file("a/note/memo.txt").exists());
        phone.key('Z');
        ((TextField) editor.get(0)).setString("memo");
        phone.command("Save");
        assertEquals("memo", new String(Files.readAllBytes(phone.file("a/note/memo.txt").toPath())));
    }

    @Test
    public void utfNotepadWritesAndReadsWriteUtfText() throws Exception {
        phone.file("a/utf").mkdirs();
        phone.goTo("/a/utf/");
        phone.command("UTF notepad");
        NotepadForm form = phone.current(NotepadForm.class);
        assertEquals("myutf.utf", ((TextField) form.get(0)).getString());
        ((TextField) form.get(1)).setString("h\u00e9llo");
        phone.command("Save");
        try (DataInputStream in = new DataInputStream(new FileInputStream(phone.file("a/utf/myutf.utf")))) {
            // readUTF expects a two-byte length followed by modified UTF-8, and "é" checks that a
            // non-ASCII character survives the round trip.
            assertEquals("h\u00e9llo", in.readUTF());
        }
        Phone.select(phone.showing("/a/utf/"), "myutf.utf");
        phone.command("Open");
        assertEquals("h\u00e9llo", ((TextField) phone.current(NotepadForm.class).get(1)).getString());
    }

    @Test
    public void helpAboutAndBackFromTheBrowser() {
        List list = phone.goTo("/a/list/");
        phone.command("Help");
        phone.current(InfoForm.class);
        phone.command("Back");
        phone.showing("/a/list/");
        phone.command("About");
        phone.current(AboutDialog.class);
        // Any key closes the about screen, and the same list instance comes back.
        phone.key(-20);
        assertSame(list, phone.showing("/a/list/"));
        phone.command("Back");
        phone.showing("Phone manager");
    }

    @Test
    public void openPicksTheScreenByTheEntrysType() {
        Phone.select(phone.goTo("/a/list/"), "Zoo");
        phone.command("Open");
        // A folder row opens as another browser on that folder, and Back returns to its parent.
        phone.showing("/a/list/Zoo/");
        phone.command("Back");
        phone.showing("/a/list/");
    }

    @Test
    public void anUnknownFileOpensAsTextWhileThatSettingIsOn() throws Exception {
        phone.write("a/unk/u.dat", new byte[2000]);
        Phone.select(phone.goTo("/a/unk/"), "u.dat");
        phone.command("Open");
        // A 2000-byte file of unknown type opens in the text editor while openUnknownFiles is on.
        assertEquals("u.dat", phone.current(FileEditor.class).getTitle());
        phone.command("Close");
        FileBrowser.openUnknownFiles = false;
        try {
            List list = phone.showing("/a/unk/");
            phone.command("Open");
            // Gives any asynchronous open time to happen before checking that the list is still
            // current.
            Thread.sleep(200);
            assertSame(list, phone.current());
        } finally {
            // The flag is static, so it is reset here for every later test.
            FileBrowser.openUnknownFiles = true;
        }
    }
}
