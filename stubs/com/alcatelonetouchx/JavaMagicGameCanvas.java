// Stand-in for the phone maker's full-screen canvas, which only that phone supplies: a plain
// GameCanvas with the one constructor the game calls.
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class JavaMagicGameCanvas extends GameCanvas {
    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
