/*
 * Holds two constant service base addresses; the class cannot be instantiated.
 */
package com.elteren.shjhl.installer;

final class EndpointConfig {

    static final String DELIVERY_ORIGIN = "https://service.example";

    static final String ACTIVATION_BASE_URL = "https://service.example";

    private EndpointConfig() {}
}
