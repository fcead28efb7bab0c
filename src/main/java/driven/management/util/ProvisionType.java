package driven.management.util;

/** Where a provisioned account comes from; it picks the welcome email. */
public enum ProvisionType {
    io,
    org,
    forums
}
