/*
 * Carries only a message, which callers can show when a login is refused.
 */
package com.zaltavio.api.v2.exceptions;

/**
 * A refused login; unchecked, as usersLogin declares no exceptions.
 */
public class LoginException extends RuntimeException {

    public LoginException(String message) {
        super(message);
    }
}
