// Stand-in for the host platform's HR task executor: runs the task on a pool thread under the caller's request context.
package kd.bos.ext.hr.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;

public class HRThreadExecutorService {
    private static final ExecutorService EXECUTOR = ThreadPools.newCachedExecutorService("HRThreadExecutorService", 4, 4);

    public static <T> Future<T> submit(Callable<T> task, Object taskType, RequestContext requestContext,
                                       OperationContext operationContext) {
        return EXECUTOR.submit(() -> {
            RequestContext.copyAndSet(requestContext);
            return task.call();
        });
    }
}
