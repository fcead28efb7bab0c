/*
 * Holds the per-request inputs for rendering and builds the matching renderer from the render
 * type. The inputs are the render type, the requesting user, the user's teams keyed by id, the
 * visibility settings, the app discoverability and visibility flags, the timezone offset and the
 * week start day. Renderers are handed this context itself, so they read these values back through
 * the getters. A null user, team map, visibility config or debug flags is replaced by an empty or
 * default value, either at construction or on read. The app id and the flow slice exclusion
 * threshold have setters and stay null and zero until set.
 */
package driven.common.datamodel.render;

import driven.common.util.DebugFlags;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.render.VisibilityConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class RenderContext {

	private final RenderType type;
	private final User user;
	private final Map<String, Team> teams;
	private String appId;
	private VisibilityConfig visibilityConfig;
	/**
	 * Stays DEFAULT whenever the constructor receives null debug flags.
	 */
	private DebugFlags debugFlags = DebugFlags.DEFAULT;

    /**
     * Package-private, so classes in this package read it directly; it is copied from the
     * constructor unchanged and may be null.
     */
    Long flowRenderSampleThreshold;

    private final boolean appsDiscoverabilityDefault;
    private final boolean appsDiscoverabilityTeamConfigEnabled;
    private final boolean appsVisibilityDefault;
    private final boolean appsVisibilityTeamConfigEnabled;

    private final Long userTimezoneOffsetMS;
    private final int weekStartsOnDay;
    private int flowSlicesExclusionThreshold;


    public RenderContext(RenderType type, User user, Map<String, Team> teams,
						 VisibilityConfig visibilityConfig, Long flowRenderSampleThreshold,
                         boolean appsDiscoverabilityDefault, boolean appsDiscoverabilityTeamConfigEnabled,
                         boolean appsVisibilityDefault, boolean appsVisibilityTeamConfigEnabled,
                         Long userTimezoneOffsetMS, int weekStartsOnDay) {
		// Delegates with null debug flags, so instances built this way keep DebugFlags.DEFAULT.
		this(type, user, teams, visibilityConfig, flowRenderSampleThreshold, null,
                appsDiscoverabilityDefault, appsDiscoverabilityTeamConfigEnabled,
                appsVisibilityDefault, appsVisibilityTeamConfigEnabled,
                userTimezoneOffsetMS, weekStartsOnDay);
	}

	public RenderContext(RenderType type, User user, Map<String, Team> teams,
                         VisibilityConfig visibilityConfig, Long flowRenderSampleThreshold, DebugFlags debugFlags,
                         boolean appsDiscoverabilityDefault, boolean appsDiscoverabilityTeamConfigEnabled,
                         boolean appsVisibilityDefault, boolean appsVisibilityTeamConfigEnabled,
                         Long userTimezoneOffsetMS, int weekStartsOnDay) {
        this.type = type;
		this.user = user;
		this.teams = teams;
		// A missing config is replaced by a freshly constructed VisibilityConfig, so
		// getVisibilityConfig never returns null and the post-processor can call its getters
		// without checks.
		this.visibilityConfig = (visibilityConfig != null) ? visibilityConfig : new VisibilityConfig();
		this.flowRenderSampleThreshold = flowRenderSampleThreshold;
		if (debugFlags != null) {
			this.debugFlags = debugFlags;
		}

        this.appsDiscoverabilityDefault = appsDiscoverabilityDefault;
        this.appsDiscoverabilityTeamConfigEnabled = appsDiscoverabilityTeamConfigEnabled;
        this.appsVisibilityDefault = appsVisibilityDefault;
        this.appsVisibilityTeamConfigEnabled = appsVisibilityTeamConfigEnabled;

        this.userTimezoneOffsetMS = userTimezoneOffsetMS;
        this.weekStartsOnDay = weekStartsOnDay;
	}

	/**
	 * Each call builds a new renderer bound to this context and the request parameters, and only
	 * the single-app renderer also receives the debug flags. A type without a case yields null, so
	 * callers must handle that result.
	 */
	public Renderer makeRenderer(MultivaluedMap<String, String> params) {

		switch (type) {
		case all_apps:
			return new AllAppsRenderer(this, params);

		case single_app:
			return new SingleAppRenderer(this, params, debugFlags);

		case flow:
			return new FlowRenderer(this, params);

		case metadata:
			return new MetadataRenderer(this, params);

		case runtime_stats:
			return new RuntimeStatsIntervalRenderer(this, params);

		default:
			return null;
		}
	}

    public RenderType getType() {
		return type;
	}

	public User getUser() {
		// Substitutes User.EMPTY for a missing user; the post-processor calls isEmpty on the
		// result to tell anonymous requests from authenticated ones.
		return user != null ? user : User.EMPTY;
	}

	public Collection<Team> getUserTeams() {
		return teams != null ? teams.values() : Collections.emptyList();
	}

	/**
	 * Team ids are the map's keys; with no map this is an empty list, so hasTeam is false for
	 * every key.
	 */
	public Collection<String> getUserTeamIds() {
		return teams != null ? teams.keySet() : Collections.emptyList();
	}

	public Map<String, Team> getUserTeamMap() {
		return teams != null ? teams : Collections.emptyMap();
	}

	public boolean hasTeam(String key) {
		return getUserTeamIds().contains(key);
	}

	public Team getTeam(String key) {
		return getUserTeamMap().get(key);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public VisibilityConfig getVisibilityConfig() {
		return visibilityConfig;
	}

	public boolean isAppsVisibilityTeamConfigEnabled() {
		return appsVisibilityTeamConfigEnabled;
	}

	public boolean getAppsVisibilityDefault() {
		return appsVisibilityDefault;
	}

	public boolean isAppsDiscoverabilityTeamConfigEnabled() {
		return appsDiscoverabilityTeamConfigEnabled;
	}

	public boolean getAppsDiscoverabilityDefault() {
		return appsDiscoverabilityDefault;
	}

	/**
	 * True when apps are discoverable by default or teams may configure discoverability. For
	 * example, default false with team config true still gives true.
	 */
	public boolean isListAllAppsPossible() {
		return appsDiscoverabilityDefault || appsDiscoverabilityTeamConfigEnabled;
	}

	/**
	 * False only when apps are visible by default and teams cannot override that. Any other
	 * combination, such as default false with team config off, counts as team controlled.
	 */
	public boolean isAppAccessTeamControlled() {
		return !appsVisibilityDefault || appsVisibilityTeamConfigEnabled;
	}

    public Long getUserTimezoneOffsetMS() {
        return userTimezoneOffsetMS;
    }

    public int getWeekStartsOnDay() {
        return weekStartsOnDay;
    }

    /**
     * Zero until setFlowSlicesExclusionThreshold is called, since no constructor sets it.
     */
    public int getFlowSlicesExclusionThreshold() {
        return flowSlicesExclusionThreshold;
    }

    public void setFlowSlicesExclusionThreshold(int flowSlicesExclusionThreshold) {
        this.flowSlicesExclusionThreshold = flowSlicesExclusionThreshold;
    }
}
