/* Stand-in for the Linphone SDK's Factory, which no registry here serves: it makes the cores,
 * addresses and credentials that SipService asks for. Every core it makes joins the stand-in PBX
 * (Switchboard). */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    private boolean debug;

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enabled, String tag) {
        debug = enabled;
    }

    public Config createConfigFromString(String text) {
        return new Config(text);
    }

    public Core createCoreWithConfig(Config config, Context context) {
        // Config and context are ignored here; the SDK's core takes its settings from the config.
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1,
                                   String realm, String domain, String algorithm) {
        // Only the username and password are kept here.
        return new AuthInfo(username, passwd);
    }

    /** Reads sip:[user@]host[:port][;params]; anything without the sip: scheme gives null. */
    public Address createAddress(String uri) {
        if (!uri.startsWith("sip:")) return null;
        String rest = uri.substring(4).split(";")[0];
        int at = rest.indexOf('@');
        return new Address(at < 0 ? null : rest.substring(0, at), rest.substring(at + 1).split(":")[0]);
    }
}
