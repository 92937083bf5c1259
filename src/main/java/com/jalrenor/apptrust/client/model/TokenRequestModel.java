package com.jalrenor.apptrust.client.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * What a {@link com.jalrenor.apptrust.client.TokenProvider} is asked to issue; expiresIn is in seconds.
 */
@Value
@Builder
public class TokenRequestModel {
    long expiresIn;
    List<String> audience;
    String issuer;
    boolean refreshable;
    String extension;
    String subject;
    List<String> scopes;
}
