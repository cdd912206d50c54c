/*
 * Names the two sign-in modes, Password and New, as an enum.
 */
package app.zalritia.ui

private enum class SignInMode { Password, New }
