// Stand-in for React Native's bridge: a JavaScript callback, called once with its arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
