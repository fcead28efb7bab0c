/*
 * Maps each audience level (anonymous, authenticated, member, leader) to a Visibility that can be
 * read back through one getter per level.
 */
package driven.management.render;

import driven.common.util.DefaultMap;

import java.util.Map;

public class VisibilityConfig {
	public enum Level {
		anonymous,
		authenticated,
		member,
		leader,;
	}

	final Map<Level, Visibility> settings;

	public VisibilityConfig() {
		// By default the map is a DefaultMap seeded with Visibility.PUBLIC.
		this(new DefaultMap<VisibilityConfig.Level, Visibility>(Visibility.PUBLIC));
	}

	public VisibilityConfig(final Map<Level, Visibility> settings) {
		// The given map is stored as is, not copied, so later changes to it show through the
		// getters.
		this.settings = settings;
	}

	public Visibility getAnonymousVisibility() {
		return settings.get(Level.anonymous);
	}

	public Visibility getAuthenticatedVisibility() {
		return settings.get(Level.authenticated);
	}

	public Visibility getMemberVisibility() {
		return settings.get(Level.member);
	}

	public Visibility getLeaderVisibility() {
		return settings.get(Level.leader);
	}
}
