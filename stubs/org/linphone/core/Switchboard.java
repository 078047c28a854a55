/* Stand-in for the company PBX at santral.example, shared by every core that Factory makes in this
 * process: it holds the PBX's accounts, checks registrations and routes calls between the cores
 * registered under the called username. Accounts: 101 / deniz101, 102 / kaan102, 103 / ece103. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

final class Switchboard {
    static final String DOMAIN = "santral.example";
    private static final Map<String, String> PASSWORDS =
        Map.of("101", "deniz101", "102", "kaan102", "103", "ece103");
    private static final Map<String, Core> REGISTERED = new HashMap<>();

    private Switchboard() {}

    /** Returns null when the registration is accepted, else the PBX's reason for refusing it. */
    static String register(Core core, AccountParams params, String password) {
        if (params.server == null || !DOMAIN.equals(params.server.domain)) {
            return "Service Unavailable";
        }
        String user = params.identity.getUsername();
        if (!PASSWORDS.containsKey(user)) return "Not Found";
        if (!PASSWORDS.get(user).equals(password)) return "Unauthorized";
        REGISTERED.put(user, core);
        return null;
    }

    static void unregister(Core core, String user) {
        REGISTERED.remove(user, core);
    }

    /** The core that answers for a username on this PBX, or null. */
    static Core find(Address address) {
        return DOMAIN.equals(address.domain) ? REGISTERED.get(address.getUsername()) : null;
    }
}
