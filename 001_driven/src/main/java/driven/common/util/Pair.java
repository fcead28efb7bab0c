package driven.common.util;

import java.util.Objects;

/** Two values, left and right; either may be null. */
public class Pair<L, R> {
    private final L lhs;
    private final R rhs;

    public Pair(L lhs, R rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public L getLhs() {
        return lhs;
    }

    public R getRhs() {
        return rhs;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        Pair<?, ?> that = (Pair<?, ?>) object;
        return Objects.equals(lhs, that.lhs) && Objects.equals(rhs, that.rhs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lhs, rhs);
    }

    @Override
    public String toString() {
        return "Pair{" + lhs + ", " + rhs + '}';
    }
}
