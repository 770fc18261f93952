/*
 * Stand-in for the Nokia UI API's FullCanvas, which a Nokia phone supplies and MicroEmulator's
 * Maven artifacts do not hold: a Canvas that covers the whole screen. The MIDlet paints its own
 * soft keys and reads them as key codes -6 and -7, which MicroEmulator hands to a Canvas only in
 * full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
