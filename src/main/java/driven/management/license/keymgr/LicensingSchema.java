package driven.management.license.keymgr;

import net.java.truelicense.core.LicenseConsumerManager;

/** Hands out the license consumer manager that installs, verifies and views the server license. */
public class LicensingSchema {

    public static LicenseConsumerManager manager() {
        return new LicenseConsumerManager();
    }
}
