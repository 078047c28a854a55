/* Stand-in for the Linphone SDK's Address: a SIP address's user and host. */
package org.linphone.core;

public class Address {
    private final String username;
    final String domain;
    private String displayName;
    private TransportType transport = TransportType.Udp;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setTransport(TransportType type) {
        // Only stored here; in the SDK it sets the address's transport.
        transport = type;
    }
}
