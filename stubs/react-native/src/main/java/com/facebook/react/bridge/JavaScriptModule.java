// Stands for React Native's com.facebook.react.bridge.JavaScriptModule: marker of interfaces implemented in JavaScript.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
