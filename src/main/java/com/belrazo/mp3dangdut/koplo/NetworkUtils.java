/*
 * Reports whether any network interface other than loopback is up. It uses only java.net, so it
 * needs no Android Context. An interface being up does not show that a remote host can be reached,
 * and no further check is made.
 */
package com.belrazo.mp3dangdut.koplo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers a platform that returns no enumeration when there are no
            // interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Also reached after a SocketException while listing, which counts as no network.
        return false;
    }
}
