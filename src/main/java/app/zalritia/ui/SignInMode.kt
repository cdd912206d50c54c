/*
 * Names the two sign-in modes, Password and New, as an enum.
 */
package app.zalritia.ui

internal enum class SignInMode { Password, New }
