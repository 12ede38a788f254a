package com.aliyun.sls.android.sdk;

import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Aliyun Log Service client SDK. The service cannot be reached from here: this
 * one accepts each post that carries complete credentials, keeps it in {@link #POSTED} in the
 * order posted, and calls back on its own thread; a post without credentials is refused.
 */
public class LOGClient {

    /**
     * Every accepted post of this process, oldest first.
     */
    public static final List<PostLogRequest> POSTED = new ArrayList<>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String endpoint;
    private final StsTokenCredentialProvider credentialProvider;

    /**
     * conf is ignored in this stub, whereas the SDK's client takes its timeouts, request limit and
     * retry count from it.
     */
    public LOGClient(String endpoint, StsTokenCredentialProvider credentialProvider, ClientConfiguration conf) {
        this.endpoint = endpoint;
        this.credentialProvider = credentialProvider;
    }

    public void asyncPostLog(final PostLogRequest request,
                             final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        if (request.project == null || request.logStoreName == null) {
            throw new LogException("project and log store are required");
        }
        EXECUTOR.execute(() -> {
            if (!credentialProvider.isComplete()) {
                callback.onFailure(request, new LogException("Unauthorized: " + endpoint));
                return;
            }
            synchronized (POSTED) {
                POSTED.add(request);
            }
            if (SLSLog.enabled) {
                android.util.Log.i("LOGClient", request.project + "/" + request.logStoreName + ": " + request.logGroup);
            }
            callback.onSuccess(request, new PostLogResult());
        });
    }
}
