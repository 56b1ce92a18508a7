package com.cyvolio.cloud;

import com.cyvolio.standin.StandInServer;

import org.robolectric.shadows.ShadowStatFs;

/**
 * Brings up what the host stands in for (the stand-in server of stubs/, reached through the hosts
 * file that the JVM is given) and points the code's fixed addresses at this machine.
 */
public class StandIns {

    public static void start() {
        System.setProperty("simplemediaplayer.host", "127.0.0.1");
        System.setProperty("pingan.demo.server", "127.0.0.1:8080");
        // Robolectric's file system reports no free space unless told otherwise.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        StandInServer.start();
    }

    public static void stop() {
        StandInServer.stop();
    }
}
