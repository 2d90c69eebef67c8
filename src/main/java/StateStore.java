/*
 * Persists the application's shared settings and downloaded content as a single record in a MIDP
 * record store, and restores them into SearchCanvas's static fields and two of its instance
 * fields. save serializes every field with a DataOutputStream, Base64-encoding each image, and
 * then replaces the whole store. load reads the same fields back in exactly the same order, so a
 * field added, removed or reordered in one method must be changed the same way in the other.
 * Failures are reported rather than thrown: the exception text goes into
 * SearchCanvas.pendingMessage and setScreen((byte) 21) is called on the canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class StateStore {
  /**
   * Handle set by openStore; it is only meaningful between openStore and closeStore within one
   * load or save call.
   */
  private RecordStore store;
  private String storeName;
  private SearchCanvas app;

  public StateStore(SearchCanvas aCanvas, String aStore) {
    app = aCanvas;
    storeName = aStore;
  }

  /**
   * Opens the named store, creating it if absent. A RecordStoreException of any kind makes this
   * return true, which load and save treat as the signal to return at once.
   */
  private boolean openStore() {
    try {
      store = RecordStore.openRecordStore(storeName, true);
    } catch (RecordStoreFullException full) {
      SearchCanvas.pendingMessage = full.toString();
      app.setScreen((byte) 21);
      full.printStackTrace();
      return true;
    } catch (RecordStoreNotFoundException notdound) {
      SearchCanvas.pendingMessage = notdound.toString();
      app.setScreen((byte) 21);
      notdound.printStackTrace();
      return true;
    } catch (RecordStoreException rs) {
      SearchCanvas.pendingMessage = rs.toString();
      app.setScreen((byte) 21);
      rs.printStackTrace();
      return true;
    } catch (Exception exe) {
      SearchCanvas.pendingMessage = exe.toString();
      app.setScreen((byte) 21);
      exe.printStackTrace();
    }
    return false;
  }

  /**
   * Closes the handle opened by openStore. Errors are only reported, never rethrown, so callers
   * carry on after it.
   */
  private void closeStore() {
    try {
      store.closeRecordStore();
    } catch (RecordStoreNotOpenException r) {
      SearchCanvas.pendingMessage = r.toString();
      app.setScreen((byte) 21);
      r.printStackTrace();
    } catch (RecordStoreException rs) {
      SearchCanvas.pendingMessage = rs.toString();
      app.setScreen((byte) 21);
      rs.printStackTrace();
    } catch (Exception exe) {
      SearchCanvas.pendingMessage = exe.toString();
      app.setScreen((byte) 21);
      exe.printStackTrace();
    }
  }

  /**
   * Restores state from record 1 when the store holds any record; an empty store leaves every
   * field unchanged. Record ID 1 is the first ID RMS hands out in a new store, and save recreates
   * the store before adding its one record.
   */
  public final void load() {
    if (openStore())
      return;
    try {
      byte[] data = null;
      if (store.getNumRecords() > 0) {
        try {
          data = store.getRecord(1);
        } catch (InvalidRecordIDException iri) {
          SearchCanvas.pendingMessage = iri.toString();
          app.setScreen((byte) 21);
          closeStore();
          return;
        } catch (RecordStoreException rs) {
          SearchCanvas.pendingMessage = rs.toString();
          app.setScreen((byte) 21);
          closeStore();
          return;
        } catch (Exception exe) {
          SearchCanvas.pendingMessage = exe.toString();
          app.setScreen((byte) 21);
          exe.printStackTrace();
        }
        // Reads from an in-memory copy of the record, so the store itself is no longer needed for
        // the rest of the parse.
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(buffer);
        try {
          // Fields are read in save's write order. If an EOFException or other IOException stops
          // the read part way, the fields read so far are updated, the rest keep their previous
          // values, and an array being filled keeps nulls in its unread slots.
          SearchCanvas.refreshIntervalSeconds = input.readInt();
          SearchCanvas.lastRequestTime = input.readLong();
          SearchCanvas.lastCheckTime = input.readLong();
          SearchCanvas.lastRefreshTime = input.readLong();
          app.languageCacheDays = input.readInt();
          app.configCacheDays = input.readInt();
          SearchCanvas.languageVersion = input.readUTF();
          SearchCanvas.configVersion = input.readUTF();
          SearchCanvas.configUrl = input.readUTF();
          // errorMessages and buttonLabels are not sized from the record: their current lengths
          // decide how many pairs are read, so they must have the same lengths as when the record
          // was saved.
          for (short loop = 0; loop < SearchCanvas.errorMessages.length; loop++) {
            SearchCanvas.errorMessages[loop][0] = input.readUTF();
            SearchCanvas.errorMessages[loop][1] = input.readUTF();
          }
          for (short loop = 0; loop < SearchCanvas.buttonLabels.length; loop++) {
            SearchCanvas.buttonLabels[loop][0] = input.readUTF();
            SearchCanvas.buttonLabels[loop][1] = input.readUTF();
          }
          // Each variable-length array is rebuilt from a stored count followed by that many
          // strings, replacing the previous array.
          SearchCanvas.itemLabels = new String[input.readInt()];
          for (short loop = 0; loop < SearchCanvas.itemLabels.length; loop++)
            SearchCanvas.itemLabels[loop] = input.readUTF();
          SearchCanvas.itemTexts = new String[input.readInt()];
          for (short loop = 0; loop < SearchCanvas.itemTexts.length; loop++)
            SearchCanvas.itemTexts[loop] = input.readUTF();
          SearchCanvas.imageUrls = new String[input.readInt()];
          for (short loop = 0; loop < SearchCanvas.imageUrls.length; loop++)
            SearchCanvas.imageUrls[loop] = input.readUTF();
          SearchCanvas.menuUrls = new String[input.readInt()];
          for (short loop = 0; loop < SearchCanvas.menuUrls.length; loop++)
            SearchCanvas.menuUrls[loop] = input.readUTF();
          SearchCanvas.titles = new String[input.readInt()];
          for (short loop = 0; loop < SearchCanvas.titles.length; loop++)
            SearchCanvas.titles[loop] = input.readUTF();
          // Rows of countryTable carry their own lengths, so rows may differ in size.
          SearchCanvas.countryTable = new String[input.readInt()][];
          for (short loop = 0; loop < SearchCanvas.countryTable.length; loop++) {
            SearchCanvas.countryTable[loop] = new String[input.readInt()];
            for (short second = 0; second < SearchCanvas.countryTable[loop].length; second++)
              SearchCanvas.countryTable[loop][second] = input.readUTF();
          }
          // Java evaluates the two dimension expressions left to right, so the first int is the
          // row count and the second the row length, matching the order of the two writeInt calls
          // in save.
          SearchCanvas.tabs = new String[input.readInt()][input.readInt()];
          for (short loop = 0; loop < SearchCanvas.tabs.length; loop++) {
            for (short second = 0; second < SearchCanvas.tabs[loop].length; second++)
              SearchCanvas.tabs[loop][second] = input.readUTF();
          }
          SearchCanvas.menuEntries = new String[input.readInt()][input.readInt()];
          for (short loop = 0; loop < SearchCanvas.menuEntries.length; loop++) {
            for (short second = 0; second < SearchCanvas.menuEntries[loop].length; second++)
              SearchCanvas.menuEntries[loop][second] = input.readUTF();
          }
          SearchCanvas.tabLabel = input.readUTF();
          SearchCanvas.languageCode = input.readUTF();
          SearchCanvas.languageName = input.readUTF();
          SearchCanvas.countryName = input.readUTF();
          SearchCanvas.countryCode = input.readUTF();
          SearchCanvas.platformUrlPrefix = input.readUTF();
          SearchCanvas.searchTitle = input.readUTF();
          SearchCanvas.imageData = new byte[input.readInt()][];
          for (short loop = 0; loop < SearchCanvas.imageData.length; loop++) {
            // The stored raw length must be read to keep the stream aligned with save's layout;
            // the decoded array then replaces the one just allocated.
            SearchCanvas.imageData[loop] = new byte[input.readInt()];
            SearchCanvas.imageData[loop] = new Base64().decode(input.readUTF());
          }
        } catch (IOException ex) {
          SearchCanvas.pendingMessage = ex.toString();
          app.setScreen((byte) 21);
          ex.printStackTrace();
        } catch (Exception exe) {
          SearchCanvas.pendingMessage = exe.toString();
          app.setScreen((byte) 21);
          exe.printStackTrace();
        }
        try {
          buffer.close();
          input.close();
        } catch (IOException e) {
          SearchCanvas.pendingMessage = e.toString();
          app.setScreen((byte) 21);
        } catch (Exception exe) {
          SearchCanvas.pendingMessage = exe.toString();
          app.setScreen((byte) 21);
          exe.printStackTrace();
        }
      }
    } catch (RecordStoreNotOpenException notOpened) {
      SearchCanvas.pendingMessage = notOpened.toString();
      app.setScreen((byte) 21);
      notOpened.printStackTrace();
    } catch (Exception exe) {
      SearchCanvas.pendingMessage = exe.toString();
      app.setScreen((byte) 21);
      exe.printStackTrace();
    }
    // Reached after a normal read or a handled read error; the two returns in the getRecord
    // handlers close the store themselves.
    closeStore();
  }

  /**
   * Builds the complete record in memory first, then deletes and recreates the store and writes
   * the bytes as its single record.
   */
  public final void save() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(buffer);
    try {
      // This write sequence is the record format; load reads exactly the same sequence.
      output.writeInt(SearchCanvas.refreshIntervalSeconds);
      output.writeLong(SearchCanvas.lastRequestTime);
      output.writeLong(SearchCanvas.lastCheckTime);
      output.writeLong(SearchCanvas.lastRefreshTime);
      output.writeInt(app.languageCacheDays);
      output.writeInt(app.configCacheDays);
      output.writeUTF(SearchCanvas.languageVersion);
      output.writeUTF(SearchCanvas.configVersion);
      output.writeUTF(SearchCanvas.configUrl);
      // Only the pairs are written, with no count, so load reads as many pairs as its arrays
      // currently hold.
      for (short loop = 0; loop < SearchCanvas.errorMessages.length; loop++) {
        output.writeUTF(SearchCanvas.errorMessages[loop][0]);
        output.writeUTF(SearchCanvas.errorMessages[loop][1]);
      }
      for (short loop = 0; loop < SearchCanvas.buttonLabels.length; loop++) {
        output.writeUTF(SearchCanvas.buttonLabels[loop][0]);
        output.writeUTF(SearchCanvas.buttonLabels[loop][1]);
      }
      output.writeInt(SearchCanvas.itemLabels.length);
      for (short loop = 0; loop < SearchCanvas.itemLabels.length; loop++)
        output.writeUTF(SearchCanvas.itemLabels[loop]);
      output.writeInt(SearchCanvas.itemTexts.length);
      for (short loop = 0; loop < SearchCanvas.itemTexts.length; loop++)
        output.writeUTF(SearchCanvas.itemTexts[loop]);
      output.writeInt(SearchCanvas.imageUrls.length);
      for (short loop = 0; loop < SearchCanvas.imageUrls.length; loop++)
        output.writeUTF(SearchCanvas.imageUrls[loop]);
      output.writeInt(SearchCanvas.menuUrls.length);
      for (short loop = 0; loop < SearchCanvas.menuUrls.length; loop++)
        output.writeUTF(SearchCanvas.menuUrls[loop]);
      output.writeInt(SearchCanvas.titles.length);
      for (short loop = 0; loop < SearchCanvas.titles.length; loop++)
        output.writeUTF(SearchCanvas.titles[loop]);
      // Each countryTable row is preceded by its own length, so ragged rows survive the round
      // trip.
      output.writeInt(SearchCanvas.countryTable.length);
      for (short loop = 0; loop < SearchCanvas.countryTable.length; loop++) {
        output.writeInt(SearchCanvas.countryTable[loop].length);
        for (short second = 0; second < SearchCanvas.countryTable[loop].length; second++)
          output.writeUTF(SearchCanvas.countryTable[loop][second]);
      }
      // Only the first row's length is written, so load rebuilds tabs as a rectangular array. An
      // empty tabs array makes tabs[0] throw, and the generic handler below reports it before the
      // store is touched.
      output.writeInt(SearchCanvas.tabs.length);
      output.writeInt(SearchCanvas.tabs[0].length);
      for (short loop = 0; loop < SearchCanvas.tabs.length; loop++) {
        for (short second = 0; second < SearchCanvas.tabs[loop].length; second++)
          output.writeUTF(SearchCanvas.tabs[loop][second]);
      }
      // Same single row-length layout as tabs: all rows of menuEntries are treated as having the
      // first row's length.
      output.writeInt(SearchCanvas.menuEntries.length);
      output.writeInt(SearchCanvas.menuEntries[0].length);
      for (short loop = 0; loop < SearchCanvas.menuEntries.length; loop++) {
        for (short second = 0; second < SearchCanvas.menuEntries[loop].length; second++)
          output.writeUTF(SearchCanvas.menuEntries[loop][second]);
      }
      output.writeUTF(SearchCanvas.tabLabel);
      output.writeUTF(SearchCanvas.languageCode);
      output.writeUTF(SearchCanvas.languageName);
      output.writeUTF(SearchCanvas.countryName);
      output.writeUTF(SearchCanvas.countryCode);
      output.writeUTF(SearchCanvas.platformUrlPrefix);
      output.writeUTF(SearchCanvas.searchTitle);
      // Each image is written as its raw length and its Base64 text. writeUTF throws
      // UTFDataFormatException, an IOException, when the encoded text exceeds 65535 bytes; at 62
      // characters per 45 input bytes that happens above about 47,000 image bytes, and the save
      // then ends in the IOException handler.
      output.writeInt(SearchCanvas.imageData.length);
      for (short loop = 0; loop < SearchCanvas.imageData.length; loop++) {
        output.writeInt(SearchCanvas.imageData[loop].length);
        Base64 encoder = new Base64();
        output.writeUTF(encoder.encode(SearchCanvas.imageData[loop]));
      }
      // Taken once serialization has finished, so any exception while writing fields happens
      // before the existing store is deleted.
      byte[] buff = buffer.toByteArray();
      buffer.close();
      output.close();
      try {
        // Deleting the whole store only once the new record is complete leaves at most one
        // record and keeps the old one when writing fails. A missing store on the first save is
        // expected and only logged.
        RecordStore.deleteRecordStore(storeName);
      } catch (RecordStoreNotFoundException notFound) {
        notFound.printStackTrace();
      } catch (RecordStoreException rs) {
        rs.printStackTrace();
      }
      // openStore passes true to openRecordStore, so the store deleted above is created again
      // here, empty.
      if (openStore())
        return;
      // After a successful delete the new store is empty and addRecord gives the record ID 1,
      // which load reads; setRecord on ID 1 covers a store that still holds records because its
      // deletion failed.
      if (store.getNumRecords() == 0) {
        store.addRecord(buff, 0, buff.length);
      } else {
        store.setRecord(1, buff, 0, buff.length);
      }
    } catch (IOException ex) {
      SearchCanvas.pendingMessage = ex.toString();
      app.setScreen((byte) 21);
    } catch (RecordStoreNotOpenException notOpened) {
      SearchCanvas.pendingMessage = notOpened.toString();
      app.setScreen((byte) 21);
    } catch (RecordStoreException rs) {
      SearchCanvas.pendingMessage = rs.toString();
      app.setScreen((byte) 21);
    } catch (Exception exe) {
      SearchCanvas.pendingMessage = exe.toString();
      app.setScreen((byte) 21);
    }
    // Closes the store opened above; also reached when an error occurred before the store was
    // reopened.
    closeStore();
  }
}
