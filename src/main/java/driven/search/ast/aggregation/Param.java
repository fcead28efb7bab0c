/*
 * Holds one aggregation parameter name as written in a query. It is compared by name, so Params
 * with equal text, or both null, are equal.
 */
package driven.search.ast.aggregation;

import java.util.Objects;

/**
 * The name of an aggregation parameter, as written in the query.
 */
public class Param {
	String name;

	public Param(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		return Objects.equals(name, ((Param) object).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}

	@Override
	public String toString() {
		return "Param{name='" + name + "'}";
	}
}
