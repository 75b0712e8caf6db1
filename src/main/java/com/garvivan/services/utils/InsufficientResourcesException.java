package com.garvivan.services.utils;

/**
 * Thrown by OffHostService.commit when the routing table has no room for the service's AIDs.
 */
public class InsufficientResourcesException extends Exception {
    public InsufficientResourcesException(String message) {
        super(message);
    }
}
