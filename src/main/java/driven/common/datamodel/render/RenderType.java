package driven.common.datamodel.render;

/**
 * Describes type of rendering that can be executed in {@link RenderContext}.
 */
public enum RenderType {
    /**
     * Each constant maps to one renderer in RenderContext.makeRenderer.
     */
    all_apps,
    single_app,
    flow,
    metadata,
    runtime_stats
}
