/*
 * Maps range-bracket strings to the inclusion kind for each side of a range, and pairs each kind
 * with its opposite on the same side. The static block fills the lookup map and the opposite links
 * once, after all the constants exist.
 */
package driven.search.ast;

import java.util.HashMap;
import java.util.Map;

/**
 * The supported inclusions for a range query.
 */
public enum Inclusion {
    LH_INCLUSIVE(true, "["),
    LH_EXCLUSIVE(true, "{"),
    RH_INCLUSIVE(false, "]"),
    RH_EXCLUSIVE(false, "}");

    static Map<String, Inclusion> map;

    static {
        map = new HashMap<String, Inclusion>();
        for (Inclusion inclusion : values()) {
            map.put(inclusion.getInclusionString(), inclusion);
        }
        LH_EXCLUSIVE.opposite = LH_INCLUSIVE;
        LH_INCLUSIVE.opposite = LH_EXCLUSIVE;
        RH_EXCLUSIVE.opposite = RH_INCLUSIVE;
        RH_INCLUSIVE.opposite = RH_EXCLUSIVE;
    }

    /**
     * Trims the input first so that padded brackets still match; unknown strings and null both
     * give null.
     */
    public static Inclusion lookup(String inclusion) {
        if (inclusion != null) {
            inclusion = inclusion.trim();
        }
        return map.get(inclusion);
    }

    boolean isLHS;
    String inclusionString;
    /**
     * Assigned in the static block, because later constants do not yet exist while the
     * constructors run.
     */
    Inclusion opposite;

    Inclusion(boolean isLHS, String inclusionString) {
        this.isLHS = isLHS;
        this.inclusionString = inclusionString;
    }

    public boolean isLHS() {
        return isLHS;
    }

    public String getInclusionString() {
        return inclusionString;
    }

    public Inclusion getOpposite() {
        return opposite;
    }
}
