package driven.management.util;

import java.util.Base64;

/** The license key travels as Base64 text, possibly wrapped over several lines. */
public class LicenseUtil {

    public static byte[] decode(String licenseText) {
        return Base64.getMimeDecoder().decode(licenseText.trim());
    }
}
