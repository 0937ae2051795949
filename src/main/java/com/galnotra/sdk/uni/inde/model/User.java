/*
 * Holds the signed-in user's id, token, name and avatar URL. getInstance lazily creates one shared
 * instance, while copy and Builder each produce separate User objects that are not the shared one.
 * toJSONObject exports the set fields with snake_case keys.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private static User user;

    /**
     * Creates the shared instance on first call; its fields stay null until setters fill them, and
     * the token has no instance setter.
     */
    public static User getInstance() {
        if (user == null) {
            user = new User();
        }

        return user;
    }

    private String avatarUrl;
    private String id;
    private String token;
    private String userName;


    private User() {
    }

    /**
     * Returns a detached User holding the same four values, so later setter calls on either object
     * do not affect the other.
     */
    public User copy() {
        User u = new User();
        u.id = this.id;
        u.token = this.token;
        u.userName = this.userName;
        u.avatarUrl = this.avatarUrl;

        return u;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setUserId(String userId) {
        this.id = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Null fields are omitted, so a fresh instance serializes to an empty object.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            if (id != null) {
                json.put("id", id);
            }

            if (token != null) {
                json.put("token", token);
            }

            if (userName != null) {
                json.put("user_name", userName);
            }

            if (avatarUrl != null) {
                json.put("avatar_url", avatarUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Each Builder wraps a new User, and build returns that same object, so setters called after
     * build change it too.
     */
    public static final class Builder {
        private User user = null;

        public Builder() {
            user = new User();
        }

        public User build() {
            return user;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            user.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setId(String id) {
            user.id = id;
            return this;
        }

        public Builder setToken(String token) {
            user.token = token;
            return this;
        }

        public Builder setUserName(String userName) {
            user.userName = userName;
            return this;
        }
    }
}
