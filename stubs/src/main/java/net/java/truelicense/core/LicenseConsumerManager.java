// Stand-in for TrueLicense 2's net.java.truelicense.core.LicenseConsumerManager, which no Maven
// registry serves. It holds only the members the server calls, and it accepts no key: every
// operation throws LicenseManagementException, so no license is ever installed or valid.
package net.java.truelicense.core;

import net.java.truelicense.core.io.MemoryStore;

public class LicenseConsumerManager {

    static final String MESSAGE = "license management is not available (stand-in)";

    public void install(MemoryStore source) throws LicenseManagementException {
        throw new LicenseManagementException(MESSAGE);
    }

    public License view() throws LicenseManagementException {
        throw new LicenseManagementException(MESSAGE);
    }

    public void verify() throws LicenseManagementException {
        throw new LicenseManagementException(MESSAGE);
    }

    public void uninstall() throws LicenseManagementException {
        throw new LicenseManagementException(MESSAGE);
    }
}
