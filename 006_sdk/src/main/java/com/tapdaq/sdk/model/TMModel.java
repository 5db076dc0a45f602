package com.tapdaq.sdk.model;

/**
 * Base of the server's JSON models, which Gson reads and writes by their snake_case fields.
 */
public class TMModel {
}
