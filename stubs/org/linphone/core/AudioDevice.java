/* Stand-in for the Linphone SDK's AudioDevice: an output that a call can play through. */
package org.linphone.core;

public class AudioDevice {
    /**
     * The SDK's enum has more types than these two.
     */
    public enum Type { Earpiece, Speaker }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
