/*
 * Plain stand-in for Nokia's tone player com.nokia.mid.sound.Sound (a phone device): it keeps
 * the playing state that play and stop change and makes no sound. Only the members Game calls.
 */
package com.nokia.mid.sound;

public class Sound {

	// The game tests getState() against this where it means playing.
	public static final int SOUND_PLAYING = 0;
	public static final int FORMAT_TONE = 1;

	// Any value but SOUND_PLAYING means stopped.
	private int state = 1;

	public Sound(int freq, long duration) {
	}

	public void init(byte[] data, int type) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = 1;
	}

	public void setGain(int gain) {
	}

	public int getState() {
		return state;
	}
}
