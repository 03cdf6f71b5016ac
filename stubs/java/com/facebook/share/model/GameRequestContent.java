/*
 * Stand-in for the Facebook SDK's GameRequestContent (AAR-only): the request's message and filter.
 */
package com.facebook.share.model;

/**
 * Keeps only message and filters, unlike Facebook's class, which also carries recipients and more.
 */
public final class GameRequestContent {
    public enum Filters {
        APP_NON_USERS
    }

    private final String message;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.filters = builder.filters;
    }

    @Override
    public String toString() {
        return "'" + message + "' to " + filters;
    }

    public static class Builder {
        private String message;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
