/*
 * Holds the activation server base URL, also used as the delivery origin.
 */
package com.elteren.shjhl.collectorlauncher;

final class EndpointConfig {
    static final String ACTIVATION_BASE_URL = "https://activation.example";
    static final String DELIVERY_ORIGIN = ACTIVATION_BASE_URL;

    private EndpointConfig() { }
}
