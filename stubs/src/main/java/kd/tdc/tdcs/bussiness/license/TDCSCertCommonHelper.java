// Stand-in for the host platform's licence server client: it always refuses, and there is nothing to release.
package kd.tdc.tdcs.bussiness.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDCSCertCommonHelper {
    public static Boolean isLicenseExpired() {
        return Boolean.TRUE;
    }

    /** No person holds a licence: every person is listed under NEXISTID. */
    public static Map<String, Object> verifyCertByPersonId(String bizAppId, String entity, List<Long> personIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("NEXISTID", new ArrayList<>(personIds));
        result.put("EXCEPTID", new ArrayList<Long>());
        return result;
    }

    /** No licence is left to occupy. */
    public static int getRemainingCertCount(String bizAppId, String entity) {
        return 0;
    }

    public static Map<String, Object> updateUsedCertCount(String bizAppId, String entity, List<Long> personIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("infoType", "FORBIDDEN");
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FALSE");
        result.put("DATA", data);
        return result;
    }

    public static void releaseCertByPid(String bizAppId, String entity, List<Long> personIds) {
        // no licence was occupied
    }

    public static void releaseCertByPersonId(String bizAppId, String entity, List<Long> personIds) {
        // no licence was occupied
    }
}
