/*
 * Stand-in for Urban Airship's AirshipConfigOptions (the Airship SDK is not served here). Only the
 * type is referenced (app/airship/ConfigBundle holds one); no member of it is called.
 */
package com.urbanairship;

public class AirshipConfigOptions {
}
