// Stand-in for the host platform's filter operator names.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String greater_than_or_equals = ">=";
    public static final String less_than_or_equals = "<=";
}
