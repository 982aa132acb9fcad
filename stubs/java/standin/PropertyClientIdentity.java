// Stand-in for the device's identity: the device UUID is the system property device.uuid, and
// the device counts as enrolled when it is set.
package standin;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

final class PropertyClientIdentity implements IClientIdentity {

    @Override
    public boolean isEnrolled() {
        String uuid = getDeviceUUID();
        return (uuid != null) && !uuid.isEmpty();
    }

    @Override
    public String getDeviceUUID() {
        return System.getProperty("device.uuid");
    }
}
