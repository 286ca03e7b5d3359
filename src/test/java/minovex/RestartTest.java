/*
 * Checks that settings and favourites outlive an exit. The test runs MinoVex with file-backed
 * record stores, changes a setting and the Gif folder, adds a favourite and exits. It then starts
 * a second JVM on the same phone folder. That JVM runs main, which starts the MIDlet and prints
 * the static values it loaded as one "loaded" line for the test to compare.
 */
package minovex;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvafen.SettingsStore;

/** Settings and favourites set in one run are read back at the next start. */
public class RestartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The next start, in a JVM of its own: prints what MinoVex read back. */
    public static void main(String[] args) {
        // System.exit ends the child process even while emulator threads are running, so the
        // parent's read of its output reaches end of stream.
        new Phone(new File(args[0])).start("--rms", "file");
        System.out.println("loaded " + FileBrowser.loadThumbnails + " " + FileBrowser.openUnknownFiles + " "
                + Resources.gifFolder + " " + MarkedList.marked);
        System.exit(0);
    }

    @Test
    public void exitSavesSettingsAndFavouritesForTheNextStart() throws Exception {
        Phone phone = new Phone(tmp.getRoot());
        phone.file("a/fav").mkdirs();
        phone.start("--rms", "file");
        phone.home();
        phone.command("Settings");
        SettingsForm form = phone.current(SettingsForm.class);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, false);
        ((TextField) form.get(2)).setString("/b/gifs/");
        // Save stores the form with its second item's first choice cleared and the Gif folder set
        // to /b/gifs/.
        phone.command("Save");
        phone.goTo("/a/fav/");
        phone.menu("Navigation", "Add to favourites");
        phone.command("Exit");
        // Exit has taken effect once the favourite folder's browser is no longer showing.
        Phone.waitFor(() -> !(phone.current() instanceof javax.microedition.lcdui.List)
                || !phone.current().getTitle().equals("/a/fav/"));
        assertEquals("loaded true false /b/gifs/ [/a/fav/]", nextStart());
        // The thumbnail flag of the "SETTINGS" store is read last, over the "setting" store's.
        new SettingsStore("SETTINGS").saveLines(new String[] {"false"});
        assertEquals("loaded false false /b/gifs/ [/a/fav/]", nextStart());
    }

    String nextStart() throws Exception {
        // Runs the same classpath headless with stderr merged into stdout. Returns the first line
        // that starts with "loaded ", or fails with all of the output.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                RestartTest.class.getName(), tmp.getRoot().getPath()).redirectErrorStream(true).start();
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) lines.add(line);
        }
        p.waitFor();
        for (String line : lines) if (line.startsWith("loaded ")) return line;
        throw new AssertionError(lines);
    }
}
