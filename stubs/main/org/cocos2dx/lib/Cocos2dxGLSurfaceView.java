// Stand-in for Cocos2d-x's game view (the renderer is not rebuilt): a plain view whose queued
// events run at once, in order, as the engine's GL thread would run them.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	private static Cocos2dxGLSurfaceView sInstance = null;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	public synchronized void queueEvent(Runnable event) {
		event.run();
	}
}
