/*
 * Models an invitation's lifecycle: create stamps a pending invitation, and accept or decline each
 * build a new instance with the same id instead of changing the old one. check compares the
 * invited user's id with a given user's.
 */
package driven.management.entity;

import java.util.Date;

/**
 * An invitation of a user to a team. accepted stays null until the user accepts (true) or
 * declines (false).
 */
public class Invitation extends Entity {

    public static final Invitation EMPTY = new Invitation();

    private String userId;
    private String creatorId;
    private String teamId;
    private Boolean accepted;
    private Date created;
    private Date modified;

    private Invitation() {
        super(null);
    }

    public Invitation(String id, String userId, String creatorId, String teamId, Boolean accepted, Date created, Date modified) {
        super(id);
        this.userId = userId;
        this.creatorId = creatorId;
        this.teamId = teamId;
        this.accepted = accepted;
        this.created = created;
        this.modified = modified;
    }

    public static Invitation create(User invitee, User creator, Team team) {
        Date now = new Date();
        // created and modified share one timestamp, and accepted is null, which marks the
        // invitation as pending.
        return new Invitation(newId(), invitee.getId(), creator.getId(), team.getId(), null, now, now);
    }

    public static Invitation accept(Invitation invitation) {
        return answer(invitation, true);
    }

    public static Invitation decline(Invitation invitation) {
        return answer(invitation, false);
    }

    /**
     * Copies every field except accepted and modified, so the answered copy keeps the original id,
     * creator, team and creation time. Only modified moves to the time of the answer.
     */
    static Invitation answer(Invitation invitation, boolean accepted) {
        return new Invitation(invitation.getId(), invitation.userId, invitation.creatorId, invitation.teamId, accepted,
            invitation.created, new Date());
    }

    /** True if the user is the one invited. */
    public boolean check(User user) {
        // A null user, or an invitation without a userId such as EMPTY, gives false instead of
        // throwing.
        return user != null && userId != null && userId.equals(user.getId());
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getTeamId() {
        return teamId;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }
}
