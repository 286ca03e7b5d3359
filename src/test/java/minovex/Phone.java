package minovex;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts minovex.MinoVex in MicroEmulator inside the test JVM on a temporary phone
 * folder with the roots a/ and b/, and presses commands and keys as a user does.
 */
public final class Phone {
    public static final String DEVICE = "org/microemu/device/default/phone.xml";

    public final File home;
    public final File fs;

    public Phone(File home) {
        this.home = home;
        fs = new File(home, ".microemulator/filesystem");
        new File(fs, "a").mkdirs();
        new File(fs, "b").mkdirs();
    }

    /** Starts the MIDlet and waits for its first screen. */
    public Phone start(String... extra) {
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--device", DEVICE,
                "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system"));
        args.addAll(Arrays.asList(extra));
        args.add("minovex.MinoVex");
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> current() != null);
        return this;
    }

    public File file(String path) {
        return new File(fs, path);
    }

    public File write(String path, byte[] data) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        try {
            return display().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public <T> T current(Class<T> type) {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Chooses the command with this label on the current screen. */
    public void command(String label) {
        Command[] found = new Command[1];
        Displayable[] on = new Displayable[1];
        try {
            waitFor(() -> {
                on[0] = current();
                for (Object o : commands(on[0]))
                    if (((Command) o).getLabel().equals(label)) found[0] = (Command) o;
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no command '" + label + "' on " + on[0]);
        }
        display().commandAction(found[0], on[0]);
        settle();
    }

    /** Waits until MicroEmulator's event queue has handled what was sent before. */
    public void settle() {
        boolean[] done = new boolean[1];
        display().getDisplay().callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Chooses the row with this label of a menu list (File, Go to..., Navigation), then its Ok. */
    public void menu(String menu, String row) {
        command(menu);
        select(showing(menu), row);
        command("Ok");
    }

    public static void select(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no row '" + row + "' in " + list.getTitle());
    }

    /** The screen's commands, with a List's select command. */
    public static Vector<Object> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector<Object> all = new Vector<>((Vector<?>) m.invoke(d));
            if (d instanceof List) {
                Field f = List.class.getDeclaredField("selCommand");
                f.setAccessible(true);
                if (f.get(d) != null) all.add(f.get(d));
            }
            return all;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the current form's text field (when it has one) and presses Ok. */
    public void answer(String text) {
        Form form = current(Form.class);
        if (text != null) ((TextField) form.get(0)).setString(text);
        command("Ok");
    }

    /** Backs out to the main list, as a user does with Back, Close, Cancel or the left soft key. */
    public List home() {
        for (int i = 0; i < 30; i++) {
            Displayable d = current();
            if (d instanceof List && "Phone manager".equals(d.getTitle()))
                return (List) d;
            Command back = null;
            for (Object o : commands(d))
                if (Arrays.asList("Back", "Close", "Cancel").contains(((Command) o).getLabel())) back = (Command) o;
            if (back != null) display().commandAction(back, d);
            else key(-21);
            waitFor(() -> current() != d);
        }
        throw new AssertionError("can't get back to the main list");
    }

    /** From the main list, opens a browser at the root with this label. */
    public List openRoot(String root) {
        select(home(), root);
        command("Open");
        return showing(root);
    }

    /** Go to folder... from the main list. */
    public List goTo(String path) {
        home();
        command("Go to folder...");
        answer(path);
        return showing(path);
    }

    /** Waits for the list with this title. */
    public List showing(String title) {
        waitFor(() -> current() instanceof List && title.equals(current().getTitle()));
        return (List) current();
    }

    public static ArrayList<String> rows(List list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) rows.add(list.getString(i));
        return rows;
    }

    /** A private field of a screen of the program, to check what it shows. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key on the current screen. */
    public void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
