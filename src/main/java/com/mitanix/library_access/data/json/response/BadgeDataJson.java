/*
 * Only JSON parsing fills these fields, as there are no setters; the state values map by name onto
 * BadgeState's lowercase constants.
 */
package com.mitanix.library_access.data.json.response;

import model.BadgeState;

/** A badge of the portal's card API. */
public class BadgeDataJson {
    private String id;
    private BadgeState state;
    private String invitationCode;

    public String getId() {
        return id;
    }

    public BadgeState getState() {
        return state;
    }

    public String getInvitationCode() {
        return invitationCode;
    }
}
