/*
 * Stand-in for the support library's android.support.customtabs.CustomTabsSession, which no
 * registry serves: the session a Custom Tab is opened in. It carries nothing this app uses.
 */
package android.support.customtabs;

/**
 * Has no members, unlike the library class, which has mayLaunchUrl.
 */
public final class CustomTabsSession {
}
