/*
 * Keeps a license installed in a truelicense consumer manager and uses the data store to hold the
 * encoded license text as the persisted copy. The constructor installs the persisted license and
 * then verifies; find() reinstalls from the store whenever verification fails. store() installs
 * first and writes to the store only if installing succeeds. delete() removes the stored copy
 * before uninstalling.
 */
package driven.server.license;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.LicenseClient;
import driven.management.license.keymgr.LicensingSchema;
import driven.management.util.LicenseUtil;

import java.io.IOException;

import net.java.truelicense.core.License;
import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;
import net.java.truelicense.core.io.MemoryStore;

import static driven.common.util.logging.DrivenLogger.LOG;

public class LicenseService {

    final LicenseConsumerManager manager;
    final ESClientProvider clientProvider;

    @Inject
    public LicenseService(ESClientProvider clientProvider) {

        this.clientProvider = clientProvider;
        manager = LicensingSchema.manager();

        // Installs whatever the store holds, then runs find(), which reloads from the store again
        // if the installed license does not verify.
        installPersistedLicense();
        find();
    }

    /** @noinspection UnusedReturnValue*/
    public boolean find() {

        // find() returns false when the installed license verifies and nothing was reloaded;
        // otherwise it returns whether a stored license was just installed.
        try {
            ///////////////////////////////////
            // Verify installed license
            ///////////////////////////////////
            manager.verify();
            // false here means no reinstall was needed, not that the license is absent.
            return false;

        } catch (LicenseManagementException e) {
            ///////////////////////////////////
            // Missing or invalid - try to pull a persisted key from the data store
            ///////////////////////////////////
            LOG.warn("installed license is missing or invalid, trying to read from data store");

            return installPersistedLicense();
        }
    }

    private boolean installPersistedLicense() {

        final LicenseClient client = new LicenseClient(clientProvider);

        try {

            final String licenseKey = client.read();

            // With no persisted license this returns false and leaves the manager untouched.
            if (licenseKey == null) {
                return false;
            }

            final byte[] key = LicenseUtil.decode(licenseKey);
            final MemoryStore storeKey = new MemoryStore();
            storeKey.data(key);

            ////////////////////////////
            // Installing license key
            ////////////////////////////
            manager.install(storeKey);

            // Reads the newly installed license back only to log its holder and expiry date.
            final License license1 = view();
            LOG.info("{} expires {}", license1.getHolder().getName(), license1.getNotAfter());
            return true;

        } catch (Exception e) {
            // Any failure in reading, decoding, installing or viewing becomes a logged message and
            // false; when the exception has no localized message, its class name is logged
            // instead.
            LOG.error("error loading stored license: {}", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.getClass().getName());
            return false;
        }
    }

    public void store(String licenseText) throws IOException, LicenseManagementException {

        // A decode or install failure throws before the write, so text that cannot be installed is
        // not persisted; the text is stored trimmed.
        byte[] key = LicenseUtil.decode(licenseText);

        final MemoryStore storeKey = new MemoryStore();
        storeKey.data(key);

        ///////////////////////////
        // Install License
        ///////////////////////////
        manager.install(storeKey);

        final LicenseClient client = new LicenseClient(clientProvider);
        client.write(licenseText.trim());
    }

    public void delete() throws IOException, LicenseManagementException {

        final LicenseClient client = new LicenseClient(clientProvider);
        // The stored copy is removed first; if that throws, the installed license is left in
        // place.
        client.delete();
        manager.uninstall();
    }

    public void verify() throws LicenseManagementException {
        manager.verify();
    }

    public License view() throws LicenseManagementException {
        return manager.view();
    }
}
