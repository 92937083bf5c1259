/*
 * Checks TokenHolder's caching using tokens issued through builder()'s provider. A token is reused
 * until it is rejected or close to expiry. recreateToken replaces a given rejected token only
 * once. Exceptions from the provider come out as ApptrustClientException.
 */
package com.jalrenor.apptrust.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.apptrust.client.exception.ApptrustClientException;
import com.jalrenor.apptrust.client.token.TokenHolder;

import org.junit.jupiter.api.Test;

class TokenHolderTest extends ServerTestBase {

    @Test
    void tokenIsReusedWhileValidAndRecreatedOnceWhenRejected() {
        TokenHolder holder = new TokenHolder(builder().authTokenExpirySecs(3600));
        String first = holder.getAuthToken();
        assertEquals(first, holder.getAuthToken());

        // recreateToken takes the rejected token and returns a replacement.
        String second = holder.recreateToken(first);
        assertNotEquals(first, second);
        // A caller that still holds the rejected token gets the newer one without another request.
        assertEquals(second, holder.recreateToken(first));
        assertEquals(second, holder.getAuthToken());
    }

    @Test
    void tokenWithin30SecondsOfExpiryIsReplaced() {
        // A 20-second token is already within 30 seconds of expiry, so each read creates a new
        // token and the two reads differ.
        TokenHolder holder = new TokenHolder(builder().authTokenExpirySecs(20));
        assertNotEquals(holder.getAuthToken(), holder.getAuthToken());
    }

    @Test
    void providerFailureIsWrapped() {
        // The provider throws on every request, so no token can ever be made.
        TokenHolder holder = new TokenHolder(builder().tokenProvider(request -> {
            throw new IllegalStateException("access is down");
        }));
        assertThrows(ApptrustClientException.class, holder::getAuthToken);
    }
}
