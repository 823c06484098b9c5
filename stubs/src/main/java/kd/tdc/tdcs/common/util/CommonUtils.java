// Stand-in for the host platform's talent-development result helpers.
package kd.tdc.tdcs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.api.ApiResult;

public class CommonUtils {
    /** A result with the flag, and the text both as message and as data. */
    public static ApiResult buildApiResult(boolean success, LocaleString text) {
        ApiResult result = new ApiResult();
        result.setSuccess(success);
        result.setMessage(String.valueOf(text));
        result.setData(text);
        return result;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project, Object... arguments) {
        return new LocaleString(String.format(text, arguments));
    }
}
