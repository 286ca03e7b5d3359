/*
 * Tests the folder tree, the image viewer and the text editor in one emulator started once for the
 * class, with a 176-pixel-wide screen. The phone folder holds a large, a broken and a small
 * picture, a two-line ISO-8859-1 text file, and the nested folders b/top/inner for the tree. Tests
 * open screens through Phone's helpers and press keys. They then read private fields of the
 * screens, such as image, offsetX and rotation, by reflection to check the result.
 */
package minovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The folder tree, the image viewer and the text editor, reached by their keys. */
public class ViewerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Phone phone;

    /**
     * Encodes an all-black RGB picture of the given size as PNG bytes; SettingsTest uses it too.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone(tmp.getRoot());
        phone.write("a/pics/big.png", png(400, 300));
        // broken.png holds plain text, so decoding it fails. The names sort as big, broken, small,
        // which the next and previous checks rely on.
        phone.write("a/pics/broken.png", "not a picture".getBytes());
        phone.write("a/pics/small.png", png(40, 20));
        phone.write("a/text/note.txt", "first line\nsecond".getBytes("ISO-8859-1"));
        // Gives the tree two levels below root b/.
        phone.file("b/top/inner").mkdirs();
        phone.start();
        phone.home();
    }

    ImageCanvas view(String name) {
        Phone.select(phone.goTo("/a/pics/"), name);
        phone.command("Open");
        return phone.current(ImageCanvas.class);
    }

    static Image image(ImageCanvas canvas) {
        return (Image) Phone.field(canvas, "image");
    }

    @Test
    public void treeRowsAreIndentedAndOpenABrowserAtTheirPath() {
        phone.home();
        phone.command("Tree");
        FolderTreeForm tree = phone.current(FolderTreeForm.class);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < tree.size(); i++) {
            ListEntry e = (ListEntry) tree.get(i);
            // Records each row as path, label and indent, so that one check covers all three.
            rows.add(e.path + " " + Phone.field(e, "label") + " " + Phone.field(e, "indent"));
        }
        // The indent grows by 16 per level, and the label is only the folder's own name.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("/b/ /b/ 0", "/b/top/ /top/ 16", "/b/top/inner/ /inner/ 32")));
        // Down moves the focus row by row until it is on /b/top/.
        for (int i = 0; i < tree.size() && (tree.getTicker() == null || !tree.getTicker().getString().equals("/b/top/")); i++)
            phone.key(-6);
        Phone.waitFor(() -> tree.getTicker() != null && tree.getTicker().getString().equals("/b/top/"));
        // -20 opens a browser at the focused row's path. Back must then return to the same tree
        // object, and Open there opens the ticker's path again.
        phone.key(-20);
        phone.showing("/b/top/");
        phone.command("Back");
        assertSame(tree, phone.current(FolderTreeForm.class));
        phone.command("Open");
        phone.showing(tree.getTicker().getString());
    }

    @Test
    public void viewerFitsThePictureZoomsAndShowsItsSizes() {
        ImageCanvas canvas = view("big.png");
        // 400 × 300 fitted to the 176-pixel width gives a height of 300 × 176 / 400 = 132.
        assertEquals(176, image(canvas).getWidth());
        assertEquals(132, image(canvas).getHeight());
        phone.key(-1);
        // The zoom steps bound the picture by 160 x 120, 320 x 240 and 640 x 480.
        assertEquals(160, image(canvas).getWidth());
        // After three more presses the width is 640, the largest step.
        for (int i = 0; i < 3; i++) phone.key(-1);
        assertEquals(640, image(canvas).getWidth());
        phone.key(-23);
        Form info = phone.current(ImageInfoForm.class);
        // The info form's first item gives the original width and its third the width now shown.
        assertEquals("Width: 400\n", ((StringItem) info.get(0)).getText());
        assertEquals("Current width: 640\n", ((StringItem) info.get(2)).getText());
        phone.command("Close");
        phone.current(ImageCanvas.class);
        // Four presses of -6 return the picture to its fitted width.
        for (int i = 0; i < 4; i++) phone.key(-6);
        assertEquals(176, image(canvas).getWidth());
        phone.key(-21);
        assertEquals(0, phone.showing("/a/pics/").getSelectedIndex());
    }

    @Test
    public void panStopsAtHalfTheOverhangAndFiveResets() {
        ImageCanvas canvas = view("big.png");
        for (int i = 0; i < 3; i++) phone.key(-1);
        // 640 x 480 on the 176 x 220 screen: x within (640-176+1)/2 = 232, y within 130
        for (int i = 0; i < 20; i++) phone.key('6');
        // Twenty presses go past the limit, yet offsetX stays at 232; thirty presses of '4' reach
        // -232.
        assertEquals(232, Phone.field(canvas, "offsetX"));
        for (int i = 0; i < 30; i++) phone.key('4');
        assertEquals(-232, Phone.field(canvas, "offsetX"));
        for (int i = 0; i < 10; i++) phone.key('8');
        // The y limit is (480 - 220 + 1) / 2 = 130 in integer arithmetic.
        assertEquals(130, Phone.field(canvas, "offsetY"));
        phone.key('#');
        // After a rotation, '5' resets the offset, the rotation and the zoom.
        phone.key('5');
        assertEquals(0, Phone.field(canvas, "offsetX"));
        assertEquals(0, Phone.field(canvas, "rotation"));
        assertEquals(176, image(canvas).getWidth());
        phone.key('0');
        phone.showing("/a/pics/");
    }

    @Test
    public void rotationWrapsBothWays() {
        view("small.png");
        // '*' from 0 wraps to 3, and '#' from 3 wraps back to 0.
        phone.key('*');
        assertEquals(3, Phone.field(phone.current(), "rotation"));
        phone.key('#');
        assertEquals(0, Phone.field(phone.current(), "rotation"));
        phone.key('0');
    }

    @Test
    public void nextAndPreviousPictureWrapAndABrokenOneShowsTheErrorPicture() {
        ImageCanvas canvas = view("small.png");
        // small.png is the last picture, so -5 wraps to big.png. Two presses of -2 then go back
        // through small.png to broken.png.
        phone.key(-5);
        assertEquals("/a/pics/big.png", Phone.field(canvas, "fileName"));
        phone.key(-2);
        phone.key(-2);
        assertEquals("/a/pics/broken.png", Phone.field(canvas, "fileName"));
        assertFalse((Boolean) Phone.field(canvas, "loaded"));
        // The broken file leaves loaded false and shows an error picture of 176 × 110.
        assertEquals(176, image(canvas).getWidth());
        assertEquals(110, image(canvas).getHeight());
        phone.key(-2);
        phone.key(-1);
        // After -2 moves on to big.png, -1 zooms it to width 160.
        assertEquals(160, image(canvas).getWidth());
        phone.key(-21);
        // Leaving selects the row of the picture last shown, big.png at row 0.
        assertEquals(0, phone.showing("/a/pics/").getSelectedIndex());
    }

    @Test
    public void loadImageKeepsProportionsAndEnlargesOnlyWhenAsked() {
        // A 40 × 20 picture in a 100 × 100 box stays 40 wide unless enlarging is asked for. When
        // it is, the picture scales to 100 × 50; a missing file gives null.
        assertEquals(40, Resources.loadImage("/a/pics/small.png", 100, 100, false).image.getWidth());
        assertEquals(100, Resources.loadImage("/a/pics/small.png", 100, 100, true).image.getWidth());
        assertNull(Resources.loadImage("/a/pics/missing.png", 100, 100, true));
    }

    @Test
    public void editorSavesTheTextBackByteForByteAndCloseLeavesTheFile() throws Exception {
        phone.goTo("/a/text/");
        phone.command("Open");
        FileEditor editor = phone.current(FileEditor.class);
        TextField field = (TextField) editor.get(0);
        phone.key('Z');
        // The letter key must leave the text unchanged.
        assertEquals("first line\nsecond", field.getString());
        field.setString("changed \u00e9");
        phone.command("Close");
        // Close discards the edit, so the file still holds its old bytes.
        assertEquals("first line\nsecond", new String(Files.readAllBytes(phone.file("a/text/note.txt").toPath()), "ISO-8859-1"));
        phone.command("Open");
        ((TextField) phone.current(FileEditor.class).get(0)).setString("changed \u00e9");
        phone.command("Save");
        // Save writes the text back in ISO-8859-1, with é as one byte, and then returns to the
        // folder.
        assertArrayEquals("changed \u00e9".getBytes("ISO-8859-1"), Files.readAllBytes(phone.file("a/text/note.txt").toPath()));
        phone.showing("/a/text/");
    }
}
