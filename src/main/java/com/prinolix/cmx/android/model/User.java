/*
 * Holds a user id, an entity type and a status, which are set once through the nested Builder. Its
 * JsonProperty-marked methods give Jackson setters to fill the builder. The private constructor
 * copies the builder's values over the field defaults. The type is always USER, because the
 * builder's default, type() and the copy constructor all set USER.
 */
package com.prinolix.cmx.android.model;

import org.codehaus.jackson.annotate.JsonProperty;

public final class User {
    private final String userId;
    private EntityType type = EntityType.USER;
    private UserStatus status = UserStatus.ACTIVE;

    private User(Builder builder) {
        userId = builder.mUserId;
        type = builder.mType;
        status = builder.mStatus;
    }

    public String getUserId() {
        return userId;
    }

    public EntityType getType() {
        return type;
    }

    public UserStatus getStatus() {
        return status;
    }

    public static class Builder {

        private String mUserId;

        private EntityType mType = EntityType.USER;

        private UserStatus mStatus = UserStatus.ACTIVE;

        public Builder() {}

        /**
         * Copies the id and status from an existing user so that a builder can produce a changed
         * copy; the type is reset to USER.
         */
        public Builder(User user) {
            mUserId = user.userId;
            mType = EntityType.USER;
            mStatus = user.getStatus();
        }

        @JsonProperty
        public Builder status(final UserStatus status) {
            mStatus = status;
            return this;
        }

        @JsonProperty
        public Builder userId(final String userId) {
            mUserId = userId;
            return this;
        }

        @JsonProperty
        public Builder type() {
            mType = EntityType.USER;
            return this;
        }

        /*
         * Build a user from the values set on this builder.
         */
        public User build() {
            return new User(this);
        }
    }

}
