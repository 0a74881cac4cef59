/*
 * Binder that carries the SyncServiceInterface given at construction, so a bound client can fetch
 * it through getSyncServiceInt.
 */
package cyledex.net.synctuneswirelessnew.service.BinderInterface;

import android.os.Binder;

public class SyncServiceBinder extends Binder {
    private SyncServiceInterface serviceInterface = null;

    public SyncServiceBinder(SyncServiceInterface s){
        super();

        this.serviceInterface = s;
    }

    public SyncServiceInterface getSyncServiceInt(){
        return this.serviceInterface;
    }
}
