package com.android.setupwizard;

import android.os.Message;

/**
 * A thread that can be made to send a {@link android.os.Message} regardless of
 * {@link android.app.Activity} lifetime.
 */
class CancelableCallbackThread extends Thread {
  final static String TAG = "SetupWizard";

  private boolean mIsCanceled;
  private Runnable mActualRunnable;
  private Message mCallbackMessage;

  /**
   * Instances come only from startThread, which sets every field before start().
   */
  private CancelableCallbackThread() {
  }

  public void run() {
    mActualRunnable.run();

    // Read under the lock cancel() takes, so a cancel that returns before this block always stops
    // the send; the unsent message is recycled instead.
    synchronized (this) {
      if (!mIsCanceled) {
        mCallbackMessage.sendToTarget();
      } else {
        mCallbackMessage.recycle();
      }
    }
  }

  /* WARNING: This cannot guarantee that the callback won't be delivered*/
  public synchronized void cancel() {
    mIsCanceled = true;
  }

  /**
   * Starts a thread that will execute actualRunnable and send dataMessage after the thread finishes.
   */
  public static CancelableCallbackThread startThread(Runnable actualRunnable, Message dataMessage) {
    CancelableCallbackThread thread = new CancelableCallbackThread();
    thread.mIsCanceled = false;
    thread.mActualRunnable = actualRunnable;
    thread.mCallbackMessage = dataMessage;

    thread.start();

    return thread;
  }
}
