/*
 * Builds and shows the setup window where the user picks a running mode (analysis, training or
 * evaluation), the input folder, the classifier file and either a ground-truth label folder or an
 * output folder, with the chosen values kept through static Parameters accessors. The constructor
 * lays out the window, and the radio-button listeners then update the mode field and static flags,
 * swap the card panel and rekey the input pane. Pressing Run goes through actionPerformed. In
 * training mode it checks the classifier file, decides how ground truth is located, builds a
 * Processor, loads ground truth and image, then opens a confirmation dialog whose accept button
 * trains. In the other modes it builds a Processor and calls analyzer at once.
 */
package gui;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;
import IsletJ.util.ClassifierFile;

import gui.components.ButtonGrp;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ImageStatistics;

import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

/**
 * Setup GUI for running analysis.
 */
public class DialogTraining extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept only to hand to each Processor and to the path panes; paths themselves are read through
	 * static Parameters methods.
	 */
	private Parameters params;
	private JTextField patternLab = new JTextField();
	private boolean processData = true;
	private ImagePlus gt, img;
	private ImageStack[] imgResult;
	/**
	 * Replaced on every Run press; the confirmation dialog's listeners use whichever processor is
	 * current when they fire.
	 */
	private Processor processor;
	private ButtonGrp startinfo;
	private JButton startBtn = new JButton("Run"),
			saveBtn = new JButton("Save"),
			loadBtn = new JButton("Load"),
			infoBtn = new JButton("About");
	private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING),
			btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true),
			btnEvaluation = new JRadioButton(StrDefs.EVALUATION);
	/**
	 * Starts as ANALYSIS to match the preselected radio button; changed only by the radio
	 * listeners and read both on Run and when the confirmation is accepted.
	 */
	private RunningMode mode = RunningMode.ANALYSIS;
	
	/** show the image subject to training to remind which one we are dealing with */
	private void windowToFront( Parameters params ) {
			// The stored title is used only when no image is current; an empty stored title means
			// no window is raised.
			String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
			ImagePlus cur = WindowManager.getCurrentImage();
			// if an image is open get it's title
			if (cur != null) {
				String t = cur.getTitle();
				WindowManager.toFront((Frame) WindowManager.getWindow(t) );
			}
			// else use the title from when training was initiated
			else {
				// might have been closed on purpose or before
				if (!oldTitle.isEmpty())
					WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle) );
			}
			
	} /* windowToFront() */

	
	/** Confirm retrieved feature data */
	private void confirm( JButton startBtn ) {
		
		Frame f = null;
		// Non-modal with no owner, so setVisible returns at once and actionPerformed finishes
		// before the user decides; training happens later in the accept listener. Closing the
		// window acts like cancel: it re-enables Run and cancels the processor.
		final JDialog dialog = new JDialog(f, "Confirm data", false);
		dialog.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				startBtn.setEnabled(true);
				processor.cancel();
				super.windowClosing(e);
			}
		});
		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());		
		JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
		cp.add(l, BorderLayout.NORTH);
		// buttons to confirm or cancel
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		JButton yes = new JButton(StrDefs.USE_DATA );
		yes.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				dialog.dispose();
				// Mode is read at click time, so if the user switched modes while the dialog was
				// open, accepting only closes it.
				if (mode == RunningMode.TRAINING) {
					Instances set = processor.datasetForTraining();
					processor.wekaTrainer( set, startBtn );
				}
			}
		});
		p.add( yes );
		
		JButton no = new JButton(StrDefs.CANCEL_SEL );
		no.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				startBtn.setEnabled(true);
				processor.cancel();
				dialog.dispose();
			}
		});
		p.add( no );
		
		cp.add( p,  BorderLayout.SOUTH );
		dialog.pack();
	    dialog.setLocationRelativeTo( null );
		dialog.setVisible(true);
		dialog.toFront();
	}

	/** Check for pre-existing classifier */
	private boolean classCheckExist() {
		// Only tests that something exists at the configured classifier path, not that it is a
		// readable classifier.
		File cls = new File( Parameters.getPath(Key.CLASSIFIER_NAME) );
		return cls.exists();		
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
		// Only the Run button is registered with this listener; the About button has its own.
		if (e.getSource() == startBtn) { 
			// check for pre - existing classifier if we train
			if( mode == RunningMode.TRAINING ) {
				// overwriting check and dialog. if flag is set then dialog has been 
				// accepted already
				if(classCheckExist() && !Parameters.classifierConfirmed)
					ClassifierFile.checkFile(new File( Parameters.getPath(Key.CLASSIFIER_NAME) ));
				// either was accepted or no overwriting will take place, no need to check
				else
					Parameters.classifierConfirmed = true;
				
				// Training images and labels may share a folder only when a ground-truth pattern
				// tells them apart. For example, both paths "/data" with pattern "" gives an error
				// and returns with Run still enabled, while pattern "_gt" sets gtFromImageName.
				if ( Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) ) {
					if (Parameters.getPattern(Key.GT_DIR).equals("")) {
						IJ.error(StrDefs.SAME_DIR_ERROR);
						return;
					}
					else
						Parameters.gtFromImageName = true;
				}
				else
					Parameters.gtFromImageName = false;
				
				// Running with classifier OK
				if( Parameters.classifierConfirmed ) {
					// disable start button and check if there is an image
					startBtn.setEnabled(false);
					// Reached only when Parameters.classifierConfirmed is true; otherwise the
					// press ends after the checks without disabling Run.
					windowToFront( params );
			    					
			    	processor = new Processor( params, mode);
			    	gt = processor.getGT();
			    	
			    	ImageStatistics stats = gt.getStatistics();
			    	
			    	// Binary ground truth: 1 => islet, 0 => background
			    	if( stats.max == 1.0 ) {
			    		// A maximum of exactly 1 marks a binary mask, so the label map becomes
			    		// islet=1, background=0 with the exocrine entry dropped; a mask with
			    		// maximum 2 keeps the existing map.
			    		Parameters.gtMap.remove( Parameters.GT.EXO );
					    Parameters.gtMap.put( Parameters.GT.ISL, 1 );
					    Parameters.gtMap.put( Parameters.GT.BG, 0 );
			    	}
			    	
			    	// Must follow getGT, since the image is looked up from the ground truth just
			    	// loaded.
			    	img = processor.getImg(gt);
			    	
			    	// make sure that rois are overlaid
			    	processor.roisToOverlay( gt, img );
					// show dialog to inspect data confirm		    
			    	confirm( startBtn );
				}
			}
			else {
				// Analysis and evaluation never take ground truth from image names, so the flag is
				// forced off while the Processor runs and is restored afterwards for a later
				// training run.
				boolean saveGTFlag = Parameters.gtFromImageName;
				Parameters.gtFromImageName = false;
				windowToFront( params );
		    	processor = new Processor( params, mode );
		    	img = processor.getImg( null );
		    	processor.analyzer( startBtn );
		    	Parameters.gtFromImageName = saveGTFlag;
			}
		}
	}

	
	/** Setup GUI */
	public DialogTraining(Parameters params, RunningMode defaultMode)	{
	    this.params = params;
	    try {
	        // Components created between this call and the switch back below get the
	        // cross-platform look; a failure only prints the stack trace.
	        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
	    }
	    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
	        ex.printStackTrace();
	    }
		PathSelectionPane fileDirSel;
		// The visible window is this separate dialog, while the DialogTraining instance holds the
		// state and listens to Run.
		final JDialog trainingPane = new JDialog();
		trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push",""));
		trainingPane.setTitle( "IsletJ" );		
		
		// Gives the radio buttons mutual exclusion; the ButtonGrp built below is what gets added
		// to the window.
		ButtonGroup modeSelRadio = new ButtonGroup();
		modeSelRadio.add( btnAnalysis );
		modeSelRadio.add( btnTraining );
		modeSelRadio.add( btnEvaluation );
	
	    // mode selection
		ButtonGrp modeSel = new ButtonGrp();
		modeSel.add( btnAnalysis );
		modeSel.add( btnTraining );
		modeSel.add( btnEvaluation );
		trainingPane.add( modeSel );
		// The input pane is built once for the starting mode; later mode switches only rekey it
		// with setKey.
		Key key = defaultMode == RunningMode.ANALYSIS ? Key.IN_ANALYSIS : Key.IN_TRAINING;
		if( defaultMode == RunningMode.ANALYSIS )
			fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, key,
				"Pattern", "", false, "But not" );
		else
			fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER,
				key, "", "", false );
		trainingPane.add( fileDirSel );
		// classifier
		PathSelectionPane classifierSel = 
				new PathSelectionPane(params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME,
						 StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
		
		trainingPane.add(classifierSel);	
		
		// Switch between ground truth label (mode==RunningMode.TRAINING) dialog
		// and output dialog (mode==RunningMode.ANALYSIS)
		final CardLayout cards = new CardLayout();		
		// The label pane is added first and the output pane last, which is what cards.first and
		// cards.last rely on.
		final JPanel panels = new JPanel(cards);
		
		// ground truth directory / pattern
		PathSelectionPane labelDirSel = 
				new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, 
						StrDefs.LABEL_PATH_TOOLTIP, false );
		panels.add( labelDirSel );
		// output directory
		PathSelectionPane resultDirSel = 
				new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER, Key.OUTPUT, 
						"File suffix", StrDefs.OUTPUT_PATH_TIP, false);
		
		panels.add( resultDirSel );
		
		
		trainingPane.add( panels );
		
		// Shows the output card for analysis and the label card otherwise.
		if( defaultMode == RunningMode.ANALYSIS ) {
			cards.last(panels);
		}
		else {
			cards.first(panels);
		}
		
		// Loading and saving settings isn't implemented yet.
		ButtonGrp saveload = new ButtonGrp();
		saveload.hSetup(saveBtn,loadBtn);
		trainingPane.add( saveload );
		
		// switch back to the system look and feel
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		
		startBtn.setBackground(Color.GREEN);
		startinfo = new ButtonGrp();
		startBtn.addActionListener(this);
		infoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				IJ.showMessage("About", StrDefs.ABOUT);
			}
		});
		startinfo.vSetup(startBtn, infoBtn);
	
		trainingPane.add( startinfo );
		
		trainingPane.pack();
		// The window is shown before the mode listeners exist; they are attached right after, and
		// doClick at the end depends on them.
		trainingPane.setVisible(true);

		btnAnalysis.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.ANALYSIS;
				Parameters.classifierOwriteCheck = false;
				Parameters.resizeOnRead = false;
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
				// Prefers the current classifier path and falls back to the previously chosen one,
				// so a training target that was never written still leaves analysis with the older
				// file.
				File newClasf = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
				File oldClasf = new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
						
				if(	newClasf.exists() || oldClasf.exists() )
					classifierSel.setPath(
							newClasf.exists() ? Key.CLASSIFIER_NAME :
								Key.OLD_CLASSIFIER_NAME);
				else
					IJ.error("You have to select an existing classifier!");
				
				fileDirSel.setKey(Key.IN_ANALYSIS);
				cards.last(panels);
			}
		});
		
		btnTraining.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.TRAINING;
				// With the overwrite check on, the classifier pane's chooser opens as a save
				// dialog, so a not-yet-existing classifier file can be named.
				Parameters.classifierOwriteCheck = true;
				Parameters.resizeOnRead = true;

				fileDirSel.setKey(Key.IN_TRAINING);
				classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
				cards.first(panels);
			}
		});
		
		btnEvaluation.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Evaluation keeps whichever card, input key and classifier title the previous
				// mode left in place.
				mode = RunningMode.EVALUATION;
				Parameters.classifierOwriteCheck = false;
				Parameters.resizeOnRead = false;
			}
		});
		
		// Start in training mode when asked, as if its button had been clicked.
		if( defaultMode == RunningMode.TRAINING )
			btnTraining.doClick();
						
	}

	
}
