// Stands for React Native's com.facebook.react.common.annotations.FrameworkAPI: opt-in marker of APIs meant for frameworks.
package com.facebook.react.common.annotations

@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "This API is meant for frameworks built on React Native.")
@Retention(AnnotationRetention.BINARY)
annotation class FrameworkAPI
