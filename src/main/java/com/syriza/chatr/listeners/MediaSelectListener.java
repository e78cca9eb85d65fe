package com.syriza.chatr.listeners;

/**
 * Told which source MediaPickerDialog's user picked: 102 photos, 103 camera.
 */
public interface MediaSelectListener {

    void onMediaSelected(int action);
}
