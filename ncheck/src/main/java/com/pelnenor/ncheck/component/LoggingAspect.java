/*
 * Times every call to a method carrying LogExecutionTime, warns about calls over ten seconds and
 * keeps running minimum, average and maximum per class and method. methodTimeLogger wraps the call
 * and hands the elapsed seconds to updateStats, which shares one static map across all instances
 * and threads under a lock on that map.
 */
package com.pelnenor.ncheck.component;

import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LoggingAspect {

    private static final Logger LOGGER = LogManager.getLogger(LoggingAspect.class);
    private static final String TAG_FORMAT = "%s->%s";
    private static final Random RANDOM = new Random(System.currentTimeMillis());

    /**
     * Keyed by the "Class->method" tag built from TAG_FORMAT; read and written only while
     * synchronized on the map itself.
     */
    private static final Map<String, DoubleSummaryStatistics> CALL_STATISTICS = new HashMap<>();

    private void updateStats(String tag, float time) {
        synchronized (CALL_STATISTICS) {
        DoubleSummaryStatistics stats = CALL_STATISTICS.get(tag);
        if (stats == null) {
            stats = new DoubleSummaryStatistics();
            CALL_STATISTICS.put(tag, stats);
        }
        stats.accept(time);
        // A summary is logged on every hundredth call per tag, e.g. calls 100, 200 and 300.
        if ((stats.getCount() % 100) == 0) {
            LOGGER.info("{}\t{}\t{}\t{}\t{} sec", tag, stats.getCount(), stats.getMin(), stats.getAverage(), stats.getMax());
        }
        }
    }

    @Around("@annotation(LogExecutionTime)")
    public Object methodTimeLogger(final ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        final MethodSignature methodSignature = (MethodSignature) proceedingJoinPoint.getSignature();
        // Five-digit ID from 10000 to 99998 that links the debug entry to a later slow-call
        // warning.
        final int id = RANDOM.nextInt(89999) + 10000;
        final String className = methodSignature.getDeclaringType().getSimpleName();
        final String methodName = methodSignature.getName();
        LOGGER.debug("{}->{}\t{}", className, methodName, id);
        long time = System.currentTimeMillis();
        // If the method throws, the exception propagates and that call gets neither a warning nor
        // a statistics entry.
        final Object o = proceedingJoinPoint.proceed();
        time = System.currentTimeMillis() - time;
        // Milliseconds to seconds, e.g. 12500 ms gives 12.5, which exceeds 10 and triggers the
        // warning.
        final float sec = time / 1000f;
        if (sec > 10f) {
            LOGGER.warn("Long time to execute {}->{}\t{}\t{}", className, methodName, id, sec);
        }
        updateStats(String.format(TAG_FORMAT, className, methodName), sec);
        return o;
    }
}
