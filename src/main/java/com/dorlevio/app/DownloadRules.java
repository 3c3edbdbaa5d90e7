/*
 * Status checks for download items: autoResume accepts only NETWORK, while recoverAfterRestart
 * accepts RUNNING, QUEUED or NETWORK; exceeds is a plain numeric comparison.
 */
package com.dorlevio.app;

final class DownloadRules {
    static boolean autoResume(String status) {
        return DownloadStore.NETWORK.equals(status);
    }

    static boolean recoverAfterRestart(String status) {
        return DownloadStore.RUNNING.equals(status)
                || DownloadStore.QUEUED.equals(status)
                || DownloadStore.NETWORK.equals(status);
    }

    /** True when the first value is strictly greater than the second. */
    static boolean exceeds(long value, long limit) {
        return value > limit;
    }
}
