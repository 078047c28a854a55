/* Stand-in for the Linphone SDK's CoreListenerStub: the core's events, each doing nothing until
 * overridden. */
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account,
                                                  RegistrationState state, String message) {}

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

    public void onTransferStateChanged(Core core, Call call, Call.State state) {}
}
