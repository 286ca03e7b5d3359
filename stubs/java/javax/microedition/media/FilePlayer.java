/*
 * Stand-in for the phone's media player (see Manager): keeps the MMAPI states, a media clock
 * that runs while started, the duration read from the data (WAV through Java Sound, MP3 through
 * mp3spi, MIDI through javax.sound.midi, else unknown), listener events, a VolumeControl and,
 * for video, a GUIControl whose item stands for the video surface. No sound comes out.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A Player whose state moves from UNREALIZED through REALIZED and PREFETCHED to STARTED, with
 * realize, prefetch and start each first calling the step before. While started, its clock is
 * mediaTime plus the wall time since startedAt. Starting schedules a task on the shared daemon
 * timer which, if it is still the current task, sets the state back to PREFETCHED and sends
 * END_OF_MEDIA; stop, setMediaTime and close cancel or replace that task. Listeners are told
 * outside the lock, from a copy of the list.
 */
final class FilePlayer implements Player {
    private static final Timer CLOCK = new Timer("media clock", true);

    private final byte[] data;
    private final String type;
    private final List<PlayerListener> listeners = new ArrayList<>();
    private final Volume volume = new Volume();
    private final Video video;
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime = 0;      // microseconds, while not started
    private long startedAt = 0;      // System.currentTimeMillis() when started
    private TimerTask endTask;

    FilePlayer(byte[] data, String type) {
        this.data = data;
        this.type = type;
        video = type.startsWith("video/") ? new Video() : null;
    }

    private void check() {
        if (state == CLOSED) throw new IllegalStateException("Player is closed");
    }

    public synchronized void realize() throws MediaException {
        check();
        if (state == UNREALIZED) {
            duration = readDuration();
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        synchronized (this) {
            if (state == REALIZED) state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            if (state == STARTED) return;
            if (duration != TIME_UNKNOWN && mediaTime >= duration) mediaTime = 0;
            startedAt = System.currentTimeMillis();
            state = STARTED;
            scheduleEnd();
        }
        tell(PlayerListener.STARTED, getMediaTime());
    }

    public void stop() throws MediaException {
        synchronized (this) {
            check();
            if (state != STARTED) return;
            mediaTime = getMediaTime();
            state = PREFETCHED;
            cancelEnd();
        }
        tell(PlayerListener.STOPPED, mediaTime);
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
            // stop of this player throws nothing
        }
        synchronized (this) {
            check();
            if (state == PREFETCHED) state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            cancelEnd();
            state = CLOSED;
        }
        tell(PlayerListener.CLOSED, null);
        synchronized (this) {
            listeners.clear();
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        check();
        if (state == UNREALIZED) throw new IllegalStateException("Player is unrealized");
        if (now < 0) now = 0;
        if (duration != TIME_UNKNOWN && now > duration) now = duration;
        mediaTime = now;
        if (state == STARTED) {
            startedAt = System.currentTimeMillis();
            cancelEnd();
            scheduleEnd();
        }
        return now;
    }

    /**
     * Unlike MMAPI, which throws IllegalStateException once the player is closed, this stub still
     * returns the last media time.
     */
    public synchronized long getMediaTime() {
        if (state != STARTED) return mediaTime;
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        check();
        return duration;
    }

    public String getContentType() {
        check();
        return type;
    }

    /**
     * Unlike MMAPI, which plays the media count times (or without end for -1) and rejects a count
     * of zero or a started player, this stub ignores the count, so playback always ends after one
     * pass.
     */
    public void setLoopCount(int count) {
        check();
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        check();
        if (listener != null) listeners.add(listener);
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        check();
        listeners.remove(listener);
    }

    public Control[] getControls() {
        check();
        return video == null ? new Control[] {volume} : new Control[] {volume, video};
    }

    public Control getControl(String name) {
        check();
        String simple = name.substring(name.lastIndexOf('.') + 1);
        if (simple.equals("VolumeControl")) return volume;
        if (simple.equals("GUIControl")) return video;
        return null;
    }

    private void scheduleEnd() {
        if (duration == TIME_UNKNOWN) return;
        endTask = new TimerTask() {
            public void run() {
                reachEnd(this);
            }
        };
        CLOCK.schedule(endTask, Math.max(0, (duration - mediaTime) / 1000));
    }

    private void cancelEnd() {
        if (endTask != null) endTask.cancel();
        endTask = null;
    }

    private void reachEnd(TimerTask task) {
        synchronized (this) {
            if (task != endTask || state != STARTED) return;
            endTask = null;
            mediaTime = duration;
            state = PREFETCHED;
        }
        tell(PlayerListener.END_OF_MEDIA, duration);
    }

    private void tell(String event, Object value) {
        List<PlayerListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        
        for (PlayerListener l : copy) l.playerUpdate(this, event, value);
    }

    /** The length in microseconds, or TIME_UNKNOWN where the data doesn't tell it. */
    private long readDuration() {
        try {
            if (type.equals("audio/midi")) {
                return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            }
            if (type.equals("audio/x-wav")) {
                AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
                return (long) (in.getFrameLength() * 1000000.0 / in.getFormat().getFrameRate());
            }
            if (type.equals("audio/mpeg")) {
                // mp3spi tells the duration only of a file, whose length it knows.
                File file = File.createTempFile("media", ".mp3");
                try {
                    Files.write(file.toPath(), data);
                    AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
                    Object micros = format.properties().get("duration");
                    if (micros instanceof Long) return (Long) micros;
                } finally {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // unreadable data: the length stays unknown
        }
        return TIME_UNKNOWN;
    }

    private static final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted = false;

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }

        public synchronized int setLevel(int value) {
            level = Math.max(0, Math.min(100, value));
            return level;
        }

        public synchronized int getLevel() {
            return level;
        }
    }

    private final class Video implements GUIControl {
        private StringItem surface;

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_GUI_PRIMITIVE) throw new IllegalArgumentException("Unsupported mode " + mode);
            if (surface == null) surface = new StringItem(null, "[video " + type + "]");
            return surface;
        }
    }
}
