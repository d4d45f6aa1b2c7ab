/*
 * Plays one looping MIDI track at a time through an MMAPI Player. play stops any current player
 * before creating a new one, and current records the playing track, or -1 for none, so asking
 * again for the playing track leaves it running. Muting stops playback and makes play return at
 * once.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener
{
    private Player player = null;
    private boolean muted = false;
    
    // BGM
    private String[] music = new String[] {"bgm.mid", "intro.mid", "clear.mid", "map.mid"};
    public int current = -1;
    
    public final void stopPlayback() {
        try {
            // current is cleared first, so the same track can start again even if stopping throws.
            this.current = -1;
            if (this.player != null) {
                if(this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                
                // stop() leaves the player PREFETCHED, so this branch also runs right after a stop
                // and releases its resources before close.
                if(this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }
                
                this.player.close();
                this.player = null;
            }
        } catch (Exception e){ }
    }
    
    public final void play(int track, int mode) {
        if (this.muted) return;
        if (track < 0 || track >= music.length) return;
        if (track == this.current) return;
        
        try {
            this.stopPlayback();
            InputStream stream = null;
            // A name without a leading slash is looked up relative to this class's package; if it
            // is missing, nothing plays.
            if ((stream = this.getClass().getResourceAsStream(music[track])) == null) {
                return;
            }
            
            this.player = Manager.createPlayer(stream, "audio/midi");
            this.player.addPlayerListener(this);
            this.player.setLoopCount(-1);
            this.player.start();
            this.current = track;
        } catch (Exception e) {}
    }
    
    public final void playerUpdate(Player source, String event, Object eventData) {
        
    }
    
    public final void setMuted(boolean muted) {
        this.muted = muted;
        
        // Unmuting does not restart music; the next play call does, since current was reset to -1.
        if (this.muted) {
            this.stopPlayback();
        }
    }
}
