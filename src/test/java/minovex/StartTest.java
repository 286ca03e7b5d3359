/*
 * Starts MinoVex on an empty phone folder and checks its first screens. The About screen shows
 * first and key -20 leaves it. The main list then holds exactly the two roots.
 */
package minovex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvafen.AboutDialog;

public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aboutScreenFirstThenMainListWithTheRoots() throws Exception {
        Phone phone = new Phone(tmp.getRoot()).start();
        phone.current(AboutDialog.class);
        phone.key(-20);
        List main = phone.current(List.class);
        assertEquals("Phone manager", main.getTitle());
        assertEquals(2, main.size());
        // Compared as sets, so the order of the roots is not checked.
        assertEquals(new HashSet<>(Arrays.asList("/a/", "/b/")),
                new HashSet<>(Arrays.asList(main.getString(0), main.getString(1))));
    }
}
