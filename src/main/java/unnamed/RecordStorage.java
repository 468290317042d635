/*
 * Persists single values and arrays, each as the only record of a record store named by the
 * caller. Save methods serialize with DataOutputStream into a byte array, then add it to an empty
 * store or overwrite record 1. On any save failure the store is closed and deleted entirely, and
 * the caller is not told. Load methods open the store, creating it empty if absent, read record 1
 * with the matching DataInputStream calls, and rethrow any failure after closing. Reads and writes
 * of one name must therefore use matching formats.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * レコードストア関連メソッドヘルパ。
 */
public final class RecordStorage {

	/**
	 * 指定のレコード名に指定の値を保存する。
	 */
	public static void saveInt(int data, String recordName) {
		ByteArrayOutputStream stream = null;
		DataOutputStream dataOutputStream = null;
		RecordStore recordStore = null;
		try {
			stream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(stream);
			
			// Four big-endian bytes, e.g. 258 is written as 00 00 01 02.
			dataOutputStream.writeInt(data);
			dataOutputStream.flush();
			
			byte[] b = stream.toByteArray();
			recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				// The first record added to a store gets ID 1, so the empty-store add and later
				// setRecord(1, ...) calls address the same record.
				if(recordStore.getNumRecords() == 0) {
					recordStore.addRecord(b, 0, b.length);
				} else {
					recordStore.setRecord(1, b, 0, b.length);
				}
			} catch(Exception ex) {
				// The store is closed before rethrowing because deleteRecordStore in the outer
				// handler fails on a store that is still open.
				recordStore.closeRecordStore();
				throw ex;
			}
			
			try{ dataOutputStream.close(); } catch(Exception ex){}
			try{ recordStore.closeRecordStore(); } catch(Exception ex){}
		} catch(Exception ex) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch(Exception rex) {
				// 何もしない
			}
		}
		// Requests garbage collection after every save, whether it succeeded or not.
		Runtime.getRuntime().gc();
	}

	/**
	 * 指定のレコード名に指定の値を保存する。
	 */
	public static void saveLong(long data, String recordName) {
		ByteArrayOutputStream stream = null;
		DataOutputStream dataOutputStream = null;
		RecordStore recordStore = null;
		try {
			stream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(stream);
			
			// Eight big-endian bytes, read back by loadLong.
			dataOutputStream.writeLong(data);
			dataOutputStream.flush();
			
			byte[] b = stream.toByteArray();
			recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				if(recordStore.getNumRecords() == 0) {
					recordStore.addRecord(b, 0, b.length);
				} else {
					recordStore.setRecord(1, b, 0, b.length);
				}
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			
			try{ recordStore.closeRecordStore(); } catch(Exception ex){}
			try{ recordStore.closeRecordStore(); } catch(Exception ex){}
		} catch(Exception ex) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch(Exception rex) {
				// 何もしない
			}
		}
		Runtime.getRuntime().gc();
	}
	
	/**
	 * 指定のレコード名に指定の値を保存する。
	 */
	public static void saveLongArray(long datas[], String recordName, int length) {
		ByteArrayOutputStream stream = null;
		DataOutputStream dataOutputStream = null;
		RecordStore recordStore = null;
		try {
			stream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(stream);
			
			// The count written is the array's own length; the length argument is not read. Layout
			// is an int count followed by that many longs, e.g. 3 values take 4 + 24 = 28 bytes.
			int len = datas.length;
			dataOutputStream.writeInt(len);
			
			for(int i=0; i<len; i++){
				dataOutputStream.writeLong(datas[i]);
			}
			dataOutputStream.flush();
			
			byte[] b = stream.toByteArray();
			recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				if(recordStore.getNumRecords() == 0) {
					recordStore.addRecord(b, 0, b.length);
				} else {
					recordStore.setRecord(1, b, 0, b.length);
				}
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			
			try{ dataOutputStream.close(); } catch(Exception ex){}
			try{ recordStore.closeRecordStore(); } catch(Exception ex){}
		} catch(Exception ex) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch(Exception rex) {
				// 何もしない
			}
		}
		Runtime.getRuntime().gc();
	}
	
	/**
	 * 指定のレコード名に指定の値を保存する。
	 */
	public static void saveStringArray(String strings[], String recordName) {
		ByteArrayOutputStream stream = null;
		DataOutputStream dataOutputStream = null;
		RecordStore recordStore = null;
		try {
			stream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(stream);
			
			// Layout is an int count, then each string in modified UTF-8 with a 2-byte length
			// prefix. A null element makes writeUTF throw, which deletes the store.
			int len = strings.length;
			dataOutputStream.writeInt(len);
			
			for(int i=0; i<len; i++){
				dataOutputStream.writeUTF(strings[i]);
			}
			dataOutputStream.flush();
			
			byte[] b = stream.toByteArray();
			recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				if(recordStore.getNumRecords() == 0) {
					recordStore.addRecord(b, 0, b.length);
				} else {
					recordStore.setRecord(1, b, 0, b.length);
				}
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			
			try{ dataOutputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
		} catch(Exception ex) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch(Exception rex) {
				// 何もしない
			}
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * 指定のレコード名の保存データを読み込む。
	 */
	public static int loadInt(String recordName) throws Exception {
		int data = 0;
		RecordStore recordStore = null;
		ByteArrayInputStream stream = null;
		DataInputStream dataInputStream = null;
		try {
			// Create is set to true, so a missing store is created empty. getRecord(1) then
			// throws, and the caller gets an exception rather than a default value.
			recordStore = RecordStore.openRecordStore(recordName, true);
			byte[] b;
			try {
				b = recordStore.getRecord(1);
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			stream = new ByteArrayInputStream(b);
			dataInputStream = new DataInputStream(stream);
			
			// Reads the first four bytes; a shorter record throws EOFException, which is rethrown.
			data = dataInputStream.readInt();
			
			try{ dataInputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
			
			// 完全に参照を無くす
			recordStore = null;
			
			Runtime.getRuntime().gc();
		} catch(Exception ex) {
			// recordStore is nulled after the normal close, so this close runs only for failures
			// between opening and that point.
			if(recordStore != null) {
				try{ recordStore.closeRecordStore(); } catch(Exception iix){}
			}
			throw ex;
		}
		return data;
	}
	
	/**
	 * 指定のレコード名の保存データを読み込む。
	 */
	public static long loadLong(String recordName) throws Exception {
		long data = 0;
		RecordStore recordStore = null;
		ByteArrayInputStream stream = null;
		DataInputStream dataInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			byte[] b;
			try {
				b = recordStore.getRecord(1);
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			stream = new ByteArrayInputStream(b);
			dataInputStream = new DataInputStream(stream);
			
			// Reads the first eight bytes as written by saveLong.
			data = dataInputStream.readLong();
			
			try{ dataInputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
			
			// 完全に参照を無くす
			recordStore = null;
			
			Runtime.getRuntime().gc();
		} catch(Exception ex) {
			if(recordStore != null) {
				try{ recordStore.closeRecordStore(); } catch(Exception iix){}
			}
			throw ex;
		}
		return data;
	}
	
	/**
	 * 指定のレコード名の保存データを読み込む。
	 */
	public static void loadIntArray(int[] data, String recordName) throws Exception {
		RecordStore recordStore = null;
		ByteArrayInputStream stream = null;
		DataInputStream dataInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			byte[] b;
			try {
				b = recordStore.getRecord(1);
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			stream = new ByteArrayInputStream(b);
			dataInputStream = new DataInputStream(stream);
			
			// Expects an int count followed by that many ints. The caller's array must hold at
			// least count elements, or the index error is rethrown; elements past count are left
			// unchanged.
			int len = dataInputStream.readInt();
			for(int i=0; i<len; i++){
				data[i] = dataInputStream.readInt();
			}
			
			try{ dataInputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
			
			// 完全に参照を無くす
			recordStore = null;
			
			Runtime.getRuntime().gc();
		} catch(Exception ex) {
			if(recordStore != null) {
				try{ recordStore.closeRecordStore(); } catch(Exception iix){}
			}
			throw ex;
		}
	}
	
	/**
	 * 指定のレコード名の保存データを読み込む。
	 */
	public static void loadLongArray(long[] data, String recordName) throws Exception {
		RecordStore recordStore = null;
		ByteArrayInputStream stream = null;
		DataInputStream dataInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			byte[] b;
			try {
				b = recordStore.getRecord(1);
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			stream = new ByteArrayInputStream(b);
			dataInputStream = new DataInputStream(stream);
			
			// Reads the layout saveLongArray writes, with the same array-size rule as
			// loadIntArray.
			int len = dataInputStream.readInt();
			for(int i=0; i<len; i++){
				data[i] = dataInputStream.readLong();
			}
			
			try{ dataInputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
			
			// 完全に参照を無くす
			recordStore = null;
			
			Runtime.getRuntime().gc();
		} catch(Exception ex) {
			if(recordStore != null) {
				try{ recordStore.closeRecordStore(); } catch(Exception iix){}
			}
			throw ex;
		}
	}

	/**
	 * 指定のレコード名に指定の値を保存する。
	 */
	public static void saveString(String data, String recordName) {
		ByteArrayOutputStream stream = null;
		DataOutputStream dataOutputStream = null;
		RecordStore recordStore = null;
		try {
			stream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(stream);
			
			// writeUTF fails on null or on strings over 65535 encoded bytes, and that failure
			// deletes the store. Unlike the other saves, no garbage collection is requested here.
			dataOutputStream.writeUTF(data);
			dataOutputStream.flush();
			
			byte[] b = stream.toByteArray();
			recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				if(recordStore.getNumRecords() == 0) {
					recordStore.addRecord(b, 0, b.length);
				} else {
					recordStore.setRecord(1, b, 0, b.length);
				}
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			
			try{ dataOutputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
		} catch(Exception ex) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch(Exception rex) {
				// 何もしない
			}
		}
	}

	/**
	 * レコード名を指定してstringの値を読み込む
	 */
	public static String loadString(String recordName) throws Exception {
		String data = null;
		RecordStore recordStore = null;
		ByteArrayInputStream stream = null;
		DataInputStream dataInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			byte[] b;
			try {
				b = recordStore.getRecord(1);
			} catch(Exception ex) {
				recordStore.closeRecordStore();
				throw ex;
			}
			stream = new ByteArrayInputStream(b);
			dataInputStream = new DataInputStream(stream);
			
			// Reads the 2-byte length prefix, then that many bytes of modified UTF-8.
			data = dataInputStream.readUTF();
			
			try{ dataInputStream.close(); recordStore.closeRecordStore(); } catch(Exception ex){}
			
			// 完全に参照を無くす
			recordStore = null;
		} catch(Exception ex) {
			if(recordStore != null) {
				try{ recordStore.closeRecordStore(); } catch(Exception iix){}
			}
			throw ex;
		}
		return data;
	}
	
}
