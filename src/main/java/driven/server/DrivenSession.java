/*
 * Wraps the servlet HttpSession for one request. It keeps the user under the User class name, a
 * map of teams keyed by team id under the Team class name, and the time zone offset under
 * "timezoneOffset". The constructor seeds an empty user and an empty team map, so later reads see
 * defaults instead of null. Debug flags fall back to a default when none are stored.
 */
package driven.server;

import driven.common.util.DebugFlags;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Context;

public class DrivenSession {

	final HttpSession session;
	public DrivenSession(@Context HttpServletRequest request) {
		// getSession() with no argument creates a session when the request has none, so every
		// request that builds this wrapper ends up with a session.
		this.session = request.getSession();

		//  ensure we always have something defined not undefined for all calls.
		if (session.getAttribute(User.class.getName()) == null) {
			session.setAttribute(User.class.getName(), User.EMPTY);
		}
		if (session.getAttribute(Team.class.getName()) == null) {
			session.setAttribute(Team.class.getName(), new HashMap<String, Team>());
		}

	}

	
	/**
	 * 
	 * @param user - stored as given.
	 */
	public void setUser(User user) {
		session.setAttribute(User.class.getName(), user);
	}

	/**
	 * 
	 * @return the current user or maybe an empty user object.
	 */
	public User getUser() {
		
		User user = (User)session.getAttribute(User.class.getName());
		if (user == null) {
			return User.EMPTY;
		}
		return user;
	}
	
	/**
	 * null ok - will set to empty session.
	 * @param list
	 */
	public void setTeams(List<Team> list) {
		// A fresh map replaces the old one, so teams from earlier calls are dropped. A null list
		// leaves the session with an empty map.
		Map<String, Team> map = new HashMap<String,Team>();
		if (list != null) {
			for (Team team : list) {
				map.put(team.getId(), team);
			}
		}
		session.setAttribute(Team.class.getName(), map);
	}
	
	public Map<String, Team> getTeams() {
		return (Map<String, Team>)session.getAttribute(Team.class.getName());
	}

	
	public void addTeam(Team team) {
		if (team == null || team.isEmpty()) {
			return;
		}
		// Adds or replaces the entry under the team's id. Null and empty teams are ignored.
		getTeams().put(team.getId(), team);
	}


	public void addTeams(List<Team> teams) {
		
		if (teams != null) {
			Map<String, Team> map = getTeams();
			for (Team t : teams) {
				// Empty teams are skipped here too, as in addTeam.
				if ( ! t.isEmpty()) {
					map.put(t.getId(), t);
				}
			}
		}
	}

	
	public void setUserTimeZoneOffsetMillis(Long offset) {
		session.setAttribute("timezoneOffset", offset);
	}

	public Long getUserTimeZoneOffsetMillis() {
		// Returns null until an offset has been set for this session.
		return (Long)session.getAttribute("timezoneOffset");
	}
	
	
	
	public void removeTeam(Team team) {
		getTeams().remove(team.getId());
	}
	
	public boolean hasTeam(Team team) {
		return hasTeam(team.getId());
	}
	
	public boolean hasTeam(String teamId) {
		// A null id is reported as not held and never reaches the map lookup.
		return teamId != null && getTeams().containsKey(teamId);
	}

	/**
	 * After this, attribute calls on the same underlying session throw IllegalStateException under
	 * the servlet spec, so this wrapper should not be used again.
	 */
	public void invalidate() {
		session.invalidate();
	}
	
	public String getId() {
		return session.getId();
	}


	/**
	 * The value is in seconds. Zero or a negative value means the session never times out.
	 */
	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}


	/**
	 * 
	 * @return never null.
	 */
	public DebugFlags getDebugFlags() {
		if (session != null && session.getAttribute(DebugFlags.HTTP_ATTRIBUTE_NAME) != null) {
			return (DebugFlags)session.getAttribute(DebugFlags.HTTP_ATTRIBUTE_NAME);
		}
		else {
			return DebugFlags.DEFAULT;
		}		
	}
}
