package com.wellebex.sqlciphergmu;

import android.content.Context;
import android.text.Editable;

import com.wellebex.storage.AbsSQLManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A utility class that allows us to easily perform database encryption.
 */
public class SQLCipherUtils extends AbsSQLManager {

    /**
     * This enum defines the posible States in witch we can found our database.
     */
    public enum State {
        DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED
    }

    /**
     * Return current state of the supplied Database
     *
     * @param context the context to work with
     * @param dbName  name of the database to check
     * @return -1 if the database does not exist, 0 if it is unencrypted, 1 if it is encrypted
     */
    @Override
    public int getCurrentDatabaseState(Context context, String dbName) {
        // Decides from the file header alone, without opening the database: -1 missing, 0 plain, 1
        // anything else.
        return getDBState(context, dbName);
    }

    @Override
    public void dataBaseEncrypt(Context context, String dbName, char[] password) {
        try {
            encrypt(context, dbName, password);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the state of the supplied Database
     *
     * @param context the context to work with
     * @param dbName  name of the database to check
     * @return -1 if the database does not exist, 0 if it is unencrypted, 1 if it is encrypted
     */
    public static int getDatabaseState(Context context, String dbName) {
        // This not only prepares the database for encryption, it allows us to check if the database is encrypted.
        SQLiteDatabase.loadLibs(context);

        return getDatabaseState(context.getDatabasePath(dbName));
    }

    /**
     * Return the state of the supplied Database
     *
     * @param dbPath the path of the database to check
     * @return -1 if the database does not exist, 0 if it is unencrypted, 1 if it is encrypted
     */
    public static int getDatabaseState(File dbPath) {
        // Any failure to open the file or read its version is counted as encrypted (1).
        if (dbPath.exists()) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(dbPath.getCanonicalPath(),
                        "", null, SQLiteDatabase.OPEN_READONLY);
                db.getVersion();
            } catch (Exception e) {
                return 1;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Encrypt the supplied database.
     *
     * @param context        the context to work with
     * @param dbName         name of the database to be encrypted.
     * @param passwordEditor the {@link Editable} that holds the password for encrypting the database
     * @throws IOException if a temporary file could not be created
     */
    public static void encrypt(Context context, String dbName,
                               Editable passwordEditor) throws IOException {
        // Copies the text into a new array; the Editable itself is left unchanged.
        char[] passwordArray = new char[passwordEditor.length()];
        passwordEditor.getChars(0, passwordEditor.length(), passwordArray, 0);
        encrypt(context, dbName, passwordArray);
    }

    /**
     * Encrypt the supplied database.
     *
     * @param context  the context to work with
     * @param dbName   name of the database to be encrypted.
     * @param password the password as a char array to encrypt the database with
     * @throws IOException if a temporary file could not be created
     */
    public static void encrypt(Context context, String dbName,
                               char[] password) throws IOException {
        encrypt(context, context.getDatabasePath(dbName), password);
    }

    /**
     * Encrypt the supplied database.
     *
     * @param context the context to work with
     * @param dbPath  the full path of the database to be encrypted.
     * @param password the password as a char array to encrypt the database with
     * @throws IOException if a temporary file could not be created
     */
    public static void encrypt(Context context, File dbPath,
                               char[] password) throws IOException {
        // Load the SQLCipher native libraries.
        SQLiteDatabase.loadLibs(context);

        // A missing database is a no-op; nothing is thrown.
        if (dbPath.exists()) {
            File tmpDir = context.getCacheDir();
            File tmpFile = File.createTempFile("sqlcipherutils", "tmp",
                    tmpDir);

            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    dbPath.getCanonicalPath(), "", null,
                    SQLiteDatabase.OPEN_READWRITE);
            // Quotes in the password are doubled so it stays a single SQL string literal.
            db.rawExecSQL("ATTACH DATABASE '" + tmpFile.getCanonicalPath()
                    + "' AS encrypted KEY '" + String.valueOf(password).replace("'", "''") + "'");
            // Copies schema and data from the main database into the attached file, which is keyed
            // with the password.
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted");

            // The version is read from the source and set on the new file so both report the same
            // version.
            int version = db.getVersion();
            db.close();

            db = SQLiteDatabase.openDatabase(tmpFile.getCanonicalPath(),
                    password, null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            // The original is replaced only after the new file is closed with its version set.
            dbPath.delete();
            tmpFile.renameTo(dbPath);
        }
    }

    /**
     * Decrypt the supplied database.
     *
     * @param context  the context to work with
     * @param dbName   name of the database to be decrypted.
     * @param password the password as a char array to decrypt the database with
     * @throws IOException if a temporary file could not be created
     */
    public static void decrypt(Context context, String dbName,
                               char[] password) throws IOException {
        decrypt(context, context.getDatabasePath(dbName), password);
    }

    /**
     * Decrypt the supplied database.
     *
     * @param context the context to work with
     * @param dbPath  the full path of the database to be decrypted.
     * @param password the password as a char array to decrypt the database with
     * @throws IOException if a temporary file could not be created
     */
    public static void decrypt(Context context, File dbPath,
                               char[] password) throws IOException {
        // Load the SQLCipher native libraries.
        SQLiteDatabase.loadLibs(context);

        if (dbPath.exists()) {
            File tmpDir = context.getCacheDir();
            File tmpFile = File.createTempFile("sqlcipherutils", "tmp",
                    tmpDir);

            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    dbPath.getCanonicalPath(), password, null,
                    SQLiteDatabase.OPEN_READWRITE);
            // The decrypted copy is exported into the temporary file attached as "plaintext".
            db.rawExecSQL("ATTACH DATABASE '" + tmpFile.getCanonicalPath()
                    + "' AS plaintext KEY ''");
            db.rawExecSQL("SELECT sqlcipher_export('plaintext')");
            db.rawExecSQL("DETACH DATABASE plaintext");

            int version = db.getVersion();
            db.close();

            // The new file is reopened, not the original, to carry the version over.
            db = SQLiteDatabase.openDatabase(tmpFile.getCanonicalPath(), "",
                    null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            dbPath.delete();
            tmpFile.renameTo(dbPath);
        }
    }

    /**
     * 返回数据库状态
     *
     * @return −1：数据库不存在，0：数据库未加密，1：数据库已经加密
     */

    public static int getDBState(Context context, String path) {
        // The name is resolved through getDatabasePath, like the other helpers here.
        File dbFile = context.getDatabasePath(path);
        if (dbFile.exists()) {
            boolean isDecrypt = false;
            try {
                String fileHeader = getFileHeader(new FileInputStream(dbFile));
                // A plain SQLite file starts with "SQLite format 3" plus a NUL; 15 bytes cover the
                // text. A short, empty or unreadable file never matches, so it reports 1.
                isDecrypt = "SQLite format 3".equals(fileHeader);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The file vanished between exists() and the open, so it is treated as missing.
                return -1;
            }
            if (isDecrypt) {
                return 0;
            } else return 1;
        } else {
            return -1;
        }
    }

    /**
     * 读取数据库文件头15个字节数据
     */
    private static String getFileHeader(InputStream in) {
        // Stays "" on a read error; the stream is closed in every case.
        String res = "";
        byte[] b = new byte[15];
        try {
            in.read(b, 0, b.length);
            res = new String(b, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

}
