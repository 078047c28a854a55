/* Stand-in for the Linphone SDK's AccountParams: what an account registers as, and where. */
package org.linphone.core;

public class AccountParams {
    Address identity;
    Address server;
    boolean registerEnabled;
    int expires = 3600;

    public void setIdentityAddress(Address address) {
        identity = address;
    }

    public void setServerAddress(Address address) {
        server = address;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public void setExpires(int seconds) {
        // Never read here; the SDK requests this expiry when registering.
        expires = seconds;
    }
}
