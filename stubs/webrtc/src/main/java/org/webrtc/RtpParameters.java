// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { MAINTAIN_FRAMERATE }

    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }

    /** One encoding, as a sender without simulcast has. */
    public final List<Encoding> encodings = new ArrayList<>(List.of(new Encoding()));
    public DegradationPreference degradationPreference;
}
