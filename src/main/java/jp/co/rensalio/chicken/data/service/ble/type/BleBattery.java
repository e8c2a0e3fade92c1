/*
 * Holds a voltage and a level that are fixed after construction; toString prints the voltage to
 * two decimals, so 3.0 shows as 3.00.
 */
package jp.co.rensalio.chicken.data.service.ble.type;

public class BleBattery {
  private float mVolt;
  private int mLevel;

  public float getVolt() {
    return mVolt;
  }

  public int getLevel() {
    return mLevel;
  }

  public BleBattery(float volt, int level) {
    mVolt = volt;
    mLevel = level;
  }

  @Override
  public String toString() {
    return String.format("BleBattery { Volt: %.2f, Level: %d }", mVolt, mLevel);
  }
}
