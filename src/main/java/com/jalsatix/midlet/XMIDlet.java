package com.jalsatix.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.Input;
import unnamed.UrlLauncher;

public final class XMIDlet extends MIDlet
{
	public static UrlLauncher game;

	public XMIDlet() {
		game = new UrlLauncher(this);
	}

	protected final void startApp(  ) {
        // startApp can run again after pauseApp, so the null check keeps the world and its worker
        // thread from being created a second time.
        if (game.busyIndicator == null) {
            game.busyIndicator = new Game(80);
            UrlLauncher.getDisplay().setCurrent(Input.createMainScreen());
            game.worker = new Thread(game.busyIndicator);
            game.worker.start();
        }

        // MicroEmulator pauses and resumes a MIDlet (window minimised and restored) with pauseApp
        // and startApp only, so these also hold and release Game.waitFrame as hide/showNotify do.
        Input.setPaused(false);
    }

    protected final void pauseApp() {
        Input.setPaused(true);
    }

    public final void destroyApp(boolean unconditional) {
    	game=null;
    	notifyDestroyed();
    }
}
