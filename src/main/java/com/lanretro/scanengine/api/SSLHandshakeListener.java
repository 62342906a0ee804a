/*
 * Prints a success notice, then the negotiated cipher suite and protocol, to standard output
 * whenever an SSL handshake completes.
 */
package com.lanretro.scanengine.api;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class SSLHandshakeListener implements HandshakeCompletedListener {
    /**
     * Synchronized so that handshakes reported to one shared instance never interleave their three
     * output lines.
     */
    @Override
    public synchronized void handshakeCompleted(HandshakeCompletedEvent event) {
        System.out.println("Handshake succesful!");
        System.out.println("Using cipher suite: " + event.getCipherSuite());
        System.out.println("Using protocol: " + event.getSession().getProtocol());
    }
}
