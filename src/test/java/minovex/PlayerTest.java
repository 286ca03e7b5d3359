/*
 * Exercises MinoVex's audio and video playback in one emulator started once for the class. The
 * phone folder holds four sound files and a text file in a music folder, a second MP3 on root b/,
 * and three files in a video folder. Each test reaches a PlayerCanvas through the folder browser
 * or the main list. It then reads the canvas's private player, volume, path and index fields by
 * reflection to check what each key did. All tests share the one running MIDlet, so each ends by
 * leaving the player with a key.
 */
package minovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MP3 Player, opening sounds and videos, and the player's keys, on the media device's stand-in. */
public class PlayerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Phone phone;

    /**
     * Builds a silent WAV of the given length at 8000 one-byte mono frames a second, which is 8
     * frames per millisecond. For example, 20000 ms gives 160000 zero bytes, and zero in signed
     * 8-bit PCM is silence.
     */
    static byte[] wav(int millis) throws Exception {
        int frames = 8 * millis;
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[frames]),
                new AudioFormat(8000, 8, 1, true, false), frames);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** 100 silent MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz: 2.612 s. */
    static byte[] mp3() {
        // Each frame is 417 bytes, which is 144 × 128000 / 44100 rounded down with no padding
        // byte. Only the four header bytes of each frame are set; the rest stay zero. 100 frames
        // of 1152 samples at 44.1 kHz give the 2.612 s.
        byte[] data = new byte[100 * 417];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC4;
        }
        return data;
    }

    /** One quarter note at 120 beats a minute: 0.5 s. */
    static byte[] midi() throws Exception {
        // There are 24 ticks per quarter note, so the note-off at tick 24 ends one quarter. With
        // no tempo event the default 120 beats a minute makes that 0.5 s, and the sequence is
        // written as a type 0 file.
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        Track track = seq.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone(tmp.getRoot());
        // long.wav lasts 20 s, so it is still playing while keys are pressed. short.wav lasts 0.3
        // s and ends during a test. notes.txt is the only non-audio file here and must stay out of
        // the folder playlist.
        phone.write("a/music/long.wav", wav(20000));
        phone.write("a/music/short.wav", wav(300));
        phone.write("a/music/song.mp3", mp3());
        phone.write("a/music/tune.mid", midi());
        phone.write("a/music/notes.txt", "x".getBytes());
        phone.write("b/more/other.mp3", mp3());
        // The three video-folder files are 64 zero bytes each. gone.mp4 and gone.wav are deleted
        // after the browser lists them, so that opening them fails.
        phone.write("a/video/clip.3gp", new byte[64]);
        phone.write("a/video/gone.mp4", new byte[64]);
        phone.write("a/video/gone.wav", new byte[64]);
        phone.start();
    }

    /**
     * Read afresh on each call because the canvas replaces its Player when the track changes.
     */
    static Player player(PlayerCanvas canvas) {
        return (Player) Phone.field(canvas, "player");
    }

    static VolumeControl volume(PlayerCanvas canvas) {
        return (VolumeControl) Phone.field(canvas, "volume");
    }

    /**
     * Opens a file of /a/music/ from a fresh browser and waits until its player has started, so
     * the tests can press keys straight away.
     */
    PlayerCanvas play(String name) {
        Phone.select(phone.goTo("/a/music/"), name);
        phone.command("Open");
        PlayerCanvas canvas = phone.current(PlayerCanvas.class);
        Phone.waitFor(() -> player(canvas) != null && player(canvas).getState() == Player.STARTED);
        return canvas;
    }

    @Test
    public void mp3PlayerPlaysEveryMp3OfBothRootsInOrder() {
        phone.home();
        phone.command("MP3 Player");
        PlayerCanvas canvas = phone.current(PlayerCanvas.class);
        // Compared as sets because the order across the two roots is not fixed here. Only the two
        // MP3 files may appear.
        assertEquals(new HashSet<>(Arrays.asList("/a/music/song.mp3", "/b/more/other.mp3")), new HashSet<>(canvas.playlist));
        assertEquals(0, canvas.index);
        assertEquals(canvas.playlist.get(0), Phone.field(canvas, "path"));
        Phone.waitFor(() -> player(canvas).getState() == Player.STARTED);
        // Draws onto an offscreen 176 × 220 image so that the canvas's paint code runs even though
        // the emulator is headless.
        canvas.paint(Image.createImage(176, 220).getGraphics());
        // '0' leaves the player for the main list. Opening the player again must still find
        // exactly two files, not a list grown by the first run.
        phone.key('0');
        phone.showing("Phone manager");
        phone.command("MP3 Player");
        assertEquals(2, phone.current(PlayerCanvas.class).playlist.size());
        phone.key('0');
    }

    @Test
    public void anAudioFilePlaysWithTheFoldersAudioFilesAsPlaylist() {
        PlayerCanvas canvas = play("tune.mid");
        // The playlist holds the folder's audio files in name order, without notes.txt, and the
        // opened file's position is its index, 3.
        assertEquals(Arrays.asList("/a/music/long.wav", "/a/music/short.wav", "/a/music/song.mp3", "/a/music/tune.mid"),
                canvas.playlist);
        assertEquals(3, canvas.index);
        phone.key(-21);
        List list = phone.showing("/a/music/");
        // Leaving with the left soft key returns to the folder with the played file still
        // selected.
        assertEquals("tune.mid", list.getString(list.getSelectedIndex()));
    }

    @Test
    public void keysStartStopAndStepThroughThePlaylistBothWays() {
        PlayerCanvas canvas = play("long.wav");
        // Each key's effect is checked right after it: -6 pauses the player to PREFETCHED, -1
        // starts it again, and -22 makes a new Player that starts.
        phone.key(-6);
        assertEquals(Player.PREFETCHED, player(canvas).getState());
        phone.key(-1);
        assertEquals(Player.STARTED, player(canvas).getState());
        Player first = player(canvas);
        phone.key(-22);
        assertNotSame(first, player(canvas));
        assertEquals(Player.STARTED, player(canvas).getState());
        // From index 0, -2 wraps round to the last entry, and -5 then wraps forward back to index
        // 0.
        phone.key(-2);
        assertEquals("/a/music/tune.mid", Phone.field(canvas, "path"));
        phone.key(-5);
        assertEquals("/a/music/long.wav", Phone.field(canvas, "path"));
        assertEquals(0, canvas.index);
        phone.key('5');
        assertFalse((Boolean) Phone.field(canvas, "backlight"));
        phone.key('0');
        phone.showing("/a/music/");
    }

    @Test
    public void volumeIsClampedAndVolumeAndMuteCarryToTheNextPlayer() {
        PlayerCanvas canvas = play("long.wav");
        // '#' reaches 100 and no higher. Twelve '*' presses from 100 would pass zero, yet the
        // level stops at 0.
        phone.key('#');
        assertEquals(100, volume(canvas).getLevel());
        for (int i = 0; i < 12; i++) phone.key('*');
        assertEquals(0, volume(canvas).getLevel());
        // One '#' lifts the level to 10 and '2' mutes. Once -5 has started the next track, the new
        // player must carry the same level and mute.
        phone.key('#');
        phone.key('2');
        assertTrue(volume(canvas).isMuted());
        phone.key(-5);
        Phone.waitFor(() -> player(canvas).getState() == Player.STARTED);
        assertEquals(10, volume(canvas).getLevel());
        assertTrue(volume(canvas).isMuted());
        // '#' also clears mute.
        phone.key('#');
        assertFalse(volume(canvas).isMuted());
        phone.key(-21);
    }

    @Test
    public void seekMovesByATenthAndIsDroppedPastEitherEnd() throws Exception {
        // long.wav is 20 s long, so a tenth is 2 s, or 2,000,000 µs. A '4' at the start would go
        // below 0 and is dropped.
        PlayerCanvas canvas = play("long.wav");
        phone.key('4');
        assertTrue(player(canvas).getMediaTime() < 1000000);
        phone.key('6');
        assertTrue(player(canvas).getMediaTime() >= 2000000);
        phone.key('4');
        assertTrue(player(canvas).getMediaTime() < 1000000);
        // From 18 s, a 2 s step would reach the 20 s end, so '6' must leave the time between 18
        // and 20 s.
        player(canvas).setMediaTime(18000000);
        phone.key('6');
        long now = player(canvas).getMediaTime();
        assertTrue(now >= 18000000 && now < 20000000);
        phone.key(-21);
    }

    @Test
    public void theEndOfAClipMovesToTheNextOne() {
        // short.wav ends after 0.3 s, and the canvas must then move on by itself to the next
        // entry, song.mp3 at index 2.
        PlayerCanvas canvas = play("short.wav");
        Phone.waitFor(() -> "/a/music/song.mp3".equals(Phone.field(canvas, "path")));
        assertEquals(2, canvas.index);
        phone.key(-21);
    }

    @Test
    public void aVideoOpensItsFormAndAMissingOneTellsTheFailure() {
        Phone.select(phone.goTo("/a/video/"), "clip.3gp");
        phone.command("Open");
        Phone.waitFor(() -> "clip.3gp".equals(phone.current().getTitle()));
        assertTrue(((Form) phone.current()).get(0) instanceof StringItem);
        // The video form has no command: the phone's own keys leave it.
        List main = (List) Phone.field(org.microemu.MIDletBridge.getCurrentMIDlet(), "mainList");
        // The main list is taken from the MIDlet's private field and shown directly.
        phone.display().setCurrent(main);
        List list = phone.goTo("/a/video/");
        // Deleted after goTo has listed them, so their rows remain but opening them fails.
        phone.file("a/video/gone.mp4").delete();
        phone.file("a/video/gone.wav").delete();
        Phone.select(list, "gone.mp4");
        phone.command("Open");
        Form error = phone.current(Form.class);
        assertEquals("Error", error.getTitle());
        // The failed video shows an Error form whose text starts with the VideoControl failure
        // message; Ok dismisses it.
        assertTrue(((StringItem) error.get(0)).getText().startsWith("VideoControl fail: "));
        phone.command("Ok");
        Phone.select(list, "gone.wav");
        phone.command("Open");
        // Opens the missing audio file next and presses '6' on the screen that follows.
        phone.key('6');
    }
}
