/*
 * Caches, for one search session, the user's name, a name-to-ID map of teams, and the teams the
 * user belongs to or can discover. Callers fill it through setTeamsForUser and
 * setDiscoverableTeams, which also feed the ID cache, or through addTeamID directly. The lookup
 * methods then classify or translate team names against whatever has been cached.
 */
package driven.common.es.query.search;

import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of a user's searching session including the mapping
 * from team names to team IDs.
 *
 */
public class SearchSession {
    //this cache does not clean up by itself
    Map<String,String> teamCache = new LinkedHashMap<>();

    String username;

    //cached values
    Map<String, Team> teamsForUser;
    Map<String,Team> discoverableTeams;

    public SearchSession(){
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the names with no cached ID, in input order; a name repeated in the input is
     * repeated in the output.
     */
    public Collection<String> getUnknownTeams(Collection<String> teams) {
        if(teams == null || teams.isEmpty()){
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(teams.size());
        for(String team : teams) {
            String id = teamCache.get(team);
            if(id == null){
                result.add(team);
            }
        }
        return result;
    }

    /**
     * A team counts as not visible when it is neither discoverable nor one of the user's teams.
     * setDiscoverableTeams must have run first, while a missing user team list is treated as
     * empty.
     */
    public Collection<String> getNonVisibleTeams(Collection<String> teams) {
        if(teams == null || teams.isEmpty()){
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(teams.size());
        for(String team : teams) {
            if(!discoverableTeams.containsKey(team) && (teamsForUser == null || !teamsForUser.containsKey(team))){
                result.add(team);
            }
        }
        return result;
    }

    /**
     * Names without a cached ID are skipped, so there can be fewer IDs than names and positions
     * need not line up.
     */
    public Collection<String> getIDsForTeams(Collection<String> teams) {
        if(teams == null || teams.isEmpty()){
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>(teams.size());
        for(String team : teams) {
            String id = teamCache.get(team);
            if(id != null){
                result.add(id);
            }
        }
        return result;
    }

    public String getIDForTeam(String team) {
        return teamCache.get(team);
    }

    /**
     * Keyed by name, so a later call with the same name replaces the earlier ID.
     */
    public void addTeamID(String id, String team) {
        if(DrivenLogger.LOG.isDebugEnabled()){
            DrivenLogger.LOG.debug("caching team: {}, with id: {}", team, id);
        }
        teamCache.put(team, id);
    }

    /**
     * True once setTeamsForUser has run, even if it was given an empty list.
     */
    public boolean hasTeams(){
        return teamsForUser != null;
    }

    public Map<String, Team> getTeamsForUser() {
        return teamsForUser;
    }

    public void setTeamsForUser(List<Team> teams) {
        this.teamsForUser = new HashMap<>();
        for(Team t : teams) {
            this.teamsForUser.put(t.getName(), t);
            addTeamID(t.getId(), t.getName());
        }
    }

    public Map<String, Team> getDiscoverableTeams() {
        return discoverableTeams;
    }

    public void setDiscoverableTeams(List<Team> teams) {
        this.discoverableTeams = new HashMap<>();
        for(Team t : teams) {
            this.discoverableTeams.put(t.getName(), t);
            addTeamID(t.getId(), t.getName());
        }
    }
}
