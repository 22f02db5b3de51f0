// Stand-in for the StartApp ad SDK's splash settings: the setters the app chains, keeping nothing.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { SKY }

    enum class Orientation { PORTRAIT }

    fun setTheme(theme: Theme): SplashConfig = this

    fun setOrientation(orientation: Orientation): SplashConfig = this
}
