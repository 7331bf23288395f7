/*
 * Pins reach the phone only through this contract and address their messages by pair id. One
 * optional listener per client gets the events that belong to no single pin.
 */
package org.chromium.content.browser.service_public;

/**
 * The per-client router between the phone and the receiver pins: pins register under their pair
 * id, the phone's messages come back to the pin of that id.
 */
public interface CastLinkerReceiverDispatcher {
    /**
     * Phone-wide events, for the bridge.
     */
    public interface PhoneEventListener {
        void onPhoneConnected();
        void onPhoneDisconnected();
        void onSensorEvent(int type, long timestamp, float[] values);
    }

    void registerPin(CastLinkerReceiverPinDelegate pin);
    void unregisterPin(CastLinkerReceiverPinDelegate pin);
    boolean sendMessageToSender(String pair_id, String msg);
    boolean isPhoneConnected();
    void setPhoneEventListener(PhoneEventListener listener);
}
