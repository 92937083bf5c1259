/*
 * Stand-in for the access (sign-in) service's client, which cannot be had here. It is not that
 * service: it issues a fresh random token value for each request, remembers when it expires (now plus
 * the requested seconds) and gives that back when the value is parsed. It checks no credentials.
 */
package org.jfrog.access.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Value;

import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.common.ClockUtils;

public class AccessClient {
    private final TokenClient tokenClient = new TokenClient();

    public TokenClient token() {
        return tokenClient;
    }

    public static class TokenClient {
        private final Map<String, Long> expiryByToken = new ConcurrentHashMap<>();

        public Token create(TokenRequest request) {
            String tokenValue = UUID.randomUUID().toString();
            long expirationTime = ClockUtils.epochMillis() + request.getExpiresIn() * 1000L;
            expiryByToken.put(tokenValue, expirationTime);
            return new Token(tokenValue, expirationTime);
        }

        /**
         * @throws IllegalArgumentException when the value was not issued here
         */
        public Token parse(String tokenValue) {
            Long expirationTime = expiryByToken.get(tokenValue);
            if (expirationTime == null) {
                throw new IllegalArgumentException("Unknown token");
            }
            return new Token(tokenValue, expirationTime);
        }
    }

    @Value
    public static class Token {
        String tokenValue;
        Long expirationTime;
    }
}
