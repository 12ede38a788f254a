package com.aliyun.sls.android.sdk.core.auth;

/**
 * Stand-in for the Aliyun Log Service client SDK: temporary (STS) credentials.
 */
public class StsTokenCredentialProvider {
    final String accessKeyId;
    final String accessKeySecret;
    final String securityToken;

    public StsTokenCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    /**
     * @return whether all three parts are there
     */
    public boolean isComplete() {
        return accessKeyId != null && !accessKeyId.isEmpty() && accessKeySecret != null
                && !accessKeySecret.isEmpty() && securityToken != null && !securityToken.isEmpty();
    }
}
