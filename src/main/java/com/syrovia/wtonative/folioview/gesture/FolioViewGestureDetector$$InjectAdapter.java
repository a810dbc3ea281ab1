/*
 * Supplies FolioViewGestureDetector instances to a Dagger object graph. attach asks the linker for
 * the Context and FolioViewGestureListener bindings, getDependencies reports both to the graph,
 * and get builds a detector from their values. attach must run before get, because the two binding
 * fields stay null until then.
 */
package com.syrovia.wtonative.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger binding that provides {@link FolioViewGestureDetector} instances.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The true flag registers this binding as a singleton, matching the detector's @Singleton
    // annotation.
    super("com.syrovia.wtonative.folioview.gesture.FolioViewGestureDetector", "members/com.syrovia.wtonative.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.syrovia.wtonative.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectedBindings) {
    bindings.add(context);
    bindings.add(listener);
  }

  @Override public FolioViewGestureDetector get() {
    // Each call constructs a new detector.
    return new FolioViewGestureDetector(context.get(), listener.get());
  }
}
