package application.database;

import java.util.ArrayList;
import java.util.List;

import android.os.Environment;

/**
 * Lists the storage the device has mounted, for backup and import.
 */
public class StorageUtils
{
	/**
	 * One mounted storage, by its path.
	 */
	public static class StorageInfo
	{
		public final String path;

		public StorageInfo(String path) {
			this.path = path;
		}
	}

	/**
	 * Returns the primary external storage when it is mounted, otherwise an empty list.
	 */
	public List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			list.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath()));
		}

		return list;
	}
}
