// Stand-in for the host platform's remote service calls: each called (app, service, method) is answered by RemoteServices.
package kd.hr.hbp.business.servicehelper;

public class HRMServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return RemoteServices.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return RemoteServices.invoke(appId, serviceName, methodName, args);
    }
}
