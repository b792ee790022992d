package com.flurry.android;

/** Stand-in for the analytics SDK's session listener under its shortened name: a() is called when a session starts. */
public interface b {
    void a();
}
