/*
 * Filters a rendered result tree so that each property exposes only the stored value for the
 * requesting user's visibility level. The process method first resolves that level. It does this
 * from the context's app id, the teams of the app's entities looked up through an EntityManager,
 * and the user's team membership. It then walks the nested lists and maps in place. Properties
 * with no value for that level are removed from their list, so the caller's tree is mutated and
 * must be modifiable.
 */
package driven.common.datamodel.render;

import com.google.common.collect.Sets;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Team;
import driven.management.render.Visibility;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RendererPostProcessor {

	private final RenderContext context;
	private final ESClientProvider esClientProvider;


	public RendererPostProcessor(ESClientProvider esClientProvider, RenderContext context) {
		this.esClientProvider = esClientProvider;
		this.context = context;
	}

	public void process(Map<String, Object> result) {
		// Resolved once per call and applied to the whole tree.
		Visibility visibility = resolveVisibility();
		recursivelyProcessResult(result, visibility);
	}

	/**
	 * Without an app id the result is anonymous. A user sharing any team with the app's entities
	 * gets leader visibility if they lead the team of any of those entities, and member visibility
	 * otherwise. A non-empty user outside those teams gets authenticated visibility. An empty
	 * user, or an IOException during lookup, falls back to anonymous.
	 */
	private Visibility resolveVisibility() {
		if (context.getAppId() != null) {
			EntityManager entityManager = new EntityManager(esClientProvider);

			try {
				Set<String> entityIds = entityManager.getEntityIds(context.getAppId());

				// A size above zero means at least one of the app's entity ids is also a key in
				// the user's team map.
				if (Sets.intersection(entityIds, context.getUserTeamMap().keySet()).size() > 0) {
					// current user is a member of entity's team, determine membership level
					for (String entityId : entityIds) {
						Team team = entityManager.getTeam(entityId);

						if (team.isLeader(context.getUser())) {
							return context.getVisibilityConfig().getLeaderVisibility();
						}
					}
					// not a leader in any of the teams, so just a normal member
					return context.getVisibilityConfig().getMemberVisibility();
				}
				else {
					if (!context.getUser().isEmpty()) {
						return context.getVisibilityConfig().getAuthenticatedVisibility();
					}
				}
			}
			catch (IOException e) {
				DrivenLogger.LOG.warn("error resolving app team binding, default to anonymous", e);
			}
		}

		return context.getVisibilityConfig().getAnonymousVisibility();
	}

	private static String PROPERTIES_KEY = "properties";
	private static String VISIBILITY_KEY = "visibility";
	private static String STORED_VALUES_KEY = "values";
	private static String TRANSMITTED_VALUE_KEY = "value";

	@SuppressWarnings("unchecked")
	static void recursivelyProcessResult(Object object, Visibility visibility) {
		// if this is a list then process each of its elements
		if (object instanceof List) {
			List<Object> list = (List<Object>) object;

			for (Object obj : list) {
				recursivelyProcessResult(obj, visibility);
			}
		}
		else if (object instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) object;

			for (Object key : map.keySet()) {
				if (PROPERTIES_KEY.equals(key)) {
					Object items = map.get(PROPERTIES_KEY);

					if (items instanceof List) {
						List<Object> list = (List<Object>) items;
						Iterator<Object> itr = list.iterator();

						while (itr.hasNext()) {
							Object item = itr.next();

							if (item instanceof Map) {
								Map<String, Object> property = (Map<String, Object>) item;

								// keep only the stored value matching the visibility, drop the property otherwise
								if (property.containsKey(VISIBILITY_KEY) && property.containsKey(STORED_VALUES_KEY)) {
									// Removing the stored values keeps the per-level map out of
									// the output whether or not the property survives. For
									// example, a values map holding 5 under the resolved
									// visibility's name becomes value 5, with visibility set to
									// that name.
									Map<String, Object> values = (Map<String, Object>) property.remove(STORED_VALUES_KEY);

									if (visibility != null && values.containsKey(visibility.name())) {
										property.put(TRANSMITTED_VALUE_KEY, values.get(visibility.name()));
										property.put(VISIBILITY_KEY, visibility.name());
									}
									else {
										// Removing through the iterator avoids a
										// ConcurrentModificationException while dropping the
										// property. A null visibility drops every property that
										// has both keys.
										itr.remove();
									}
								}
							}
							else {
								// A non-map entry hands the whole properties list to the generic
								// walk, which recurses into each element.
								recursivelyProcessResult(items, visibility);
							}
						}
					}
				}
				else {
					// Keys other than properties are recursed into, so properties lists at any
					// depth are filtered.
					recursivelyProcessResult(map.get(key), visibility);
				}
			}
		}
	}
}
