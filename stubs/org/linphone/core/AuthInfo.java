/* Stand-in for the Linphone SDK's AuthInfo: the password that the core gives for a username. */
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String password;

    AuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
