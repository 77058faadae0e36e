package IsletJ;

/** What a run does: train a classifier, label images, or give class probabilities. */
public enum RunningMode {
	TRAINING, ANALYSIS, EVALUATION
}
