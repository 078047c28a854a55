/* Stand-in for the Linphone SDK's Account: one SIP account of a core and its registration. */
package org.linphone.core;

public class Account {
    final AccountParams params;
    RegistrationState state = RegistrationState.None;

    Account(AccountParams params) {
        this.params = params;
    }
}
