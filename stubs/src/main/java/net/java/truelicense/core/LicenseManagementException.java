// Stand-in for TrueLicense 2's net.java.truelicense.core.LicenseManagementException, which no
// Maven registry serves; it holds only what the server calls.
package net.java.truelicense.core;

public class LicenseManagementException extends Exception {

    public LicenseManagementException(String message) {
        super(message);
    }
}
