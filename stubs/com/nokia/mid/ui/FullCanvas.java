/*
 * Stand-in for Nokia's UI API class, which no registry serves: a Canvas that switches itself to
 * full screen, which is all the game asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
