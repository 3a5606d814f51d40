/*
 * Stand-in for io.github.lizhangqu.coreprogress's ProgressUIListener (no registry here serves it):
 * the progress of a transfer, called on the main thread.
 */
package io.github.lizhangqu.coreprogress;

public interface ProgressUIListener {
    void onUIProgressStart(long totalBytes);

    void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    void onUIProgressFinish();
}
