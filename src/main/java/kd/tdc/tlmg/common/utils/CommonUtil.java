package kd.tdc.tlmg.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description: 人才管理通用工具
 **/
public class CommonUtil {

    /**
     * The elements of source that are not in excluded, in source order, as a new mutable list;
     * neither argument is changed.
     */
    public static List<Long> difference(List<Long> source, List<Long> excluded) {
        return source.stream().filter(id -> !excluded.contains(id)).collect(Collectors.toList());
    }

    /**
     * Parses text with the pattern, e.g. ("2199-12-31", "yyyy-MM-dd"); text that does not parse
     * throws IllegalArgumentException.
     */
    public static Date getDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
