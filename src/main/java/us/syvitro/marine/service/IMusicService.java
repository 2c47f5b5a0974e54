/*
 * Connects clients to MusicService inside the same process. MusicServiceStub holds the service and
 * attaches itself under DESCRIPTOR. asInterface recovers the stub from an IBinder with
 * queryLocalInterface, which finds only interfaces attached in this process. getService then hands
 * out the service object for direct calls.
 */
package us.syvitro.marine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What a client gets from binding to MusicService. Clients live in the same process, so the
 * binder hands over the service itself.
 */
public interface IMusicService extends IInterface {

    MusicService getService();

    class MusicServiceStub extends Binder implements IMusicService {
        private static final String DESCRIPTOR = "us.syvitro.marine.service.MusicService2";

        private final MusicService service;

        public MusicServiceStub(final MusicService service) {
            this.service = service;
            // attachInterface makes queryLocalInterface(DESCRIPTOR) on this binder return this
            // stub.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder or one that is not this service's.
         */
        public static IMusicService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface gives null for a binder from another process or one attached
            // under another descriptor, so asInterface also returns null then.
            return local instanceof IMusicService ? (IMusicService) local : null;
        }

        @Override
        public MusicService getService() {
            return service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
