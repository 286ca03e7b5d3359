/*
 * Runs one emulator for the class on a phone folder holding a picture, a fake MP3, a favourites
 * folder with one subfolder and an empty Gif folder on root b/. The tests drive the main list's
 * Settings, Favourites, Information, Help and About screens and the pause and resume path. They
 * check the static settings of FileBrowser, Resources and MarkedList directly. A test that changes
 * these statics puts them back, so the shared run stays as it was for the tests after it.
 */
package minovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.zalvafen.AboutDialog;

/** Settings, favourites, information, help, about, pause and exit. */
public class SettingsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone(tmp.getRoot());
        phone.write("a/pics/small.png", ViewerTest.png(20, 10));
        phone.write("a/pics/song.mp3", "song".getBytes());
        phone.file("a/fav/one").mkdirs();
        phone.file("b/gifs").mkdirs();
        phone.start();
    }

    @Test
    public void thumbnailsLoadInAFolderOpenedAgainAndBackInTheFirst() throws Exception {
        List pics = phone.goTo("/a/pics/");
        // Open folder..., with its text left as it is, opens a second browser on the same folder.
        phone.menu("Navigation", "Open folder...");
        phone.answer(null);
        Phone.waitFor(() -> phone.current() != pics);
        List again = phone.showing("/a/pics/");
        // The thumbnail has loaded once the row's image is no longer the icon Resources gives for
        // the file name.
        Phone.waitFor(() -> again.getImage(0) != Resources.getIcon("small.png"));
        // The first browser's loader waits all this while.
        Thread.sleep(1000);
        // Goes back to the first browser, whose thumbnail must still load after the second
        // browser's has.
        phone.command("Back");
        Phone.waitFor(() -> pics.getImage(0) != Resources.getIcon("small.png"));
    }

    @Test
    public void settingsSaveAppliesThemAndCancelLeavesThem() throws Exception {
        phone.home();
        phone.command("Settings");
        SettingsForm form = phone.current(SettingsForm.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        phone.command("Cancel");
        assertTrue(FileBrowser.loadThumbnails);
        phone.command("Settings");
        form = phone.current(SettingsForm.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((TextField) form.get(2)).setString("/b/gifs/");
        phone.command("Save");
        try {
            assertFalse(FileBrowser.loadThumbnails);
            List again = phone.goTo("/a/pics/");
            // With thumbnails off, the row must still show the plain icon 300 ms later.
            Thread.sleep(300);
            assertSame(Resources.getIcon("small.png"), again.getImage(0));
            Phone.select(again, "song.mp3");
            // The copy appends .gif to the file name and lands in the Gif folder chosen in the
            // form.
            phone.menu("File", "copy to Gif-container");
            assertTrue(phone.file("b/gifs/song.mp3.gif").exists());
        } finally {
            // Restores the statics so the later tests in this class see thumbnails on and the Gif
            // folder cleared.
            FileBrowser.loadThumbnails = true;
            Resources.gifFolder = "";
        }
    }

    @Test
    public void favouritesOpenAndDelete() {
        phone.goTo("/a/fav/");
        // Adds the open folder to the favourites, which show in the list titled "Marked".
        phone.menu("Navigation", "Add to favourites");
        phone.home();
        phone.command("Favourites");
        List marked = phone.showing("Marked");
        Phone.select(marked, "/a/fav/");
        phone.command("Open");
        assertEquals(Arrays.asList("one"), Phone.rows(phone.showing("/a/fav/")));
        phone.home();
        phone.command("Favourites");
        marked = phone.showing("Marked");
        Phone.select(marked, "/a/fav/");
        // Delete must remove the entry both from MarkedList.marked and from the rows on screen.
        phone.command("Delete");
        assertFalse(MarkedList.marked.contains("/a/fav/"));
        assertFalse(Phone.rows(marked).contains("/a/fav/"));
        phone.command("Back");
        phone.showing("Phone manager");
    }

    @Test
    public void informationShowsTheMemoryAndHelpTheManual() throws Exception {
        phone.home();
        phone.command("Information");
        String info = ((StringItem) phone.current(Form.class).get(0)).getText();
        // (?s) lets the pattern span lines, and each of the three lines must end with a newline.
        assertTrue(info, info.matches("(?s)Memory:\nTotal: \\d+ bytes\nFree: \\d+ bytes\n"));
        phone.command("Ok");
        phone.command("Help");
        InfoForm help = phone.current(InfoForm.class);
        // The Help text must equal the bundled manual file read as ISO-8859-1.
        String manual = new String(Files.readAllBytes(new File("src/main/resources/res/manual.txt").toPath()), "ISO-8859-1");
        assertEquals(manual, ((StringItem) help.get(0)).getText());
        phone.command("Back");
        phone.showing("Phone manager");
    }

    @Test
    public void aboutGoesBackToItsScreenAndPauseResumeKeepsTheScreen() {
        List main = phone.home();
        phone.command("About");
        AboutDialog about = phone.current(AboutDialog.class);
        assertEquals("Phone Manager", about.titleLines[0]);
        // '1' leaves the About screen and must return to the very main list object it came from.
        phone.key('1');
        assertSame(main, phone.current(List.class));
        phone.command("Settings");
        SettingsForm settings = phone.current(SettingsForm.class);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Pauses while Settings is showing and puts the main list up meanwhile; startApp must
        // bring the Settings form back.
        midlet.pauseApp();
        phone.display().setCurrent(main);
        try {
            midlet.startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Phone.waitFor(() -> phone.current() == settings);
        phone.command("Cancel");
    }
}
