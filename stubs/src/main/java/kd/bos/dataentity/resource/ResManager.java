// Stand-in for the host platform's resource texts: the given text itself (there are no resource bundles).
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
