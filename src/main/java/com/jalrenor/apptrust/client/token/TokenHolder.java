/*
 * Caches one service token and renews it lazily. getAuthToken renews when the token is missing,
 * has no expiry, or is within 30 seconds of expiring; recreateToken renews when the caller's token
 * is still the cached one, for example after it was rejected. Both use double-checked locking on
 * this instance with a volatile field, so concurrent callers trigger one renewal, not many. Each
 * token carries a fixed audience and admin scope, is not refreshable, and names serviceId as
 * subject.
 */
package com.jalrenor.apptrust.client.token;

import com.jalrenor.apptrust.client.ApptrustClientBuilder;
import com.jalrenor.apptrust.client.TokenProvider;
import com.jalrenor.apptrust.client.exception.ApptrustClientException;
import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.model.TokenRequestModel;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jfrog.common.ClockUtils;

public class TokenHolder {
    private final List<String> applicationServiceAudience = List.of("jfapp@*");
    private final List<String> applicationServiceScope = List.of("applied-permissions/admin");

    private final String serviceId;
    private final TokenProvider tokenProvider;
    private final long tokenExpiryInSec;
    /**
     * Renewing this early keeps a token from expiring while a request that carries it is still in
     * flight.
     */
    private final long expirationBufferInMillis = TimeUnit.SECONDS.toMillis(30);
    /**
     * Volatile so that the unlocked checks in both getters see a token published by another
     * thread.
     */
    private volatile TokenInfoModel authToken;

    public TokenHolder(ApptrustClientBuilder builder) {
        this(builder, builder.getServiceId());
    }

    public TokenHolder(ApptrustClientBuilder builder, String serviceIdOverride) {
        this.tokenProvider = builder.getTokenProvider();
        this.serviceId = serviceIdOverride;
        this.tokenExpiryInSec = builder.getAuthTokenExpirySecs();
        this.authToken = null;
    }

    public String getAuthToken() {
        // Example: a token expiring at 100000 ms is renewed on the first call at or after 70000
        // ms, since 100000 - 30000 <= now.
        if (isTokenInvalid()) {
            synchronized (this) {
                // Checked again inside the lock so that threads which waited behind the renewing
                // thread use its token instead of creating another.
                if (isTokenInvalid()) {
                    createNewAuthToken();
                }
            }
        }
        return authToken.getTokenValue();
    }

    public String recreateToken(String oldToken) {
        // Comparing with the rejected token means only the first caller reporting it renews; later
        // callers holding the same old value get the new token.
        if (authToken == null || authToken.getTokenValue().equals(oldToken)) {
            synchronized (this) {
                if (authToken == null || authToken.getTokenValue().equals(oldToken)) {
                    createNewAuthToken();
                }
            }
        }
        return authToken.getTokenValue();
    }

    private boolean isTokenInvalid() {
        return authToken == null
                || authToken.getExpirationTimestampMs() == null
                || authToken.getExpirationTimestampMs() - expirationBufferInMillis <= ClockUtils.epochMillis();
    }

    private void createNewAuthToken() {
        TokenRequestModel tokenRequest = TokenRequestModel.builder()
                .expiresIn(tokenExpiryInSec)
                .audience(applicationServiceAudience)
                .subject(serviceId)
                .refreshable(false)
                .scopes(applicationServiceScope)
                .build();

        try {
            // If creation throws, authToken keeps its previous value and the wrapped exception
            // reaches the caller of either getter.
            this.authToken = tokenProvider.createToken(tokenRequest);
        } catch (IllegalArgumentException ex) {
            throw new ApptrustClientException("could parse Apptrust admin token", ex);
        } catch (Exception ex) {
            throw new ApptrustClientException("could not create Apptrust admin token", ex);
        }
    }
}
