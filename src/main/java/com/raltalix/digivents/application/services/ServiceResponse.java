package com.raltalix.digivents.application.services;

/**
 * The web API's answer to a call that returns no record of its own.
 */
public class ServiceResponse<T> {
    /**
     * The field names are the server's JSON keys, so renaming them breaks deserialisation.
     */
    public boolean Success;
    public String Message;
    public T Data;
}
