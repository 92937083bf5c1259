/*
 * Implements TokenProvider with the Access client: it copies each field of the request model into
 * a TokenRequest, creates the token, then parses the returned value to read its expiry, and
 * returns both together in a TokenInfoModel.
 */
package com.jalrenor.apptrust.client.token;

import com.jalrenor.apptrust.client.TokenProvider;
import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.model.TokenRequestModel;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.token.TokenRequest;

public class BasicTokenProviderImpl implements TokenProvider {

    private final AccessClient accessClient;

    public BasicTokenProviderImpl(AccessClient accessClient) {
        this.accessClient = accessClient;
    }

    @Override
    public TokenInfoModel createToken(TokenRequestModel tokenRequestModel) {
        TokenRequest tokenRequest = TokenRequest.builder()
                .expiresIn(tokenRequestModel.getExpiresIn())
                .audience(tokenRequestModel.getAudience())
                .issuer(tokenRequestModel.getIssuer())
                .refreshable(tokenRequestModel.isRefreshable())
                .extension(tokenRequestModel.getExtension())
                .subject(tokenRequestModel.getSubject())
                .scopes(tokenRequestModel.getScopes())
                .build();
        // Neither create nor parse is guarded here, so any exception they throw goes straight to
        // the caller.
        String tokenValue = accessClient.token().create(tokenRequest).getTokenValue();
        // The expiry is taken from the issued token itself rather than worked out from expiresIn,
        // so it matches what the server actually granted; it may be null.
        Long expirationTimestampMs = accessClient.token().parse(tokenValue).getExpirationTime();

        return TokenInfoModel
                .builder()
                .tokenValue(tokenValue)
                .expirationTimestampMs(expirationTimestampMs)
                .build();
    }
}
