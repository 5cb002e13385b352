package com.beldania.s40thieves;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.GameServer;

/**
 * The host's part of a start: MainActivity is created as the launcher would, on a landscape
 * screen, with ServerComm pointed at the game server stand-in on this machine. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartExample {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty("fortythieves.server", "http://127.0.0.1:" + server.port());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The game lists are fetched on a background thread: run the looper until that ends.
        for (int i = 0; i < 500 && (i == 0 || activity.pw_server_request.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Started " + activity.getLocalClassName());
        server.stop();
    }
}
