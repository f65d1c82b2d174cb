package com.solnodor;

/**
 * Base URL of the backend server.
 */
public class Preferences {
    /**
     * Not final, so this can be reassigned while the app runs.
     */
    public static String API_ENDPOINT= "https://mam.backend.example";
}
