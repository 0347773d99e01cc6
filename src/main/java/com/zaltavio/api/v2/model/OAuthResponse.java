/*
 * Snake-case field names mirror the keys of the token body.
 */
package com.zaltavio.api.v2.model;

/**
 * Body of POST /oauth/token (not enveloped): the token, or an error description.
 */
public class OAuthResponse {

    public String access_token;

    public String error_description;
}
