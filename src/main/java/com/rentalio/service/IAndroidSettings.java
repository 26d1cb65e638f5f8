/*
 * Binder contract for the settings service: shell commands, global boolean settings, a system
 * string setting and the Ethernet configuration. Stub is the service side: onTransact reads each
 * call's arguments from the Parcel in the order its Proxy writes them, runs the method and writes
 * back the results. asInterface gives a caller either the local object, when it is in the same
 * process, or a Proxy that sends each call through transact. Both sides must agree on the
 * transaction codes and the argument order, and an EthernetConfig travels as a 0/1 presence int
 * followed by its parcel form.
 */
package com.rentalio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the panel's settings service ("com.rentalio.service.SystemService").
 */
public interface IAndroidSettings extends IInterface {
    String su(String command) throws RemoteException;
    String sh(String command) throws RemoteException;
    void writeGlobalBoolean(String name, boolean value) throws RemoteException;
    boolean readGlobalBoolean(String name) throws RemoteException;
    void writeSystemString(String name, String value) throws RemoteException;
    EthernetConfig getConfig() throws RemoteException;
    boolean setConfig(EthernetConfig config) throws RemoteException;

    abstract class Stub extends Binder implements IAndroidSettings {
        static final String DESCRIPTOR = "com.rentalio.service.IAndroidSettings";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; onTransact treats the
         * range su to setConfig as its own, so a new method needs a code after setConfig, a wider
         * range check and its own case, or it falls into the default setConfig branch.
         */
        static final int TRANSACTION_su = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sh = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_writeGlobalBoolean = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_readGlobalBoolean = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_writeSystemString = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAndroidSettings asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAndroidSettings)
                return (IAndroidSettings) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the range, such as the system's own transactions, go to Binder's
            // handling.
            if (code < TRANSACTION_su || code > TRANSACTION_setConfig)
                return super.onTransact(code, data, reply, flags);
            // Checks that the caller wrote this interface token, which request() writes first, and
            // throws SecurityException on a mismatch.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_su:
                case TRANSACTION_sh:
                    String command = data.readString();
                    String result = code == TRANSACTION_su ? su(command) : sh(command);
                    // The exception header goes before the result because the Proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                case TRANSACTION_writeGlobalBoolean:
                    // Booleans travel as ints, 1 for true; any non-zero value reads as true.
                    writeGlobalBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_readGlobalBoolean:
                    boolean value = readGlobalBoolean(data.readString());
                    reply.writeNoException();
                    reply.writeInt(value ? 1 : 0);
                    break;
                case TRANSACTION_writeSystemString:
                    writeSystemString(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getConfig:
                    EthernetConfig config = getConfig();
                    reply.writeNoException();
                    writeConfig(reply, config);
                    break;
                // Reached only for TRANSACTION_setConfig, because of the range check above.
                default:
                    boolean done = setConfig(data.readInt() != 0 ? EthernetConfig.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(done ? 1 : 0);
            }
            return true;
        }

        /**
         * Writes 1 and then the config, or just 0 for null; readers check this int before
         * createFromParcel.
         */
        static void writeConfig(Parcel parcel, EthernetConfig config) {
            parcel.writeInt(config != null ? 1 : 0);
            if (config != null)
                config.writeToParcel(parcel, 0);
        }

        private static class Proxy implements IAndroidSettings {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String su(String command) throws RemoteException {
                return shell(TRANSACTION_su, command);
            }

            @Override
            public String sh(String command) throws RemoteException {
                return shell(TRANSACTION_sh, command);
            }

            /**
             * su and sh share one path that differs only in the transaction code.
             */
            private String shell(int code, String command) throws RemoteException {
                Parcel data = request();
                data.writeString(command);
                Parcel reply = transact(code, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void writeGlobalBoolean(String name, boolean value) throws RemoteException {
                Parcel data = request();
                data.writeString(name);
                data.writeInt(value ? 1 : 0);
                // Calls with no result still transact, so readException raises a failure the
                // service reported, and then the reply is recycled.
                transact(TRANSACTION_writeGlobalBoolean, data).recycle();
            }

            @Override
            public boolean readGlobalBoolean(String name) throws RemoteException {
                Parcel data = request();
                data.writeString(name);
                Parcel reply = transact(TRANSACTION_readGlobalBoolean, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void writeSystemString(String name, String value) throws RemoteException {
                Parcel data = request();
                data.writeString(name);
                data.writeString(value);
                transact(TRANSACTION_writeSystemString, data).recycle();
            }

            @Override
            public EthernetConfig getConfig() throws RemoteException {
                // request() is passed straight in because getConfig sends nothing beyond the
                // interface token.
                Parcel reply = transact(TRANSACTION_getConfig, request());
                try {
                    return reply.readInt() != 0 ? EthernetConfig.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean setConfig(EthernetConfig config) throws RemoteException {
                Parcel data = request();
                writeConfig(data, config);
                Parcel reply = transact(TRANSACTION_setConfig, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Recycles the request and returns the reply past its exception header.
             */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes a synchronous call that waits for the reply; readException then
                    // rethrows any exception the service wrote in the header.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, so callers only ever recycle a reply
                    // that was returned to them.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is recycled in every case, so callers must not use data after
                    // this call.
                    data.recycle();
                }
            }
        }
    }
}
