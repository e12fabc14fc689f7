// Stands for React Native's com.facebook.react.uimanager.ReactShadowNode: the layout node of a React view.
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {}
