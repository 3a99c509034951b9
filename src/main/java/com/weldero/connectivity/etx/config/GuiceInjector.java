package com.weldero.connectivity.etx.config;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.Arrays;

/**
 * Holds the application injector. It is published by static injection while the injector is still
 * being built, so eager singletons (EtxCore) already reach it from their constructors.
 */
public class GuiceInjector {

  private static final GuiceInjector instance = new GuiceInjector();

  @Inject
  private static volatile Injector injector;

  public static void init(Module... modules) {
    Module[] all = Arrays.copyOf(modules, modules.length + 1);
    all[modules.length] = binder -> binder.requestStaticInjection(GuiceInjector.class);
    injector = Guice.createInjector(all);
  }

  public static Injector get() {
    return injector;
  }

  public static GuiceInjector getInstance() {
    return instance;
  }

  /**
   * Drops the injector, so the singletons it holds can be collected.
   */
  public void release() {
    injector = null;
  }
}
