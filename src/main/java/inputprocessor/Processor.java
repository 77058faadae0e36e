package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.Parameters.GT;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.Opener;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.ThresholdToSelection;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.Utils;

/**
 * Reads the images and their labels, builds the training data, trains the
 * classifier and applies it.
 */
public class Processor {
	/** Gaussian smoothing of the pixel features */
	private static final double[] SIGMAS = { 2, 4, 8 };
	/** Most pixels of a class taken from a slice */
	private static final int SAMPLES = 1000;
	/** Outline colour of each class, by GT order */
	private static final Color[] COLOURS = { Color.RED, Color.YELLOW, Color.CYAN };
	private RunningMode mode;
	private Key inKey;
	private ImagePlus gt, img;
	private List<ImagePlus> images = new ArrayList<>();

	public Processor(Parameters params, RunningMode mode) {
		this.mode = mode;
		inKey = mode == RunningMode.TRAINING ? Key.IN_TRAINING : Key.IN_ANALYSIS;
	}

	/**
	 * Opens the images of the folder stored under key whose names contain its
	 * pattern and not exclude ("" excludes none), in name order; files that
	 * are no images are skipped, text files too, which ImageJ would read as
	 * text images.
	 */
	private static List<ImagePlus> open(Key key, String exclude) {
		List<ImagePlus> list = new ArrayList<>();
		File[] files = new File(Parameters.getPath(key)).listFiles();
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			ImagePlus imp = f.isFile() && name.contains(Parameters.getPattern(key))
					&& (exclude.isEmpty() || !name.contains(exclude))
					&& new Opener().getFileType(f.getPath()) != Opener.JAVA_OR_TEXT ? IJ.openImage(f.getPath()) : null;
			if (imp != null)
				list.add(imp);
		}
		return list;
	}

	/** Adds a slice to stack (made at the slice's size when null), scaled to its size with resizeOnRead */
	private static ImageStack add(ImageStack stack, ImageProcessor ip, String label) {
		if (stack == null)
			stack = new ImageStack(ip.getWidth(), ip.getHeight());
		if (Parameters.resizeOnRead)
			ip = ip.resize(stack.getWidth(), stack.getHeight());
		stack.addSlice(label, ip);
		return stack;
	}

	/** Label images of the ground truth folder, one slice each, labelled with the file name */
	public ImagePlus getGT() {
		ImageStack stack = null;
		for (ImagePlus imp : open(Key.GT_DIR, "")) {
			ImageProcessor ip = imp.getProcessor().convertToByteProcessor(false);
			ip.setInterpolationMethod(ImageProcessor.NONE);
			stack = add(stack, ip, imp.getTitle());
		}
		gt = new ImagePlus("Labels", stack);
		return gt;
	}

	/**
	 * With labels: their training images, stacked and shown. Without: reads
	 * the images to analyse and returns the first.
	 */
	public ImagePlus getImg(ImagePlus gt) {
		if (gt == null) {
			for (ImagePlus imp : open(inKey, Parameters.getPattern(Key.GT_DIR))) {
				imp.setProcessor(imp.getProcessor().convertToRGB());
				images.add(imp);
			}
			return images.isEmpty() ? null : images.get(0);
		}
		ImageStack labels = gt.getStack();
		ImageStack stack = new ImageStack(gt.getWidth(), gt.getHeight());
		for (int s = 1; s <= labels.getSize(); s++) {
			String name = labels.getSliceLabel(s);
			// images and labels in one folder: the label's name less its pattern
			if (Parameters.gtFromImageName)
				name = name.replace(Parameters.getPattern(Key.GT_DIR), "");
			ImagePlus imp = IJ.openImage(new File(Parameters.getPath(inKey), name).getPath());
			add(stack, imp.getProcessor().convertToRGB(), name);
		}
		img = new ImagePlus("Training images", stack);
		img.show();
		Parameters.getData(Key.IN_TRAINING).setOldTitle(img.getTitle());
		return img;
	}

	/** Outlines the regions of each class but background on img, a colour a class */
	public void roisToOverlay(ImagePlus gt, ImagePlus img) {
		Overlay overlay = new Overlay();
		for (int s = 1; s <= gt.getStackSize(); s++) {
			ImageProcessor ip = gt.getStack().getProcessor(s);
			for (GT cls : Parameters.gtMap.keySet()) {
				if (cls == GT.BG)
					continue;
				int value = Parameters.gtMap.get(cls);
				ip.setThreshold(value, value, ImageProcessor.NO_LUT_UPDATE);
				Roi roi = new ThresholdToSelection().convert(ip);
				if (roi == null)
					continue;
				roi.setStrokeColor(COLOURS[cls.ordinal()]);
				roi.setPosition(s);
				overlay.add(roi);
			}
		}
		img.setOverlay(overlay);
	}

	/** Features of each pixel: red, green and blue, raw and smoothed */
	private static float[][] features(ImageProcessor ip) {
		float[][] features = new float[3 * (SIGMAS.length + 1)][];
		int k = 0;
		for (int c = 0; c < 3; c++) {
			FloatProcessor channel = ((ColorProcessor) ip).toFloat(c, null);
			features[k++] = (float[]) channel.getPixels();
			for (double sigma : SIGMAS) {
				FloatProcessor smooth = (FloatProcessor) channel.duplicate();
				new GaussianBlur().blurGaussian(smooth, sigma);
				features[k++] = (float[]) smooth.getPixels();
			}
		}
		return features;
	}

	/** A reproducible sample of at most SAMPLES pixels a class from each slice */
	public Instances datasetForTraining() {
		ArrayList<Attribute> attributes = new ArrayList<>();
		for (String c : new String[] { "red", "green", "blue" }) {
			attributes.add(new Attribute(c));
			for (double sigma : SIGMAS)
				attributes.add(new Attribute(c + " sigma " + sigma));
		}
		List<GT> classes = new ArrayList<>(Parameters.gtMap.keySet());
		List<String> names = new ArrayList<>();
		for (GT cls : classes)
			names.add(cls.name());
		attributes.add(new Attribute("class", names));
		Instances set = new Instances("islets", attributes, 0);
		set.setClassIndex(attributes.size() - 1);
		Random random = new Random(1);
		for (int s = 1; s <= gt.getStackSize(); s++) {
			float[][] f = features(img.getStack().getProcessor(s));
			ImageProcessor labels = gt.getStack().getProcessor(s);
			for (int c = 0; c < classes.size(); c++) {
				int value = Parameters.gtMap.get(classes.get(c));
				List<Integer> pixels = new ArrayList<>();
				for (int p = 0; p < f[0].length; p++)
					if (labels.get(p) == value)
						pixels.add(p);
				Collections.shuffle(pixels, random);
				for (int p : pixels.subList(0, Math.min(SAMPLES, pixels.size()))) {
					double[] values = new double[f.length + 1];
					for (int k = 0; k < f.length; k++)
						values[k] = f[k][p];
					values[f.length] = c;
					set.add(new DenseInstance(1, values));
				}
			}
		}
		return set;
	}

	/** Trains a random forest on set in the background and writes it with the set's header */
	public void wekaTrainer(final Instances set, final JButton startBtn) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = Parameters.getPath(Key.CLASSIFIER_NAME);
				try {
					RandomForest forest = new RandomForest();
					forest.buildClassifier(set);
					SerializationHelper.writeAll(path, new Object[] { forest, new Instances(set, 0) });
					IJ.showStatus(StrDefs.TRAINED + path);
				}
				catch (Exception e) {
					IJ.error(e.toString());
				}
				startBtn.setEnabled(true);
			}
		}).start();
	}

	/** Drops the run: closes the images it showed */
	public void cancel() {
		if (img != null) {
			img.changes = false;
			img.close();
		}
	}

	/** Classifies the images read in the background and writes the results */
	public void analyzer(final JButton startBtn) {
		startBtn.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = Parameters.getPath(Key.CLASSIFIER_NAME);
				if (!new File(path).exists())
					path = Parameters.getPath(Key.OLD_CLASSIFIER_NAME);
				try {
					Object[] read = SerializationHelper.readAll(path);
					classify((Classifier) read[0], (Instances) read[1]);
					IJ.showStatus(StrDefs.DONE + Parameters.getPath(Key.OUTPUT));
				}
				catch (Exception e) {
					IJ.error(StrDefs.CLASSIFIER_ERROR + path + "\n" + e);
				}
				startBtn.setEnabled(true);
			}
		}).start();
	}

	/**
	 * Writes for each image its label image (analysis) or a stack of class
	 * probabilities (evaluation).
	 */
	private void classify(Classifier classifier, Instances header) throws Exception {
		Attribute classes = header.classAttribute();
		int[] values = new int[classes.numValues()];
		for (int c = 0; c < values.length; c++)
			values[c] = Parameters.gtMap.get(GT.valueOf(classes.value(c)));
		DenseInstance pixel = new DenseInstance(header.numAttributes());
		pixel.setDataset(header);
		for (ImagePlus imp : images) {
			int w = imp.getWidth(), h = imp.getHeight();
			float[][] f = features(imp.getProcessor());
			float[][] probabilities = new float[values.length][w * h];
			byte[] labels = new byte[w * h];
			for (int p = 0; p < labels.length; p++) {
				for (int k = 0; k < f.length; k++)
					pixel.setValue(k, f[k][p]);
				double[] d = classifier.distributionForInstance(pixel);
				for (int c = 0; c < values.length; c++)
					probabilities[c][p] = (float) d[c];
				labels[p] = (byte) values[Utils.maxIndex(d)];
			}
			ImageStack result = new ImageStack(w, h);
			if (mode == RunningMode.ANALYSIS)
				result.addSlice(imp.getTitle(), new ByteProcessor(w, h, labels));
			else
				for (int c = 0; c < values.length; c++)
					result.addSlice(classes.value(c), new FloatProcessor(w, h, probabilities[c]));
			String name = imp.getTitle().replaceFirst("\\.[^.]*$", "") + Parameters.getPattern(Key.OUTPUT) + ".tif";
			IJ.saveAsTiff(new ImagePlus(name, result), new File(Parameters.getPath(Key.OUTPUT), name).getPath());
		}
	}
}
