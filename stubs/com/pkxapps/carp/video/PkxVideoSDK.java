// Stand-in for the optional PkxVideoSDK module: it keeps the test ids it is given.
package com.pkxapps.carp.video;

public class PkxVideoSDK {
    public static String testDeviceId;
    public static Boolean testUnitId;

    public static void setBoomTestDeviceId(String id) {
        testDeviceId = id;
    }

    public static void setBoomTestUnitId(Boolean value) {
        testUnitId = value;
    }
}
