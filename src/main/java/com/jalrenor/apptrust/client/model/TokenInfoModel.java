package com.jalrenor.apptrust.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * An issued token and its expiry in epoch milliseconds (null when unknown).
 */
@Value
@Builder
public class TokenInfoModel {
    String tokenValue;
    Long expirationTimestampMs;
}
