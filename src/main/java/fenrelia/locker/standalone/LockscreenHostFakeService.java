/*
 * The host service with showsNotification returning false, so it never calls startForeground.
 */
package fenrelia.locker.standalone;

/**
 * The standalone lock screen host without the persistent notification.
 */
public class LockscreenHostFakeService extends LockscreenHostService {

    @Override
    protected boolean showsNotification() {
        return false;
    }
}
