package driven.search.ast;

/**
 * marker interface for date/time ranges
 */
public interface DateTimeRange {}
