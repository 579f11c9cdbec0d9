/*
 * Opens an audio stream from a File_S, asks the audio system for a Clip line matching its format,
 * and hands a runnable to Worker that opens the clip, pans it, plays it and polls until playback
 * ends, then stops and closes it. Any failure during setup or playback is swallowed, so the caller
 * never sees an error.
 */
package branevik.handlers;

import com.branevik.client.File_S;
import com.branevik.client.Worker;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;

public class Sounds {

	/**
	 * Plays the given sound file on a worker thread.
	 */
	public void loadSound( Object source ) {

        Object currentSound = null;

		// Only File_S sources are played; any other source returns without doing anything.
		if ( source instanceof com.branevik.client.File_S ) {
			try {
				currentSound = AudioSystem.getAudioInputStream( (File_S)source );
				AudioInputStream stream = (AudioInputStream) currentSound;
				AudioFormat format = stream.getFormat();
				// The line request names the stream's format and a buffer of frame count times
				// frame size in bytes, e.g. 44100 frames of 4 bytes each asks for 176400.
				DataLine.Info info = new DataLine.Info( Clip.class, stream.getFormat(), ( (int) stream.getFrameLength() * format.getFrameSize()));
				class playTheClip implements Runnable {
					Clip clip = null;
					AudioInputStream stream = null;
					public playTheClip(Clip clip, AudioInputStream stream) {
						this.clip = clip;
						this.stream = stream;
					}
					public void run() {
						try {
							clip.addLineListener(null);
							clip.open( stream );
							if ( clip.isControlSupported(FloatControl.Type.PAN) ) {
								FloatControl panControl = (FloatControl) clip.getControl(FloatControl.Type.PAN);
								panControl.setValue(0.0025f);
							}
							clip.start();
							// Waits for the clip's length, then polls every 99 ms while the clip is
							// active; an interrupt ends the wait early, and the clip is still stopped and closed.
							try {
								Thread.sleep( clip.getMicrosecondLength() / 1000 );
								while( clip.isActive() ) {
									Thread.sleep( 99 );
								}
							}catch(Exception e){}
							clip.stop();
							clip.close();
						} catch(Exception e) {
						} finally {
							clip.close();
							try { stream.close(); } catch(Exception e) {}
						}
					}
				}
				Worker.startWorker( new playTheClip( (Clip) AudioSystem.getLine( info ), stream ) );	
			}catch( Exception e ) {
				if ( currentSound != null ) {
					try { ((AudioInputStream) currentSound).close(); } catch( Exception ex ) {}
				}
			}
		}
		currentSound = null;
	}	
}
