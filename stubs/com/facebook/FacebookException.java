// Stand-in for the Facebook Android SDK's FacebookException: only what this app uses (the type).
package com.facebook;

/**
 * This has only the no-argument constructor; the SDK's class also takes a message.
 */
public class FacebookException extends RuntimeException {
}
