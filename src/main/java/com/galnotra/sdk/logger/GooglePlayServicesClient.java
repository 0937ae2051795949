/*
 * Reads the Google advertising ID and ad-tracking flag by binding to the Google Play services
 * identifier service and sending raw binder transactions. getGooglePlayServicesInfo checks the
 * thread and the Play Store package, then binds using a GooglePlayServicesConnection and blocks on
 * it until a binder arrives. It wraps that binder in GooglePlayServicesInterface to make two
 * calls, and stores their results in an immutable GooglePlayServicesInfo. The connection object is
 * shared between the waiting caller and the main thread that delivers the service callbacks.
 */
package com.galnotra.sdk.logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;

public class GooglePlayServicesClient {

  /**
   * Throws NameNotFoundException if the Play Store package is missing and IOException if the bind
   * is refused. Returns null if no binder arrives within about three seconds.
   */
  static public GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) throws Exception {
    // Check we are not in the main thread
    if(Looper.myLooper() == Looper.getMainLooper()) {
      // Service connection callbacks are delivered on the main thread, so blocking it here would
      // stop the binder from ever arriving.
      throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
    }

    // Check if the Google Play Store is installed on the device; throws when it is not
    context.getPackageManager().getPackageInfo("com.android.vending", 0);

    // Bind to the service
    GooglePlayServicesConnection conn = new GooglePlayServicesConnection();
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");
    if(!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
      throw new IOException("Google Play connection failed");
    }

    // Once the bind has succeeded, the finally block unbinds on every path, including a null
    // binder or a RemoteException.
    try {
      // Get the advertising interface
      IBinder binder = conn.getBinder();
      if (binder == null) {
        // The service did not connect
        return null;
      }
      GooglePlayServicesInterface gpsInterface = new GooglePlayServicesInterface(binder);

      // Get the advertising id and the Limit Ad tracking field
      return new GooglePlayServicesInfo(gpsInterface.getGpsAdid(), gpsInterface.getTrackingEnabled(true));
    } finally {
      // Unbind from the service
      context.unbindService(conn);
    }
  }

  static public final class GooglePlayServicesInfo {
    private final String gpsAdid;
    private final Boolean trackingEnabled;

    GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
      this.gpsAdid = gpsAdid;
      this.trackingEnabled = trackingEnabled;
    }

    public String getGpsAdid() {
      return gpsAdid;
    }

    public Boolean isTrackingEnabled() {
      return trackingEnabled;
    }
  }

  static private final class GooglePlayServicesInterface implements IInterface {
    private IBinder binder;

    public GooglePlayServicesInterface(IBinder pBinder) {
      binder = pBinder;
    }

    public IBinder asBinder() {
      return binder;
    }

    public String getGpsAdid() throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      String id;
      try {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        binder.transact(1, data, reply, 0);
        // Rethrows any exception that the remote side wrote into the reply before the result is
        // read.
        reply.readException();
        id = reply.readString();
      } finally {
        reply.recycle();
        data.recycle();
      }
      return id;
    }

    public Boolean getTrackingEnabled(boolean paramBoolean) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      boolean limited;
      try {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // The flag is sent as 1 or 0; the caller always passes true.
        data.writeInt(paramBoolean ? 1 : 0);
        binder.transact(2, data, reply, 0);
        reply.readException();
        // The code treats a non-zero reply as limited and returns its negation, so true means
        // tracking is allowed.
        limited = reply.readInt() != 0;
      } finally {
        reply.recycle();
        data.recycle();
      }
      return !limited;
    }
  }

  private final static class GooglePlayServicesConnection implements ServiceConnection {
    private IBinder mService = null;
    /**
     * Set by either callback and checked under the lock. If the callback runs before getBinder,
     * the flag is already true and the wait is skipped, so an early notify is not lost.
     */
    private volatile boolean mConnectFinished = false;

    public IBinder getBinder() throws InterruptedException {
      synchronized(this) {
        if(!mConnectFinished) {
          // Wait max 3 seconds for connection finished
          wait(3000);
        }
      }
      return mService;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
      synchronized(this) {
        mConnectFinished = true;
        mService = service;
        notify();
      }
    }

    /**
     * A disconnection also sets the flag and wakes the waiter, so getBinder returns null instead
     * of waiting out the timeout.
     */
    public void onServiceDisconnected(ComponentName name) {
      synchronized(this) {
        mConnectFinished = true;
        mService = null;
        notify();
      }
    }
  }
}
