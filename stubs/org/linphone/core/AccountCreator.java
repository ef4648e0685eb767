/* Stand-in for Linphone's AccountCreator (org.linphone.core): collects the account and registers it. */
package org.linphone.core;

public class AccountCreator {
    private final Core core;
    String username = "";
    String domain = "";
    String password = "";

    AccountCreator(Core core) {
        this.core = core;
    }

    public void setLanguage(String language) {
    }

    public void reset() {
        username = domain = password = "";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Makes the account the core's proxy and registers user@domain with it. */
    public void createProxyConfig() {
        core.register(Address.parse(username + "@" + domain));
    }
}
