/*
 * Enumerates the kinds of parameter value: plain string, single number, or list of numbers.
 */
package driven.search;

public enum ParamType {
    String,
    Numeric,
    NumericList
}
