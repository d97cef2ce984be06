/*
 * Holds one process-wide set of endpoint, app credentials, access token, platform and version
 * strings, reached through getInstance() and filled in by setters that return the same instance so
 * calls can be chained.
 */
package com.lorreno.opensdk.data;

/**
 * sdk user info
 *
 */
public class SdkInfo {
    private String endpoint;
    private String appId;
    private String appSecret;
    private String accessToken;
    /**
     * Fixed at construction and has no setter, unlike version.
     */
    private String platform = "Android";
    private String version = "3.11.3";

    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private volatile static SdkInfo sInstance;

    private  SdkInfo()
    {

    }
    public static SdkInfo getInstance()
    {
        if (sInstance != null)
        {
            return sInstance;
        }
        else
        {
            // The second null check under the lock keeps two threads that both saw null from
            // creating two instances.
            synchronized (SdkInfo.class)
            {
                if (sInstance == null)
                {
                    sInstance = new SdkInfo();
                }
            }
            return sInstance;
        }

    }

    public String getEndpoint() {
        return endpoint;
    }

    public SdkInfo setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public SdkInfo setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public SdkInfo setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public String getPlatform() {
        return platform;
    }


    public SdkInfo setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getVersion() {
        return version;
    }

    public SdkInfo setVersion(String version) {
        this.version = version;
        return this;
    }
}
