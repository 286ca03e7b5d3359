/*
 * Stand-in for JSR-135's javax.microedition.media.control.GUIControl, which MicroEmulator 2.0.4
 * lacks (its microemu-jsr-135 module is not served). Only what the program calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
