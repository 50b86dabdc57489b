package com.wellebex.sqlciphergmu;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * This class is an implementation of {@link SupportSQLiteOpenHelper} which wraps
 * a {@link net.sqlcipher.database.SQLiteOpenHelper} which deals with SQLCipher.
 * In order to enable SQLCipher we need to provide a password at {@link #getWritableDatabase()}
 * invocation, which is added in this class as an additional parameter {@link #passphrase}
 * which obviously can't be provided as in the original {@link SQLiteOpenHelper}.
 */
class Helper implements SupportSQLiteOpenHelper {

    private final OpenHelper delegate;
    private final char[] passphrase;
    private final char[] callerPassphrase;
    private final String name;

    /**
     * A copy of the passphrase array is kept for reopening; getWritableDatabase later zeroes the
     * caller's array.
     */
    Helper(Context context, String name, int version, Callback callback,
                                          char[] passphrase) {
        // Needed to enable SQLCipher.
        SQLiteDatabase.loadLibs(context);

        // Create the delegate that will do the magic.
        this.delegate = createDelegate(context, name, version, callback);
        this.passphrase = passphrase.clone();
        this.callerPassphrase = passphrase;
        this.name = name;
    }


    /**
     * Forwards the SQLCipher lifecycle callbacks to the Room-style Callback, always passing the
     * same wrapper for this helper.
     */
    private OpenHelper createDelegate(Context context, String name, int version, final Callback callback) {
        return new OpenHelper(context, name, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(getWrappedDb(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(getWrappedDb(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(getWrappedDb(db));
            }
        };
    }


    @Override
    public String getDatabaseName() {
        return this.name;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        delegate.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
        // The array is zeroed right after this call, so the caller's char[] holds only zeros
        // afterwards.
        final SupportSQLiteDatabase db = delegate.getWritableSupportDatabase(passphrase);
        // Clear the caller's copy of the passphrase.
        for (int i = 0; i < callerPassphrase.length; i++) {
            callerPassphrase[i] = 0;
        }
        return db;
    }

    @Override
    public SupportSQLiteDatabase getReadableDatabase() {
        // Both accessors return the same writable database and both zero the passphrase.
        return getWritableDatabase();
    }

    @Override
    public void close() {
        delegate.close();
    }

    static abstract class OpenHelper extends net.sqlcipher.database.SQLiteOpenHelper {
        /**
         * Volatile so the double-checked creation in getWrappedDb publishes a fully built wrapper.
         */
        private volatile Database wrappedDb;
        /**
         * null means no WAL change is pending; true or false is a pending request that setupWAL
         * applies and clears.
         */
        private Boolean walEnabled;

        OpenHelper(Context context, String name, int version) {
            super(context, name, null, version, null);
        }

        SupportSQLiteDatabase getWritableSupportDatabase(char[] passphrase) {
            final SQLiteDatabase db = super.getWritableDatabase(passphrase);
            Database wrappedDb = getWrappedDb(db);
            if (walEnabled != null) {
                setupWAL(this.wrappedDb);
            }
            return wrappedDb;
        }

        Database getWrappedDb(SQLiteDatabase sqLiteDatabase) {
            if (wrappedDb == null) {
                // Optimized version of double checked locking.
                synchronized (this) {
                    if (wrappedDb == null) {
                        wrappedDb = new Database(sqLiteDatabase);
                        // The journal mode can't be switched inside an open transaction, so the
                        // request stays pending then.
                        if (walEnabled != null && !sqLiteDatabase.inTransaction()) {
                            // Force the WAL.
                            setupWAL(wrappedDb);
                        }
                    }
                }
            }
            return wrappedDb;
        }

        private void setupWAL(Database wrappedDb) {
            // On a read-only database the request is left pending and walEnabled stays set.
            if (!wrappedDb.isReadOnly()) {
                if (walEnabled) {
                    wrappedDb.enableWriteAheadLogging();
                } else {
                    wrappedDb.disableWriteAheadLogging();
                }
                walEnabled = null;
            }
        }

        @Override
        public synchronized void close() {
            super.close();
            if (this.wrappedDb != null) {
                this.wrappedDb.close();
            }
            // Cleared so the next open builds a new wrapper around the new connection.
            this.wrappedDb = null;
        }

        void setWriteAheadLoggingEnabled(boolean enabled) {
            // Applied now if a database is open, otherwise on the next open.
            this.walEnabled = enabled;
            if (wrappedDb != null) {
                setupWAL(wrappedDb);
            }
        }
    }

}
