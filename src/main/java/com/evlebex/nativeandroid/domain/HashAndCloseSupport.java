/*
 * Static helpers that combine values into an int hash and that release a resource according to its
 * type. Each hash helper starts from its first argument's hash, then for each further argument in
 * order multiplies by 31 and adds that argument's hash; null counts as 0 and int overflow wraps.
 * The resource helper acts on the first kind that matches and hands executors to a shutdown
 * routine that waits for termination.
 */
package com.evlebex.nativeandroid.domain;

import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class HashAndCloseSupport {
    /**
     * Example: hash(1, 2, null) is (1 × 31 + 2) × 31 + 0 = 1023.
     */
    public static int hash(int first, int second, Object third) {
        return (first * 31 + second) * 31 + Objects.hashCode(third);
    }

    public static int hash(int first, int second, Object third, Object fourth, Object fifth,
            Object sixth, Object seventh, Object eighth, Object ninth, Object tenth) {
        return ((((((((first * 31 + second) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth)) * 31
                + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth)) * 31 + Objects.hashCode(seventh)) * 31
                + Objects.hashCode(eighth)) * 31 + Objects.hashCode(ninth)) * 31 + Objects.hashCode(tenth);
    }

    /**
     * Long.hashCode folds the high 32 bits into the low ones, so hash(0, 5L) is 5.
     */
    public static int hash(int first, long second) {
        return first * 31 + Long.hashCode(second);
    }

    public static int hash(int first, Object second, Object third) {
        return (first * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hash(long first, long second, long third) {
        return (Long.hashCode(first) * 31 + Long.hashCode(second)) * 31 + Long.hashCode(third);
    }

    public static int hash(long first, Object second, Object third, Object fourth, Object fifth,
            Object sixth, Object seventh) {
        return (((((Long.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth)) * 31
                + Objects.hashCode(seventh);
    }

    public static int hash(Object first, Object second, Object third, Object fourth) {
        return ((Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth);
    }

    /**
     * The boolean contributes 1231 for true and 1237 for false, as Boolean.hashCode defines.
     */
    public static int hash(boolean first, long second, long third, Object fourth, Object fifth,
            Object sixth, Object seventh, Object eighth, Object ninth, Object tenth, Object eleventh,
            Object twelfth, Object thirteenth, Object fourteenth, Object fifteenth, Object sixteenth) {
        return ((((((((((((((Boolean.hashCode(first) * 31 + Long.hashCode(second)) * 31 + Long.hashCode(third)) * 31
                + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth)) * 31
                + Objects.hashCode(seventh)) * 31 + Objects.hashCode(eighth)) * 31 + Objects.hashCode(ninth)) * 31
                + Objects.hashCode(tenth)) * 31 + Objects.hashCode(eleventh)) * 31 + Objects.hashCode(twelfth)) * 31
                + Objects.hashCode(thirteenth)) * 31 + Objects.hashCode(fourteenth)) * 31
                + Objects.hashCode(fifteenth)) * 31 + Objects.hashCode(sixteenth);
    }

    public static int hash(boolean first, Object second, Object third) {
        return (Boolean.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    /**
     * Order matters: an object that is both AutoCloseable and one of the later kinds is always
     * closed through close(). Any other type reaches unsupported() and gets IllegalArgumentException.
     */
    public static void close(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
            return;
        }
        if (resource instanceof ExecutorService) {
            shutdownAndAwait((ExecutorService) resource);
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
            return;
        }
        unsupported(resource);
    }

    public static void shutdownAndAwait(ExecutorService executorService) {
        // The common pool is left untouched, and an executor that has already terminated needs no
        // further work.
        if (executorService == ForkJoinPool.commonPool()) {
            return;
        }
        boolean isTerminated = executorService.isTerminated();
        if (isTerminated) {
            return;
        }
        // Stops new tasks, then waits in one-day slices until queued tasks have finished.
        executorService.shutdown();
        boolean interrupted = false;
        while (!isTerminated) {
            try {
                isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException unused) {
                // The first interrupt escalates to shutdownNow; waiting continues regardless, and
                // the interrupt flag is set again once termination is reached so callers still see
                // it.
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static void unsupported(Object resource) {
        throw new IllegalArgumentException();
    }
}
