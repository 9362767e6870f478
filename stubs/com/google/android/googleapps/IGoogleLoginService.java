// Stand-in for the login service's binder interface (com.google.android.googleapps), which is not
// available here; only the members the setup wizard calls.
package com.google.android.googleapps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGoogleLoginService extends IInterface {
    void tryNewAccount(LoginData data) throws RemoteException;
    void saveNewAccount(LoginData data) throws RemoteException;
    void deleteOneAccount(String username) throws RemoteException;
    void deleteAllAccounts() throws RemoteException;
    int waitForAndroidId() throws RemoteException;

    /** A local binder: the service object runs in the caller's process. */
    abstract class Stub extends Binder implements IGoogleLoginService {
        private static final String DESCRIPTOR = "com.google.android.googleapps.IGoogleLoginService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGoogleLoginService asInterface(IBinder binder) {
            // A binder from another process gives null here, unlike an AIDL-generated Stub, which
            // wraps it in a Proxy.
            return binder == null ? null : (IGoogleLoginService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
