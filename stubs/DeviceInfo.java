/**
 * STAND-IN for the outside promotion portal's device check: whether the portal runs on this phone.
 * Here it does, as the stand-in portal runs anywhere.
 */
final class DeviceInfo {
    private DeviceInfo() {
    }

    static boolean isAvailable() {
        return true;
    }
}
