/* Stand-in for the Linphone SDK's CallParams: the stand-in carries audio only. */
package org.linphone.core;

public class CallParams {
    boolean video;

    public void setVideoEnabled(boolean enabled) {
        video = enabled;
    }
}
