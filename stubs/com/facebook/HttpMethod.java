/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): the method of a Graph request.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
