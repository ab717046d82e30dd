/*
 * Plays call sound effects one at a time. play starts a clip once, and loop repeats it until it is
 * cleared; both stop and close any clip already playing first. Clips are loaded from classpath WAV
 * resources and opened on the configured playback mixer, or on the system default when none is
 * configured. The shared clip is changed only under CLIP_LOCK.
 */
package com.jalrelin.voip.ui;

import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;

public final class CallSounds {

    private static final Logger log = LogUtil.get(CallSounds.class);
    /**
     * Holds the single clip that is playing or looping, or null when none is.
     */
    private static Clip clip;

    public enum Sound {
        RINGING("/sounds/ringing.wav"),
        DIALLING("/sounds/dialling.wav"),
        CALL_FAILED("/sounds/call_failed.wav"),
        CALL_ENDED("/sounds/call_disconnect.wav");
        private final String path;
        private Sound(String path) {
            this.path = path;
        }
        public String getPath() {
            return path;
        }
    }
    
    /**
     * Java monitors are reentrant, so play and loop can call clear while holding this lock.
     */
    private static final Object CLIP_LOCK = new Object();
    
    private CallSounds() {}
    
    public static void play(Sound sound) {
        synchronized (CLIP_LOCK) {
            clear();
            
            // If loading fails, getClip returns null, and clip is left null with nothing playing.
            clip = getClip(sound);
            if (clip != null) {
                clip.start();
            }
        }
    }
    
    public static void loop(Sound sound) {
        synchronized (CLIP_LOCK) {
            clear();
            
            clip = getClip(sound);
            if (clip != null) {
                // Repeats until clear, play or loop replaces this clip.
                clip.loop(Clip.LOOP_CONTINUOUSLY);
            }
        }
    }
    
    /**
     * Called only under CLIP_LOCK from play and loop; it also assigns the shared field itself.
     */
    private static Clip getClip(Sound sound) {
        // The clip holds the sound once opened, so the streams are closed however it ends
        try (InputStream is = new BufferedInputStream(CallSounds.class.getResourceAsStream(sound.getPath()));
                AudioInputStream stream = AudioSystem.getAudioInputStream(is)) {
            Dual<Mixer.Info, AudioFormat> playbackDevice = AppConfig.getPlaybackDevice();
            clip = (playbackDevice == null) ? AudioSystem.getClip() : AudioSystem.getClip(playbackDevice.getFirst());
            clip.open(stream);
            // Rewinds to the first frame so every play starts at the beginning.
            clip.setFramePosition(0);
            return clip;
        }
        catch(Exception e) {
            log.log(Level.WARNING, "Failed to open clip: " + sound.name(), e);
            return null;
        }
    }
    
    /**
     * Does nothing when no clip is set; afterwards clip is null until the next play or loop.
     */
    public static void clear() {
        synchronized (CLIP_LOCK) {
            if (clip != null) {
                clip.stop();
                clip.close();
                clip = null;
            }
        }
    }

}
