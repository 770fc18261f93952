import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** This class wraps access to the record stores and to resources in the JAR file. */
class Storage {

    /** An accumulating buffer of bytes retrieved from a record store or resource. */
    static ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

    /**
     * Retrieves the contents of a record store. This method should be used
     * for all instances of reading the record stores.
     */
    static synchronized byte[] readRecord(String recordName) {

        RecordStore rs = null;
        RecordEnumeration recEnum = null;

        try {

            // With create set to false, a missing store throws, and an empty array is returned.
            rs = RecordStore.openRecordStore(recordName, false);

            // Concatenate all records of the store.

            recEnum = rs.enumerateRecords(null, null, false);
            // Records are joined in enumeration order. RMS leaves that order to the implementation
            // when no comparator is given.
            for (int i = 0; (i == 0 && NewsScreen.tinyScreenMode != 0) || recEnum.hasNextElement(); i++) {

                byte[] recData = recEnum.nextRecord();
                if (recData == null)
                    break;

                outBuffer.write(recData);

            }

            byte[] returnData = outBuffer.toByteArray();
            // outBuffer is shared by every method here. The class-level lock keeps concurrent
            // reads from mixing their bytes.
            outBuffer.reset();

            return returnData;

        } catch (RecordStoreException recError) {
            // ignore
        } catch (java.io.IOException err) {
            // ignore
        } finally {
            // The enumeration and the store are released however the read ends.
            if (recEnum != null) recEnum.destroy();
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
        }

        // A zero-length array is returned when the store cannot be read.

        return new byte[0];
    }

    static synchronized String writeRecord(String recordName, byte[] parameters) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(recordName, true);
        // Returns an error message when the store lacks space and null on success. The data is
        // added as a new record and never replaces earlier ones.
        try {
            if (rs.getSizeAvailable() < parameters.length)
                return AppConfig.getString("err.open_file") + " '" + recordName + "'.";

            rs.addRecord(parameters, 0, parameters.length);
        } finally {
            rs.closeRecordStore();
        }

        return null;
    }

    /**
     * Retrieves a list of all record stores by this application.
     */
    static String[] listStores() {
        return RecordStore.listRecordStores();
    }

    /**
     * Removes the named record store if it exists.
     */
    static synchronized String deleteStore(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception err) {
            // Returns the exception message on failure, including when the store does not exist,
            // and null on success.
            return err.getMessage();
        }
        return null;
    }

    /**
     * Retrieves a resource from within the JAR file.
     */
    static synchronized byte[] readResource(String resource) {

        InputStream inStream = null;

        try {

            // resource.getClass() is String.class, so names without a leading "/" resolve against
            // String's package. A missing resource yields an empty array.
            inStream = resource.getClass().getResourceAsStream(resource);

            outBuffer.reset();
            byte[] readBuffer = new byte[1024];

            for (int bytesRead; (bytesRead = inStream.read(readBuffer)) != -1; )
                outBuffer.write(readBuffer, 0, bytesRead);

            inStream.close();

            byte[] returnData = outBuffer.toByteArray();
            outBuffer.reset();
            return returnData;

        } catch (Throwable err) {
        }

        // A zero-length buffer is returned when the resource cannot be read.

        return new byte[0];
    }

}
