package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import IsletJ.Islet_Segmentation;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.Parameters.GT;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Drives the setup dialog as a user does, on small images made here. With no
 * ImageJ window, ImageJ's messages go to the console and do not block.
 */
public class DialogTrainingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File out, classifier;

	/** Fresh settings, output folder and classifier path for each test */
	@Before
	public void reset() throws Exception {
		for (Key key : Key.values()) {
			Parameters.setPath(key, "");
			Parameters.setPattern(key, key == Key.OUTPUT ? "_seg" : "");
		}
		Parameters.gtMap.put(GT.EXO, 1);
		Parameters.gtMap.put(GT.ISL, 2);
		Parameters.classifierConfirmed = false;
		out = tmp.newFolder("out");
		Parameters.setPath(Key.OUTPUT, out.getPath());
		classifier = new File(tmp.getRoot(), "islets.model");
		Parameters.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
	}

	@After
	public void close() {
		WindowManager.closeAllWindows();
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Writes a 40x40 image (background left, exocrine tissue, an islet to the
	 * right) and, when labels is not null, its label image holding the values
	 * given for background, exocrine tissue and islet.
	 */
	private static void write(File image, File labels, int... values) {
		ColorProcessor cp = new ColorProcessor(40, 40);
		ByteProcessor lp = new ByteProcessor(40, 40);
		int[] colours = { 0xebebeb, 0xc85a8c, 0x6e32be };
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++) {
				int region = x < 10 ? 0 : x > 20 && y > 10 && y < 30 ? 2 : 1;
				cp.set(x, y, colours[region]);
				if (labels != null)
					lp.set(x, y, values[region]);
			}
		IJ.saveAsTiff(new ImagePlus("image", cp), image.getPath());
		if (labels != null)
			IJ.saveAsTiff(new ImagePlus("labels", lp), labels.getPath());
	}

	private static AbstractButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			AbstractButton b = k instanceof Container ? find((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** The button with this text in a window on screen */
	private static AbstractButton button(String text) {
		for (Window w : Window.getWindows()) {
			AbstractButton b = w.isShowing() ? find(w, text) : null;
			if (b != null)
				return b;
		}
		throw new AssertionError("no button " + text);
	}

	/** Types text into the field of the pattern pane labelled label, as a user does */
	private static void type(Container c, String label, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JLabel && label.equals(((JLabel) k).getText())) {
				JTextField field = (JTextField) k.getParent().getComponent(1);
				field.setText(text);
				for (FocusListener l : field.getFocusListeners())
					l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
			else if (k instanceof Container)
				type((Container) k, label, text);
		}
	}

	/** Clicks Run and waits for the job to end */
	private static void run() throws InterruptedException {
		AbstractButton run = button("Run");
		run.doClick();
		waitRun();
	}

	/** Waits until Run's model is enabled, the last step of setEnabled, so a click is not lost */
	private static void waitRun() throws InterruptedException {
		for (int i = 0; i < 1200 && !button("Run").getModel().isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(button("Run").getModel().isEnabled());
	}

	/** Opens the dialog as ImageJ does and switches to mode */
	private static void open(String mode) {
		new Islet_Segmentation().run("");
		button(mode).doClick();
	}

	/** Starts training on img/a.tif and its labels gt/a.tif; the data wait for confirmation */
	private void startTraining(int... values) throws Exception {
		File img = tmp.newFolder("img"), gt = tmp.newFolder("gt");
		write(new File(img, "a.tif"), new File(gt, "a.tif"), values);
		Parameters.setPath(Key.IN_TRAINING, img.getPath());
		Parameters.setPath(Key.GT_DIR, gt.getPath());
		open(StrDefs.TRAINING);
		button("Run").doClick();
	}

	/** Trains through the dialog */
	private void train(int... values) throws Exception {
		startTraining(values);
		button(StrDefs.USE_DATA).doClick();
		waitRun();
	}

	private String[] classes() throws Exception {
		Instances header = (Instances) SerializationHelper.readAll(classifier.getPath())[1];
		String[] names = new String[header.numClasses()];
		for (int c = 0; c < names.length; c++)
			names[c] = header.classAttribute().value(c);
		return names;
	}

	/** Images to analyse in in/: two to label, one to leave out, one that is no image */
	private File analysisInput() throws Exception {
		File in = tmp.newFolder("in");
		write(new File(in, "a.tif"), null);
		write(new File(in, "b.tif"), null);
		write(new File(in, "b_skip.tif"), null);
		Files.write(new File(in, "notes.txt").toPath(), "hi".getBytes());
		Parameters.setPath(Key.IN_ANALYSIS, in.getPath());
		return in;
	}

	@Test
	public void trainingWritesClassifier() throws Exception {
		train(0, 1, 2);
		assertArrayEquals(new String[] { "ISL", "EXO", "BG" }, classes());

		// a dialog opened in training mode trains as well
		close();
		classifier.delete();
		new DialogTraining(new Parameters(), RunningMode.TRAINING);
		button("Run").doClick();
		button(StrDefs.USE_DATA).doClick();
		waitRun();
		assertArrayEquals(new String[] { "ISL", "EXO", "BG" }, classes());
	}

	/** Names of the files written to the output folder, sorted */
	private String[] written() {
		String[] names = out.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void analysisLabelsMatchingImages() throws Exception {
		train(0, 1, 2);
		analysisInput();
		button(StrDefs.ANALYSIS).doClick();
		type(button("Run").getTopLevelAncestor(), "But not", "skip");
		assertEquals("", Parameters.getPattern(Key.IN_ANALYSIS));
		run();
		assertArrayEquals(new String[] { "a_seg.tif", "b_seg.tif" }, written());
		ImagePlus result = IJ.openImage(new File(out, "b_seg.tif").getPath());
		assertEquals(8, result.getBitDepth());
		assertEquals(2, result.getProcessor().get(30, 20));
		assertEquals(0, result.getProcessor().get(3, 20));
	}

	@Test
	public void evaluationWritesProbabilities() throws Exception {
		train(0, 1, 2);
		analysisInput();
		button(StrDefs.EVALUATION).doClick();
		run();
		ImagePlus result = IJ.openImage(new File(out, "a_seg.tif").getPath());
		assertEquals(32, result.getBitDepth());
		assertEquals(3, result.getStackSize());
		assertEquals("ISL", result.getStack().getSliceLabel(1));
		assertTrue(result.getStack().getProcessor(1).getf(30, 20) > 0.5);
	}

	@Test
	public void sameFolderNeedsLabelPattern() throws Exception {
		File dir = tmp.newFolder("both");
		write(new File(dir, "a.tif"), new File(dir, "a_gt.tif"), 0, 1, 2);
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPath(Key.GT_DIR, dir.getPath());
		open(StrDefs.TRAINING);
		run();
		assertEquals(StrDefs.SAME_DIR_ERROR, IJ.getErrorMessage());
		assertFalse(classifier.exists());

		Parameters.setPattern(Key.GT_DIR, "_gt");
		button("Run").doClick();
		assertEquals(1, WindowManager.getImage("Training images").getStackSize());
		button(StrDefs.USE_DATA).doClick();
		waitRun();
		assertArrayEquals(new String[] { "ISL", "EXO", "BG" }, classes());
	}

	@Test
	public void cancelWritesNothing() throws Exception {
		startTraining(0, 1, 2);
		assertEquals(2, WindowManager.getImage("Training images").getOverlay().size());
		button(StrDefs.CANCEL_SEL).doClick();
		assertTrue(button("Run").isEnabled());
		assertNull(WindowManager.getImage("Training images"));
		Thread.sleep(500);
		assertFalse(classifier.exists());
	}

	@Test
	public void binaryLabelsTrainTwoClasses() throws Exception {
		train(0, 0, 1);
		assertArrayEquals(new String[] { "ISL", "BG" }, classes());
	}

	@Test
	public void analysisFallsBackToOldClassifier() throws Exception {
		train(0, 1, 2);
		analysisInput();
		Parameters.setPath(Key.OLD_CLASSIFIER_NAME, classifier.getPath());
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(tmp.getRoot(), "none.model").getPath());
		button(StrDefs.ANALYSIS).doClick();
		run();
		assertEquals(3, written().length);

		// a file that holds no classifier is reported and nothing is written
		Files.write(classifier.toPath(), "no classifier".getBytes());
		new File(out, "a_seg.tif").delete();
		run();
		assertTrue(IJ.getErrorMessage().startsWith(StrDefs.CLASSIFIER_ERROR));
		assertFalse(new File(out, "a_seg.tif").exists());
	}
}
