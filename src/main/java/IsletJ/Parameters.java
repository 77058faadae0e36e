package IsletJ;

import java.util.EnumMap;

/** Paths, patterns and flags shared by the dialog and the processor. */
public class Parameters {
	/** Ground truth classes */
	public enum GT { ISL, EXO, BG }

	/** Label value of each class in a ground truth image */
	public static EnumMap<GT, Integer> gtMap = new EnumMap<>(GT.class);
	public static boolean classifierConfirmed, classifierOwriteCheck, resizeOnRead, gtFromImageName;
	private static final EnumMap<Key, Data> data = new EnumMap<>(Key.class);

	static {
		gtMap.put(GT.BG, 0);
		gtMap.put(GT.EXO, 1);
		gtMap.put(GT.ISL, 2);
		for (Key key : Key.values())
			data.put(key, new Data());
		// result files get a suffix so they never overwrite their input
		data.get(Key.OUTPUT).pattern = "_seg";
	}

	/** Path, pattern and image title kept under a key */
	public static class Data {
		private String path = "", pattern = "", oldTitle = "";

		public String getOldTitle() {
			return oldTitle;
		}

		public void setOldTitle(String title) {
			oldTitle = title;
		}
	}

	public static Data getData(Key key) {
		return data.get(key);
	}

	public static String getPath(Key key) {
		return data.get(key).path;
	}

	public static void setPath(Key key, String path) {
		data.get(key).path = path;
	}

	public static String getPattern(Key key) {
		return data.get(key).pattern;
	}

	public static void setPattern(Key key, String pattern) {
		data.get(key).pattern = pattern;
	}
}
