/*
 * Server side of the same binder interface. A concrete subclass supplies the ITtsService methods,
 * and onTransact decodes each incoming call: it picks the case by transaction code, checks the
 * interface token, reads the arguments in the order TtsServiceProxy wrote them, and calls the
 * matching method on this. It then writes writeNoException followed by the result. asInterface
 * turns an IBinder into an ITtsService, returning the local object when the binder lives in this
 * process and a TtsServiceProxy otherwise. The DESCRIPTOR and transaction numbers are shared with
 * the proxy, so both ends must agree on them.
 */
package com.quararex.tts.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TtsServiceStub extends Binder implements ITtsService {

    /**
     * Serves three roles: the token the proxy writes and enforceInterface checks, the key
     * registered in the constructor for queryLocalInterface, and the answer to
     * INTERFACE_TRANSACTION.
     */
    static final String DESCRIPTOR = "com.quararex.tts.service.ITtsService";

    /**
     * Codes count up from FIRST_CALL_TRANSACTION, for example speak is FIRST_CALL_TRANSACTION + 1.
     * The proxy sends these same constants, so inserting one in the middle would shift every later
     * code on both ends.
     */
    static final int TRANSACTION_activate = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_speak = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_removeCaller = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setText = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_togglePause = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_stopAll = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getCurrentTask = (IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_setTimbre = (IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_setSpeed = (IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_setPitch = (IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_setTone = (IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_setEchoVolume = (IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_setEchoDelay = (IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_setEchoDecay = (IBinder.FIRST_CALL_TRANSACTION + 16);

    public TtsServiceStub() {
        // Registering this under DESCRIPTOR makes queryLocalInterface on this binder return the
        // stub itself, which lets asInterface skip the proxy within one process.
        this.attachInterface(this, DESCRIPTOR);
    }

    public static ITtsService asInterface(android.os.IBinder binder) {
        // A null binder maps to a null interface, not to a proxy.
        if ((binder == null)) {
            return null;
        }
        IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
        // The instanceof check rejects a local object registered under the same descriptor that
        // does not implement ITtsService.
        if ((iin != null) && (iin instanceof ITtsService)) {
            return ((ITtsService) iin);
        }
        // Otherwise the binder belongs to another process or object, and calls go through
        // transact.
        return new TtsServiceProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        // The stub is itself the Binder, so it returns this.
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
        // Descriptor queries are answered without enforceInterface, because the caller sends no
        // token for them.
        case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        case TRANSACTION_activate: {
            // enforceInterface throws SecurityException when the token differs from DESCRIPTOR, so
            // the method is never called with data meant for another interface.
            data.enforceInterface(DESCRIPTOR);
            int status = this.activate();
            // The header goes before the result so the proxy's readException finds it first; if
            // the method throws, neither write happens.
            reply.writeNoException();
            reply.writeInt(status);
            return true;
        }
        case TRANSACTION_speak: {
            data.enforceInterface(DESCRIPTOR);
            // Reverses the proxy's presence flag: 0 gives a null task, and anything else rebuilds
            // one via CREATOR.
            TtsTask task = data.readInt() != 0 ? (TtsTask) TtsTask.CREATOR
                    .createFromParcel(data) : null;
            int result = this.speak(task);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_stop: {
            data.enforceInterface(DESCRIPTOR);
            String caller = data.readString();
            int result = this.stop(caller);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_removeCaller: {
            data.enforceInterface(DESCRIPTOR);
            String caller = data.readString();
            int result = this.removeCaller(caller);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_setText: {
            data.enforceInterface(DESCRIPTOR);
            String status = data.readString();
            int result = this.setText(status);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_togglePause: {
            data.enforceInterface(DESCRIPTOR);
            String text = data.readString();
            // Decodes the boolean the proxy wrote as 1 or 0; any nonzero value counts as true.
            boolean ringChannel = data.readInt() != 0;
            int result = this.togglePause(text, ringChannel);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_stopAll: {
            data.enforceInterface(DESCRIPTOR);
            int result = this.stopAll();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_pause: {
            data.enforceInterface(DESCRIPTOR);
            int result = this.pause();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_resume: {
            data.enforceInterface(DESCRIPTOR);
            int result = this.resume();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_getCurrentTask: {
            data.enforceInterface(DESCRIPTOR);
            TtsTask task = this.getCurrentTask();
            reply.writeNoException();
            // Mirrors the null flag of speak: 1 then the task, or 0 alone, which the proxy reads
            // back as null.
            if ((task != null)) {
                reply.writeInt(1);
                // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a
                // return value.
                task.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }

            return true;
        }

        case TRANSACTION_setTimbre: {
            data.enforceInterface(DESCRIPTOR);
            int first = data.readInt();
            int second = data.readInt();
            int result = this.setTimbre(first, second);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setSpeed: {
            data.enforceInterface(DESCRIPTOR);
            float speed = data.readFloat();
            int result = this.setSpeed(speed);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setPitch: {
            data.enforceInterface(DESCRIPTOR);
            // Read as an int to match the proxy's writeInt for setPitch, while the neighbouring
            // setters read floats.
            int mode = data.readInt();
            int result = this.setPitch(mode);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setTone: {
            data.enforceInterface(DESCRIPTOR);
            float tone = data.readFloat();
            int result = this.setTone(tone);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setEchoVolume: {
            data.enforceInterface(DESCRIPTOR);
            float volume = data.readFloat();
            int result = this.setEchoVolume(volume);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        case TRANSACTION_setEchoDelay: {
            data.enforceInterface(DESCRIPTOR);
            float delay = data.readFloat();
            int result = this.setEchoDelay(delay);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_setEchoDecay: {
            data.enforceInterface(DESCRIPTOR);
            float decay = data.readFloat();
            int result = this.setEchoDecay(decay);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        }
        // Codes not matched above go to Binder.onTransact, which handles the system codes and
        // returns false for codes it does not know.
        return super.onTransact(code, data, reply, flags);
    }

}
