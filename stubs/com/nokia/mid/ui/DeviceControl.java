// Stand-in for the phone's Nokia UI API, which no registry serves: only what GameCanvas calls.
// Vibration is device output: this keeps its state and shakes nothing.
package com.nokia.mid.ui;

public final class DeviceControl {
  static int vibraFrequency;
  static long vibraDuration;

  private DeviceControl() {
  }

  public static void startVibra(int frequency, long duration) {
    vibraFrequency = frequency;
    vibraDuration = duration;
  }

  public static void stopVibra() {
    vibraFrequency = 0;
    vibraDuration = 0;
  }
}
