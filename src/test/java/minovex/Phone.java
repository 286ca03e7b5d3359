package minovex;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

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

    /** The arguments of MicroEmulator's start, as the README's start command gives them. */
    public static List<String> args(String... extra) {
        List<String> a = new ArrayList<>(Arrays.asList("--device", DEVICE,
                "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system"));
        a.addAll(Arrays.asList(extra));
        a.add("minovex.MinoVex");
        return a;
    }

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
        Headless.main(args(extra).toArray(new String[0]));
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

    @SuppressWarnings("unchecked")
    public static <T> T as(Class<T> type, Object o) {
        if (!type.isInstance(o)) throw new AssertionError("expected " + type.getSimpleName() + ", showing " + o);
        return (T) o;
    }

    public <T> T current(Class<T> type) {
        waitFor(() -> type.isInstance(current()));
        return as(type, current());
    }

    /** Chooses the command with this label on the current screen. */
    public void command(String label) {
        Displayable d = current();
        for (Object o : commands(d)) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /** Chooses the row with this label of a menu list (File, Go to..., Navigation), then its Ok. */
    public void menu(String menu, String row) {
        command(menu);
        javax.microedition.lcdui.List list = current(javax.microedition.lcdui.List.class);
        select(list, row);
        command("Ok");
    }

    public static void select(javax.microedition.lcdui.List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no row '" + row + "' in " + list.getTitle());
    }

    public static Vector<?> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key on the current screen. */
    public void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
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
