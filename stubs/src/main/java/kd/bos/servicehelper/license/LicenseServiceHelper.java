// Stand-in for the host's licence service: refuses every request.
package kd.bos.servicehelper.license;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** No tenant holds a licence here and no flow can be reserved. Nothing changes that. */
public final class LicenseServiceHelper {
    private static final Log log = LogFactory.getLog(LicenseServiceHelper.class);

    private LicenseServiceHelper() {
    }

    /** Always false. */
    public static boolean checkTenantLicense() {
        return false;
    }

    /** Always false: no flow is reserved. */
    public static boolean reserveFlow(String key, String serviceName, int count) {
        return false;
    }

    /** Does nothing (there is never a reservation to settle). */
    public static void settleFlow(String key, boolean confirm) {
        log.info("许可结算(替身, 不做任何事): key={}, confirm={}", key, confirm);
    }
}
