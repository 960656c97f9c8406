package com.lanteren.backend.models;

import java.util.Map;

/**
 * Abstract class for the requests to the backend scripts
 */
public abstract class ARequest {

    /**
     * Returns backend script name
     */
    public abstract String getName();

    /**
     * Returns backend script request data
     */
    public abstract Map<String, Object> getData();

    /**
     * The response handler
     */
    public abstract void handler(Map<String, Object> data);
}
