/*
 * Lists the two HTTP methods, GET and POST, as enum constants.
 */
package com.eltenix.core.net;

public enum HttpMethod {
	GET, POST
}
