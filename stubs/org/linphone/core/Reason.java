/* Stand-in for the Linphone SDK's Reason: why a call was declined, with the SIP response's text. */
package org.linphone.core;

public enum Reason {
    Busy("Busy Here"),
    Declined("Decline");

    final String message;

    Reason(String message) {
        this.message = message;
    }
}
