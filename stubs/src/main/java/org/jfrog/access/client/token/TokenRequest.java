/*
 * Stand-in for the outside org.jfrog.access client library (not available here): what a token is
 * asked for; expiresIn is in seconds.
 */
package org.jfrog.access.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenRequest {
    long expiresIn;
    List<String> audience;
    String issuer;
    boolean refreshable;
    String extension;
    String subject;
    List<String> scopes;
}
