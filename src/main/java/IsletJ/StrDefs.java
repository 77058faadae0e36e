/*
 * Holds the fixed texts of the dialog and of the messages built from them, as string constants
 * that other code joins with paths.
 */
package IsletJ;

/** Texts shown by the dialog. */
public class StrDefs {
	/**
	 * Mode buttons carry these three texts, and the tests find them by text, so the texts must
	 * differ from each other.
	 */
	public static final String TRAINING = "Training";
	public static final String ANALYSIS = "Analysis";
	public static final String EVALUATION = "Evaluation";
	public static final String INPUT_FOLDER = "Image folder";
	public static final String LABEL_FOLDER = "Label folder";
	public static final String OUTPUT_FOLDER = "Output folder";
	public static final String CLASSIFIER_READ = "Classifier to use";
	public static final String CLASSIFIER_WRITE = "Classifier to write";
	public static final String CLASSIFIER_SEL_TOOLTIP = "Click to choose the classifier file";
	public static final String LABEL_PATH_TOOLTIP = "Click to choose the folder of the label images";
	public static final String OUTPUT_PATH_TIP = "Click to choose the folder the results are written to";
	public static final String PATTERN_TIP_TEXT = "Only file names containing this text; empty for all";
	public static final String CONFIRM_DATA_SEL = "Train with the images and outlined labels shown?";
	public static final String USE_DATA = "Use data";
	public static final String CANCEL_SEL = "Cancel";
	public static final String SAME_DIR_ERROR = "Images and labels share a folder: give a label pattern that only label file names contain.";
	/**
	 * Ends in a newline because ClassifierFile appends the file path, which then shows on its own
	 * line.
	 */
	public static final String OVERWRITE = "Overwrite the existing classifier?\n";
	/**
	 * Processor appends the classifier path, a newline and the exception; tests match only this
	 * prefix.
	 */
	public static final String CLASSIFIER_ERROR = "Cannot use the classifier ";
	public static final String TRAINED = "Classifier written: ";
	public static final String DONE = "Results written to ";
	/**
	 * The label values 0, 1 and 2 given here are the defaults in Parameters.gtMap.
	 */
	public static final String ABOUT = "Segments pancreatic islets by per-pixel classification.\n"
			+ "Training: learns a classifier from images and their label images (background 0, exocrine 1, islet 2).\n"
			+ "Analysis: writes a label image for each image; Evaluation: writes the class probabilities.";
}
