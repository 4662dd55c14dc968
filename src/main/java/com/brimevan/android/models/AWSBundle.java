/*
 * Carries the region, keys, upload id, bucket, session token and expiry of one upload as one
 * Serializable object, so it can be put into an Intent or Bundle; only the upload id is read
 * through a getter here.
 */
package com.brimevan.android.models;

import java.io.Serializable;

/**
 * The upload credentials that the upload-token endpoint hands out.
 */
public class AWSBundle implements Serializable {

    private String region;
    private String accessKey;
    private String secretKey;
    private String uploadId;
    private String bucket;
    private String sessionToken;
    private long expiration;

    public AWSBundle(String region, String accessKey, String secretKey, String uploadId, String bucket,
                     String sessionToken, long expiration) {
        this.region = region;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.uploadId = uploadId;
        this.bucket = bucket;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
    }

    public String getUploadId() {
        return uploadId;
    }
}
