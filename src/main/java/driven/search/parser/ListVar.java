/*
 * Collects the values that parser actions set, so that repeated rule matches gather into a list. A
 * later action takes that list with getListAndClear.
 */
package driven.search.parser;

import java.util.ArrayList;
import java.util.List;

import org.parboiled.support.Var;

//Var that collects every non-null value set on it into a list.
public class ListVar<T> extends Var<T> {
    List<T> list = new ArrayList<>();

    public ListVar() {
    }

    public ListVar(T t) {
        super(t);
    }

    /**
     * Null is skipped but still reports success, and list.add returns true, so this action never
     * fails a rule.
     */
    @Override
    public boolean set(T t) {
        if (t != null)
            return list.add(t);
        return true;
    }

    public List<T> getList() {
        return list;
    }

    /**
     * Returns a copy and then empties the list in finally. The caller keeps its snapshot, and the
     * next clause starts from an empty list.
     */
    public List<T> getListAndClear() {
        try {
            return new ArrayList<>(list);
        } finally {
            list.clear();
        }
    }

    @Override
    public T get() {
        // Reads the first collected item and throws IndexOutOfBoundsException when nothing has
        // been collected.
        return list.get(0);
    }
}
