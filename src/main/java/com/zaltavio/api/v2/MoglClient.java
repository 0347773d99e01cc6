/*
 * Subclasses supply usersLogin and the retrying executeRequest. Calls built here, such as
 * usersSignup, assemble a Request and hand it to the one-argument executeRequest. The access token
 * lives in one field, which both login and setAccessToken write.
 */
package com.zaltavio.api.v2;

import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.api.v2.util.MethodType;

import java.util.Map;

/**
 * Base of the API client. A subclass sends requests (executeRequest with retries) and logs in;
 * this class holds the access token and builds the calls it offers itself.
 */
public abstract class MoglClient {

    /** The token held in memory; subclasses set it when they log in. */
    protected String accessToken;

    /**
     * Subclasses keep the client id and key themselves; this constructor calls no overridable
     * method.
     */
    public MoglClient(String clientId, String clientKey) {
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The token held in memory, or null when not logged in.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Logs in and returns the access token; a refusal throws LoginException.
     */
    public abstract String usersLogin(String userName, String password);

    protected <T> RestResponse<T> executeRequest(Request<T> request) {
        // Starts the retry count at 0; the subclass decides what the count means and when to stop.
        return executeRequest(request, 0);
    }

    protected abstract <T> RestResponse<T> executeRequest(Request<T> request, int numRetries);

    /**
     * Signs a user up with POST /users: the named fields plus every entry of params.
     */
    public RestResponse<RestUser> usersSignup(String firstName, String lastName, String email, String zip,
            String password, String referralCode, Map<String, Object> params) {
        // params go in first and the named fields after, so a key present in both keeps the named
        // value: params with email "a" and an email argument of "b" sends "b". The zip code goes
        // under the dotted key address.postalCode.
        Request<RestUser> request = Request.createRequest(MethodType.POST, "/users", true)
                .addParams(params)
                .addParams("firstName", firstName, "lastName", lastName, "email", email,
                        "address.postalCode", zip, "password", password, "referralCode", referralCode)
                .expects("user", RestUser.class);
        return executeRequest(request);
    }
}
