/*
 * Immutable ad-load settings made through Builder: set the timeout, then build; a timeout never
 * set stays zero.
 */
package com.lordavia.core.service.model;

public class AdLoadConfig {
    private final long timeout;

    private AdLoadConfig(long timeout) {
        this.timeout = timeout;
    }

    public static class Builder {
        private long timeout;

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public AdLoadConfig build() {
            return new AdLoadConfig(timeout);
        }
    }
}
