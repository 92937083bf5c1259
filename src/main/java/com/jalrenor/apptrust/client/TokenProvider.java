package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.model.TokenRequestModel;

/**
 * Issues the access tokens that the client sends as bearer tokens.
 */
public interface TokenProvider {

    TokenInfoModel createToken(TokenRequestModel tokenRequestModel);
}
