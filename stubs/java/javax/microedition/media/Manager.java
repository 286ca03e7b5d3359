/*
 * Stand-in for the phone's media device: MicroEmulator's own javax.microedition.media.Manager
 * lists no content types and gives no player for a locator. This one stands ahead of it on the
 * class path (with --appclassloader system) and hands out FilePlayer, which keeps the MMAPI
 * states and clock but plays no sound (these machines have no audio device).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Manager {
    static final String[][] TYPES = {
        {".WAV", "audio/x-wav"}, {".MP3", "audio/mpeg"}, {".MID", "audio/midi"}, {".MIDI", "audio/midi"},
        {".AMR", "audio/amr"}, {".IMY", "audio/imy"}, {".3GP", "video/3gpp"}, {".MP4", "video/mp4"},
    };

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol != null && !protocol.equals("file")) return new String[0];
        java.util.LinkedHashSet<String> types = new java.util.LinkedHashSet<>();
        for (String[] t : TYPES) types.add(t[1]);
        return types.toArray(new String[0]);
    }

    /** Opens the phone file named by "file:/" + its path ("file://a/x.mp3" is /a/x.mp3). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("file:/")) throw new MediaException("Unsupported locator: " + locator);
        String path = locator.substring("file:/".length());
        FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
        try {
            if (!fc.exists() || fc.isDirectory()) throw new MediaException("No such file: " + path);
            InputStream in = fc.openInputStream();
            try {
                return createPlayer(in, typeOf(path));
            } finally {
                in.close();
            }
        } finally {
            fc.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) != -1; ) data.write(buffer, 0, n);
        return new FilePlayer(data.toByteArray(), type);
    }

    static String typeOf(String path) throws MediaException {
        String name = path.trim().toUpperCase();
        for (String[] t : TYPES) if (name.endsWith(t[0])) return t[1];
        throw new MediaException("Unsupported content: " + path);
    }
}
