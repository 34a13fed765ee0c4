/*
 * Forwards lifecycle events to a LifeCycleListener: pause calls moveToBackground, stop calls
 * destroyKey and resume calls lockAfterGetingBackFromAd. Other events do nothing.
 */
package com.caldaza.vault;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class LifeCycleListener_LifecycleAdapter implements GeneratedAdapter {
  final LifeCycleListener mReceiver;

  LifeCycleListener_LifecycleAdapter(LifeCycleListener receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Calls flagged onAny return at once because this receiver handles only specific events.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      // A present logger can refuse a method name it has already approved for this dispatch. This
      // stops the receiver from running twice, and with no logger the call always goes through.
      if (!hasLogger || logger.approveCall("moveToBackground", 1)) {
        mReceiver.moveToBackground();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("destroyKey", 1)) {
        mReceiver.destroyKey();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("lockAfterGetingBackFromAd", 1)) {
        mReceiver.lockAfterGetingBackFromAd();
      }
      return;
    }
  }
}
