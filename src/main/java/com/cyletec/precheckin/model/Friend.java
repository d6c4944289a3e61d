/*
 * Mutable holder of one contact's id, name, screen name, profile image URL and social type, filled
 * field by field through setters.
 */
package com.cyletec.precheckin.model;

/**
 * A social-network contact who can be invited to the app.
 */
public class Friend {
    /**
     * All fields start null and stay null until their setter runs; no constructor or check fills
     * them.
     */
    private String id;

    private String name;

    private String screen_name;

    private String profile_image_url;

    private String socialType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }
}
