/*
 * Nothing here takes lock; synchronizing on it around running and handler is left to the code
 * using the session.
 */
package app.camera;

import android.os.Handler;

/** A camera preview session: messages go to handler while running, checked under lock. */
public final class CameraSession {
    public final Object lock = new Object();
    public boolean running;
    public Handler handler;

    public CameraSession(Handler handler) {
        this.handler = handler;
    }
}
