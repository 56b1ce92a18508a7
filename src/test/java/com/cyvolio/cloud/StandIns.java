package com.cyvolio.cloud;

import com.cyvolio.standin.StandInServer;

/**
 * Brings up what the host stands in for (the stand-in server of stubs/, reached through the hosts
 * file that the JVM is given) and points the code's fixed addresses at this machine.
 */
public class StandIns {

    public static void start() {
        System.setProperty("simplemediaplayer.host", "127.0.0.1");
        StandInServer.start();
    }

    public static void stop() {
        StandInServer.stop();
    }
}
