/*
 * Response wrapper that carries only the success meta.
 */
package com.cyletec.precheckin.model;

public class LocationResponse {
	public ResponseMeta meta;
}
