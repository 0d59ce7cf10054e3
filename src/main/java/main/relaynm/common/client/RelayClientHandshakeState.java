/*
 * Drives the client side of the relay handshake as a tick-counted state machine: onJoin starts
 * hello resends, onAcknowledge switches to pings, reset stops both, and tick says what to send on
 * each tick.
 */
package main.relaynm.common.client;

/**
 * Hello is resent every few seconds until the server acknowledges it; after that a ping goes out
 * every few seconds.
 */
public final class RelayClientHandshakeState {
    private static final int HELLO_RESEND_TICKS = 60;
    private static final int PING_INTERVAL_TICKS = 100;
    private Phase phase = Phase.IDLE;
    private int ticksSinceSend;

    public synchronized void onJoin() {
        phase = Phase.AWAITING_ACK;
        ticksSinceSend = 0;
    }

    public synchronized void onAcknowledge() {
        phase = Phase.ACKNOWLEDGED;
        ticksSinceSend = 0;
    }

    public synchronized void reset() {
        phase = Phase.IDLE;
        ticksSinceSend = 0;
    }

    public synchronized Action tick() {
        // The counter is pre-incremented, so after onJoin the first hello is due on the 60th tick,
        // and once acknowledged each ping is due on the 100th; IDLE never counts or sends.
        if (phase == Phase.IDLE || ++ticksSinceSend < (phase == Phase.ACKNOWLEDGED ? PING_INTERVAL_TICKS : HELLO_RESEND_TICKS)) {
            return Action.NONE;
        }
        ticksSinceSend = 0;
        return phase == Phase.ACKNOWLEDGED ? Action.SEND_PING : Action.SEND_HELLO;
    }

    public enum Action {
        NONE,
        SEND_HELLO,
        SEND_PING
    }

    private enum Phase {
        IDLE,
        AWAITING_ACK,
        ACKNOWLEDGED
    }
}
