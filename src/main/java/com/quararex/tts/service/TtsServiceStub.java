package com.quararex.tts.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of the ITtsService binder interface; subclasses implement the methods and this class
 * decodes incoming transactions and writes replies.
 */
public abstract class TtsServiceStub extends Binder implements ITtsService {

    static final String DESCRIPTOR = "com.quararex.tts.service.ITtsService";

    /**
     * Transaction codes are the wire contract with TtsServiceProxy: renumbering or reordering them
     * makes an older client call the wrong method.
     */
    static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_addTask = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_enqueue = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_remove = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_contains = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_putParam = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getIndex = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_getPosition = (IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getCurrentTask = (IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_setRange = (IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_setSpeed = (IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_setMode = (IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_setPitch = (IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_setVolume = (IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_setDelay = (IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_setGain = (IBinder.FIRST_CALL_TRANSACTION + 16);

    public TtsServiceStub() {
        // Registering the descriptor lets queryLocalInterface return this object for in-process
        // callers, so they skip parceling.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the object itself when it lives in this process, and
     * otherwise a proxy that marshals every call.
     */
    public static ITtsService asInterface(android.os.IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if ((iin != null) && (iin instanceof ITtsService)) {
            return ((ITtsService) iin);
        }
        return new TtsServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
        // Answers the framework's descriptor query so the binder can report which interface it
        // implements.
        case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        case TRANSACTION_getStatus: {
            // Every case checks the interface token first; a parcel written for a different
            // descriptor makes enforceInterface throw before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            int status = this.getStatus();
            reply.writeNoException();
            reply.writeInt(status);
            return true;
        }
        case TRANSACTION_addTask: {
            data.enforceInterface(DESCRIPTOR);
            // A leading int flags presence: 0 means the client passed null, anything else means a
            // parceled TtsTask follows.
            TtsTask arg0 = data.readInt() != 0 ? (TtsTask) TtsTask.CREATOR
                    .createFromParcel(data) : null;
            int id = this.addTask(arg0);
            reply.writeNoException();
            reply.writeInt(id);
            return true;
        }

        case TRANSACTION_enqueue: {
            data.enforceInterface(DESCRIPTOR);
            String arg0 = data.readString();
            int result = this.enqueue(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_remove: {
            data.enforceInterface(DESCRIPTOR);
            String arg0 = data.readString();
            int result = this.remove(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_contains: {
            data.enforceInterface(DESCRIPTOR);
            String arg0 = data.readString();
            int result = this.contains(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_putParam: {
            data.enforceInterface(DESCRIPTOR);
            String arg0 = data.readString();
            String arg1 = data.readString();
            int result = this.putParam(arg0, arg1);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_getCount: {
            data.enforceInterface(DESCRIPTOR);
            int count = this.getCount();
            reply.writeNoException();
            reply.writeInt(count);
            return true;
        }
        case TRANSACTION_getIndex: {
            data.enforceInterface(DESCRIPTOR);
            int index = this.getIndex();
            reply.writeNoException();
            reply.writeInt(index);
            return true;
        }

        case TRANSACTION_getPosition: {
            data.enforceInterface(DESCRIPTOR);
            int pos = this.getPosition();
            reply.writeNoException();
            reply.writeInt(pos);
            return true;
        }

        case TRANSACTION_getCurrentTask: {
            data.enforceInterface(DESCRIPTOR);
            TtsTask task = this.getCurrentTask();
            reply.writeNoException();
            // Mirrors the null flag of addTask: 1 then the task, or 0 alone, which the proxy reads
            // back as null.
            if ((task != null)) {
                reply.writeInt(1);
                // Flag 1 marks the task as a return value for writeToParcel.
                task.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }

            return true;
        }

        case TRANSACTION_setRange: {
            data.enforceInterface(DESCRIPTOR);
            int arg0 = data.readInt();
            int arg1 = data.readInt();
            int result = this.setRange(arg0, arg1);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setSpeed: {
            data.enforceInterface(DESCRIPTOR);
            // Float arguments must be read with readFloat to match the proxy's writeFloat; reading
            // an int here would misread the four bytes.
            float arg0 = data.readFloat();
            int result = this.setSpeed(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setMode: {
            data.enforceInterface(DESCRIPTOR);
            int arg0 = data.readInt();
            int result = this.setMode(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setPitch: {
            data.enforceInterface(DESCRIPTOR);
            float arg0 = data.readFloat();
            int result = this.setPitch(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setVolume: {
            data.enforceInterface(DESCRIPTOR);
            float arg0 = data.readFloat();
            int result = this.setVolume(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setDelay: {
            data.enforceInterface(DESCRIPTOR);
            float arg0 = data.readFloat();
            int result = this.setDelay(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_setGain: {
            data.enforceInterface(DESCRIPTOR);
            float arg0 = data.readFloat();
            int result = this.setGain(arg0);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        }
        // Unknown codes fall through to Binder's default handling rather than being treated as an
        // error here.
        return super.onTransact(code, data, reply, flags);
    }

}
