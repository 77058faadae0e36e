package IsletJ;

/** Keys of the paths and patterns kept in {@link Parameters}. */
public enum Key {
	IN_TRAINING, IN_ANALYSIS, GT_DIR, CLASSIFIER_NAME, OLD_CLASSIFIER_NAME, OUTPUT
}
