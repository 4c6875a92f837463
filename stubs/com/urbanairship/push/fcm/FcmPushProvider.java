/*
 * Stand-in for Urban Airship's FCM push provider (the Airship SDK is not served here): names the
 * provider a push or token came from.
 */
package com.urbanairship.push.fcm;

public class FcmPushProvider {
}
