// Stands for React Native's com.facebook.react.uimanager.LayoutShadowNode: the shadow node of simple views.
package com.facebook.react.uimanager;

public class LayoutShadowNode implements ReactShadowNode<LayoutShadowNode> {}
