/*
 * Sends one datagram repeatedly until another thread reports the expected acknowledgement string
 * or aborts. verify holds this object's monitor while sending and waiting; wait releases it so
 * that match and abort, called from other threads, can set their flags and notifyAll to end the
 * wait early.
 */
package edu.TELTETIA.xmiddle.controller;

import edu.TELTETIA.xmiddle.framework.controller.Acknowledger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Sends a packet and waits for the network to match its acknowledgement, sending it again after
 * each timeout, up to tries times in all.
 */
public class UDPAcknowledger implements Acknowledger {
    private long timeout;
    private int tries;
    private DatagramSocket socket;
    private String ack;
    private DatagramPacket packet;
    private boolean matched = false;
    private boolean aborted = false;

    public UDPAcknowledger(long timeout, int tries, DatagramSocket socket, String ack, DatagramPacket packet) {
        this.timeout = timeout;
        this.tries = tries;
        this.socket = socket;
        this.ack = ack;
        this.packet = packet;
    }

    public synchronized boolean verify() {
        // With tries 3 and no answer: three sends and up to three timeouts; the loop stops at once
        // after a match or an abort.
        for (int i = 0; i < tries && !matched && !aborted; i++) {
            try {
                socket.send(packet);
                wait(timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return matched;
    }

    public synchronized void abort() {
        aborted = true;
        notifyAll();
    }

    public synchronized boolean match(String message) {
        // Only a string exactly equal to ack counts; anything else returns false and changes
        // nothing.
        if (!ack.equals(message)) return false;
        matched = true;
        notifyAll();
        return true;
    }
}
