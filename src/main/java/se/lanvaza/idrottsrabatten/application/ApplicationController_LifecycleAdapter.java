/*
 * Passes lifecycle events from a LifecycleOwner to an ApplicationController. ON_START calls
 * onMoveToForeground and ON_STOP calls onMoveToBackground; any other event does nothing.
 */
package se.lanvaza.idrottsrabatten.application;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ApplicationController_LifecycleAdapter implements GeneratedAdapter {
  final ApplicationController mReceiver;

  ApplicationController_LifecycleAdapter(ApplicationController receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    // With no logger, every matching call runs; with a logger, approveCall decides whether it
    // runs.
    boolean hasLogger = logger != null;
    // The receiver has no ON_ANY handler, so the onAny pass returns at once.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        mReceiver.onMoveToForeground();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
        mReceiver.onMoveToBackground();
      }
    }
  }
}
