/*
 * Response success flag; boxed, so null when absent.
 */
package com.cyletec.precheckin.model;

public class ResponseMeta {
    public Boolean success;
}
