/*
 * Stand-in for the handset's AMR playback, which MicroEmulator lacks: its own Manager answers null
 * for "audio/amr". This file sits ahead of MicroEmulator on the class path of the start command
 * and the tests, and is never packed into the MIDlet suite. The players it hands out make no
 * sound but keep a player's states: realize, prefetch, start and stop move one through
 * UNREALIZED, REALIZED, PREFETCHED and STARTED, and a started player falls back to PREFETCHED
 * once its clip, played loop-count times (-1: until stopped), would have ended.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class Manager {

    // bytes after the header byte of an AMR-NB frame, by its frame type; each frame lasts 20 ms
    private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    /**
     * This stub ignores type and reads every stream as AMR; the public Manager throws
     * MediaException for a content type it cannot play.
     */
    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        if (in == null) {
            throw new IllegalArgumentException("no stream");
        }
        in.skip(6); // "#!AMR\n"
        int frames = 0;
        for (int head = in.read(); head != -1; head = in.read()) {
            in.skip(FRAME_BYTES[(head >> 3) & 15]);
            frames++;
        }
        in.close();
        final long clipMillis = frames * 20L;
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    int state = Player.UNREALIZED;
                    int loops = 1;
                    long startedAt;

                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String name = m.getName();
                        if (state == Player.STARTED && loops != -1
                                && System.currentTimeMillis() >= startedAt + clipMillis * loops) {
                            state = Player.PREFETCHED;
                        }
                        if (name.equals("realize")) {
                            state = Math.max(state, Player.REALIZED);
                        } else if (name.equals("prefetch")) {
                            state = Math.max(state, Player.PREFETCHED);
                        } else if (name.equals("start") && state != Player.STARTED) {
                            startedAt = System.currentTimeMillis();
                            state = Player.STARTED;
                        } else if (name.equals("stop") && state == Player.STARTED) {
                            state = Player.PREFETCHED;
                        } else if (name.equals("setLoopCount")) {
                            loops = ((Integer) args[0]).intValue();
                        } else if (name.equals("getState")) {
                            return new Integer(state);
                        }
                        return null;
                    }
                });
    }
}
