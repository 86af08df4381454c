package com.ixmevik.httpmanager;

public final class R {
  private R() {}
}
