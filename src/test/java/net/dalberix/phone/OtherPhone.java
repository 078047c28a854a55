package net.dalberix.phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;

/** Another phone on the stand-in PBX: a second Core registered as the given extension. */
final class OtherPhone extends CoreListenerStub {
    final Core core;
    Call call;
    Call.State state;
    String message;

    OtherPhone(String extension, String password) {
        Factory f = Factory.instance();
        core = f.createCoreWithConfig(f.createConfigFromString(""), RuntimeEnvironment.getApplication());
        core.addListener(this);
        core.setAutoIterateEnabled(true);
        core.start();
        core.addAuthInfo(f.createAuthInfo(extension, null, password, null, null, SipService.DOMAIN, null));
        AccountParams params = core.createAccountParams();
        params.setIdentityAddress(f.createAddress("sip:" + extension + "@" + SipService.DOMAIN));
        params.setServerAddress(f.createAddress("sip:" + SipService.DOMAIN));
        params.setRegisterEnabled(true);
        Account account = core.createAccount(params);
        core.addAccount(account);
        core.setDefaultAccount(account);
        idle();
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        this.call = call;
        this.state = state;
        this.message = message;
    }

    void dial(String extension) {
        core.inviteAddressWithParams(
            Factory.instance().createAddress("sip:" + extension + "@" + SipService.DOMAIN),
            core.createCallParams(null)
        );
        idle();
    }

    void answer() {
        call.acceptWithParams(core.createCallParams(call));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
