/*
 * A callback contract with separate methods for short and long presses of the home and power keys.
 */
package tv.gallelin.ott.services;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
    void onPowerPressed();
    void onPowerLongPressed();
}
