// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.device.api.clientidentity;

/**
 * The identity of this device towards the cloud.
 */
public interface IClientIdentity {

    boolean isEnrolled();

    String getDeviceUUID();
}
