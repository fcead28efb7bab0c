package driven.search.unit;

/**
 * Byte size units, written after a number as in "5kb"; the base is the number of bytes in one unit.
 */
public enum ByteUnits {
    bytes(1L),
    kb(1L << 10),
    mb(1L << 20),
    gb(1L << 30),
    tb(1L << 40),
    pb(1L << 50);

    final long base;

    ByteUnits(long base) {
        this.base = base;
    }

    public long getBase() {
        return base;
    }
}
