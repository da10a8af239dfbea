package org.jalnorix.messenger;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/**
 * ConnectionService of the app's self-managed phone account. Telecom binds it for the incoming
 * calls VoiceTelecomManager adds on the legacy path.
 */
public class VoiceCallConnectionService extends ConnectionService {
    /**
     * The request extras carry the call bundle, nested or plain; effectiveExtras unwraps it. The
     * connection starts ringing and is registered under its call id, so markAnswered, markActive
     * and endCall can reach it.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        VoiceCallConnection connection = new VoiceCallConnection(
            getApplicationContext(),
            VoiceTelecomManager.effectiveExtras(request == null ? null : request.getExtras())
        );
        connection.setRinging();
        VoiceTelecomManager.registerConnection(connection.callId, connection);
        return connection;
    }
}
