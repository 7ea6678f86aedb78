package com.quararex.tts.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ITtsService for a binder in another process; each method writes the interface
 * token and arguments, blocks on transact, then reads the reply.
 */
final class TtsServiceProxy implements ITtsService {
    private IBinder remote;

    TtsServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final int getStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int status;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Flags 0 make the call synchronous, so the reply is filled in before transact
            // returns.
            remote.transact(TtsServiceStub.TRANSACTION_getStatus, data, reply, 0);
            // Rethrows an exception the service reported through writeNoException's slot; it must
            // come before reading the result because the stub writes that status first.
            reply.readException();
            status = reply.readInt();
        } finally {
            // Both parcels come from a shared pool and go back in finally so a RemoteException
            // does not leak them; neither may be used after recycle.
            reply.recycle();
            data.recycle();
        }
        return status;
    }

    @Override
    public final int addTask(TtsTask task) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int id;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Writes the 0/1 presence flag the stub expects before a TtsTask, so null can be sent;
            // the stub reads the same flag first.
            if ((task != null)) {
                data.writeInt(1);
                // Flag 0 marks the task as an argument rather than a return value.
                task.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            remote.transact(TtsServiceStub.TRANSACTION_addTask, data, reply, 0);
            reply.readException();
            id = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return id;
    }

    @Override
    public final int enqueue(String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int id;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);

            // Argument writes must match the stub's reads in number, type and order, since the
            // parcel carries no field names.
            data.writeString(text);

            remote.transact(TtsServiceStub.TRANSACTION_enqueue, data, reply, 0);
            reply.readException();
            id = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return id;
    }

    @Override
    public final int putParam(String key, String value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rt;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Key is written before value; the stub reads them back in the same order as its first
            // and second arguments.
            data.writeString(key);
            data.writeString(value);

            remote.transact(TtsServiceStub.TRANSACTION_putParam, data, reply, 0);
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
        // Returns the remote binder, not this proxy, so callers can link to its death or pass it
        // on.
        return remote;
    }

    @Override
    public final int getCount() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int count;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_getCount, data, reply, 0);
            reply.readException();
            count = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return count;
    }

    @Override
    public final int remove(String caller) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // A null string is carried by writeString and read back as null by the stub.
            data.writeString(caller);

            remote.transact(TtsServiceStub.TRANSACTION_remove, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public final int getIndex() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int index;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_getIndex, data, reply, 0);
            reply.readException();
            index = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return index;
    }

    @Override
    public final int contains(String caller) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int next;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeString(caller);

            remote.transact(TtsServiceStub.TRANSACTION_contains, data, reply, 0);
            reply.readException();
            next = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return next;
    }

    @Override
    public final int getPosition() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int pos;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_getPosition, data, reply, 0);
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
        TtsTask _result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            remote.transact(TtsServiceStub.TRANSACTION_getCurrentTask, data, reply, 0);
            reply.readException();
            // A 0 flag means the service had no current task and the method returns null;
            // otherwise the task is rebuilt from the reply parcel.
            _result = reply.readInt() != 0 ? (TtsTask) TtsTask.CREATOR
                    .createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return _result;
    }

    @Override
    public final int setRange(int start, int end) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            // Start goes before end, matching the stub's two readInt calls.
            data.writeInt(start);
            data.writeInt(end);
            remote.transact(TtsServiceStub.TRANSACTION_setRange, data, reply, 0);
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
    public final int setMode(int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeInt(value);
            remote.transact(TtsServiceStub.TRANSACTION_setMode, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    @Override
    public final int setPitch(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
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
    public final int setVolume(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            remote.transact(TtsServiceStub.TRANSACTION_setVolume, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    @Override
    public final int setDelay(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            remote.transact(TtsServiceStub.TRANSACTION_setDelay, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public final int setGain(float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
            data.writeInterfaceToken(TtsServiceStub.DESCRIPTOR);
            data.writeFloat(value);
            remote.transact(TtsServiceStub.TRANSACTION_setGain, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
