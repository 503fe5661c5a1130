// Stand-in for the phone's Nokia UI API, which no registry serves: only what GameCanvas calls.
// Sound is device output: this keeps its state and plays nothing.
package com.nokia.mid.sound;

/**
 * States: 0 playing, 1 stopped, 3 uninitialised. play(0) loops until stop(); a finite play is
 * over at once.
 */
public class Sound {
  private int state = 3;
  private byte[] data;
  private int gain;

  public Sound(int frequency, long duration) {
    state = 1;
  }

  public void init(byte[] data, int type) {
    this.data = data;
    state = 1;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }

  public void play(int loop) {
    state = loop == 0 ? 0 : 1;
  }

  public void stop() {
    state = 1;
  }

  public int getState() {
    return state;
  }
}
