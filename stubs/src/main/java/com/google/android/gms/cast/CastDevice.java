// Stand-in for the Google Cast sender framework's CastDevice (not served): the device of a session.
package com.google.android.gms.cast;

public class CastDevice {
}
