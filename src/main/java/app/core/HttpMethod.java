/*
 * Names the four request verbs as plain constants with no data.
 */
package app.core;

/**
 * Request methods that ApiRequestTask sends.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
