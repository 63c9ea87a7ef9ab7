// Stand-in for the host platform: one process-wide request context with a demo tenant and user.
package kd.bos.context;

import java.util.UUID;

import kd.bos.tenant.TenantInfo;

/**
 * The current request's context. There is one current context per process (not per thread), so
 * pool threads see the one the caller set.
 */
public class RequestContext {
    private static volatile RequestContext current;

    private final String traceId = UUID.randomUUID().toString();
    private final String requestId = UUID.randomUUID().toString();
    private final TenantInfo tenantInfo = new TenantInfo("演示租户");

    /** The current context, or null when none was set. */
    public static RequestContext get() {
        return current;
    }

    /** The current context, or a new one that becomes current. */
    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public static void set(RequestContext rc) {
        current = rc;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserName() {
        return "demo";
    }

    public String getTenantCode() {
        return "demo";
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }
}
