/*
 * Client side of a binder interface to a speech service. Each method writes the interface token
 * and its arguments into a fresh Parcel and sends it to the remote binder under a fixed code from
 * TtsServiceStub. It then rethrows any exception the service reported and reads back one int, or
 * an optional task for getCurrentTask. The write order in each method must match the reads in
 * TtsServiceStub.onTransact exactly, because parcels carry no field names. Both parcels are taken
 * from the pool for each call and returned in finally, so nothing is shared between calls except
 * the binder.
 */
package com.quararex.tts.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * TtsServiceStub.asInterface builds one of these when the binder's queryLocalInterface yields no
 * ITtsService, so every call here crosses a transaction instead of a direct method call.
 */
final class TtsServiceProxy implements ITtsService {
    /**
     * The binder every method transacts on; asBinder hands this same object back.
     */
    private IBinder remote;

    TtsServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final int activate() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int status;
        try {
            // The token goes first because the stub's enforceInterface checks it against
            // DESCRIPTOR before it reads any argument.
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Flags 0 makes this a blocking two-way call, so the reply is filled in by the time
            // transact returns.
            remote.transact(TtsServiceStub.TRANSACTION_activate, data, reply, 0);
            // Must come before readInt: the stub writes the exception header ahead of the result,
            // and a failure reported by the service is rethrown here instead of being read as a
            // number.
            reply.readException();
            status = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return status;
    }

    @Override
    public final int speak(TtsTask task) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int id;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Writes a presence flag: 1 followed by the task's fields, or 0 alone for null. The
            // stub calls CREATOR only on a nonzero flag, so a null task arrives as null.
            if ((task != null)) {
                data.writeInt(1);
                // Flag 0 here, unlike the stub's 1 when it writes a task into a reply.
                task.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            remote.transact(TtsServiceStub.TRANSACTION_speak, data, reply, 0);
            reply.readException();
            id = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return id;
    }

    @Override
    public final int stop(String caller) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int id;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);

            // Parcel.writeString also accepts null, and the stub's readString hands it back as
            // null.
            data.writeString(caller);

            remote.transact(TtsServiceStub.TRANSACTION_stop, data, reply, 0);
            reply.readException();
            id = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return id;
    }

    @Override
    public final int togglePause(String text, boolean ringChannel) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rt;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // The text is written before the flag; the stub reads them back in the same order as
            // its first and second arguments.
            data.writeString(text);
            // A boolean travels as an int, 1 for true and 0 for false; the stub treats any nonzero
            // value as true.
            data.writeInt(ringChannel ? 1 : 0);

            remote.transact(TtsServiceStub.TRANSACTION_togglePause, data, reply, 0);
            reply.readException();
            rt = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return rt;
    }

    @Override
    public final IBinder asBinder() {
        // Returns the wrapped remote binder rather than this, since the proxy itself is not a
        // Binder.
        return remote;
    }

    @Override
    public final int stopAll() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int count;
        try {
            // Calls without arguments send only the token, so the stub reads nothing after
            // enforceInterface.
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_stopAll, data, reply, 0);
            reply.readException();
            count = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return count;
    }

    @Override
    public final int removeCaller(String caller) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeString(caller);

            remote.transact(TtsServiceStub.TRANSACTION_removeCaller, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public final int pause() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int index;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_pause, data, reply, 0);
            reply.readException();
            index = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return index;
    }

    @Override
    public final int setText(String status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int next;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeString(status);

            remote.transact(TtsServiceStub.TRANSACTION_setText, data, reply, 0);
            reply.readException();
            next = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return next;
    }

    @Override
    public final int resume() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int pos;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_resume, data, reply, 0);
            reply.readException();
            pos = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return pos;
    }

    @Override
    public final TtsTask getCurrentTask() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        TtsTask task;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_getCurrentTask, data, reply, 0);
            reply.readException();
            // Reads the flag the stub wrote: nonzero means a task follows and is rebuilt from the
            // remaining bytes by CREATOR; 0 yields null.
            task = reply.readInt() != 0 ? (TtsTask) TtsTask.CREATOR
                    .createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return task;
    }

    @Override
    public final int setTimbre(int first, int second) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // First goes before second, matching the stub's two readInt calls.
            data.writeInt(first);
            data.writeInt(second);
            remote.transact(TtsServiceStub.TRANSACTION_setTimbre, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public final int setSpeed(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // A float takes four bytes and the stub reads it with readFloat; reading it with a
            // different type would shift or misread every later value.
            data.writeFloat(value);
            remote.transact(TtsServiceStub.TRANSACTION_setSpeed, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public final int setPitch(int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Unlike setTone and setSpeed, pitch is sent as an int, and the stub reads it with
            // readInt.
            data.writeInt(value);
            remote.transact(TtsServiceStub.TRANSACTION_setPitch, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    @Override
    public final int setTone(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            // Tone and the three echo setters share one shape, a single float, so only the
            // transaction code tells them apart; a wrong code would route the value to another
            // setter without any error.
            remote.transact(TtsServiceStub.TRANSACTION_setTone, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    @Override
    public final int setEchoVolume(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            remote.transact(TtsServiceStub.TRANSACTION_setEchoVolume, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    @Override
    public final int setEchoDelay(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            remote.transact(TtsServiceStub.TRANSACTION_setEchoDelay, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public final int setEchoDecay(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            // The reply of every setter is one int, read after the exception check just like the
            // other calls.
            remote.transact(TtsServiceStub.TRANSACTION_setEchoDecay, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
