package gui.components;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.StrDefs;
import IsletJ.util.ClassifierFile;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/** 
 * Class representing a path selection widget from the GUI, with optional
 * pattern fields.
 */
public class PathSelectionPane extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Preferred width of the path field, in columns.
	 */
	private final int dirFieldWidth = 30;
	private boolean getPath = true, fileSel = false;
	private Parameters params;
	private JTextField pathField, pattInField,pattExField;
	private JLabel pattInLabel;
	private String titleStr;
	private JLabel title;
	private Key key, keyGT;
	
	/**
	 * Constructor of the  class
	 * @param params Reference to the parameters object for path setting
	 * @param titleStr name of the input or output path
	 * @param key Path parameter key
	 * @param pathToolTip tooltip for path field
	 * @param fileSel specifies selection of filename (input or output)
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key,
			String pathToolTip, boolean fileSel) {
		// Defaults to the label "Pattern" and no exclusion field.
		this(params, titleStr, key, "Pattern", pathToolTip, fileSel, "");
	} // PathSelectionPane()
	
	public PathSelectionPane(Parameters params, String titleStr, Key key,
			String pattern, String pathTiptext, boolean fileSel ){
		this( params, titleStr, key, pattern, pathTiptext, fileSel, "" );
	}
	
	/**
	 * Adds a label and a text field as one row of this pane and returns the field. The field
	 * starts with the pattern stored under the given key.
	 */
	private JTextField patternFieldSetup( String pattern, Key key ) {
		JPanel panel = new JPanel();
		panel.setBorder(new CompoundBorder());
		panel.setLayout(new MigLayout("ins 0", "", ""));
		pattInLabel = new JLabel( pattern );
		panel.add(pattInLabel,"");
		if ( key == Key.GT_DIR ) {
			keyGT = Key.GT_DIR;
		}
		
		// text field
		JTextField field = new JTextField();
		field.setText(Parameters.getPattern(key));
		field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
		panel.add( field, "growx, span, push, wrap");
		add( panel, "wrap, span, push, growx");
		return field;
	}

	/** Version with exclusion pattern
	 * @param params
	 * @param titleStr
	 * @param key
	 * @param pattern
	 * @param pathTiptext
	 * @param fileSel
	 * @param exPatt label of the exclusion pattern field, empty for none
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key,
			String pattern, String pathTiptext, boolean fileSel, String exPatt ) {
		this.params = params;
		this.titleStr = titleStr;
		this.key = key;
		this.fileSel = fileSel;
		if(titleStr == StrDefs.CLASSIFIER_WRITE || titleStr == StrDefs.CLASSIFIER_READ)
			getPath = false;
		setLayout(new MigLayout("", "[][grow, fill]"));
		pathField = new JTextField(dirFieldWidth);
		pathField.setToolTipText(pathTiptext);		
		// File panes choose a single file; all others choose a directory.
		if(fileSel) 
			pathField.addMouseListener(fileListener);
		else 
			pathField.addMouseListener(pathListener);
		fileSelectSetup(pathField, key);
		title = new JLabel(titleStr);
		add(title, "growx, span 2, push, wrap");
		add(pathField, "span 2, growx, push, wrap");

		// Pattern fields exist only on directory panes.
		if( !fileSel ) {

			pattInField = patternFieldSetup(pattern, key);
			textFocusSetup(pattInField, pattInListener);
			// exclude pattern
			if ( exPatt != "" ) {
				// The exclusion field is created with Key.GT_DIR, so its initial text is the
				// pattern stored under GT_DIR.
				pattExField = patternFieldSetup(exPatt, Key.GT_DIR);
				textFocusSetup( pattExField, pattExListener );
			}
		}
	}
	
	/**
	 * Set the Parameters key for the path
	 * @param key to retrieve the file/path through
	 */
	public void setKey( Key key ) {
		// Reloads the path and pattern text from the values stored under the new key. Requires a
		// pane built with fileSel false, since only those have a pattern field.
		this.key = key;
		fileSelectSetup(pathField, key);
		String str = Parameters.getPattern(key);
		pattInField.setText( str );
	}

	/**
	 * Set the displayed title
	 * @param titleStr string to set as title
	 */
	public void setTitle( String titleStr ) {
		title.setText( titleStr );
		this.titleStr = titleStr;
	}
	
	/**
	 * Only triggers a fileSelectionSetup, showing the path stored under the given key.
	 */
	public void setPath( Key key ) {
		// The key itself is unchanged, so later chooser selections are still stored under the
		// current key.
		fileSelectSetup( pathField, key );
	}
	
	private void click( MouseEvent e, boolean getPath ){
		// use current path if it is a directory
		// else use its parent directory
		boolean cancelled = false;

		try {
			// The chooser uses the cross-platform look; this method does not restore the previous
			// one.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}

		JFileChooser chooser = new JFileChooser(); 

		// Empty text gives a File with no parent, so the chooser starts in its default directory.
		File pfile = new File(pathField.getText());
			if (pfile.exists() && pfile.isDirectory() )
		    	chooser.setCurrentDirectory(pfile);
		    else {
		    	//Directory does (no longer?) exists. let's move a level up
		    	chooser.setCurrentDirectory(pfile.getParentFile());		    	
		    }
		    chooser.setDialogTitle(titleStr);
			setImageFileFilter(chooser);
		    chooser.setAcceptAllFileFilterUsed(true);
		    chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		    if (getPath) {
		    	chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);  
		    } 
		    else {
		    	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    }
		    JTextField src = (JTextField) e.getSource();
		    String path = "";
		    // keep opening filechooser until a valid path was chosen or the user cancels
		    while( path.isEmpty() && !cancelled ) {
		    	// The save dialog appears only on file panes while the overwrite check is on,
		    	// which the training mode switch enables. An ERROR_OPTION result is neither
		    	// approve nor cancel, so the loop reopens the chooser.
		    	int chooserOutput = Parameters.classifierOwriteCheck && fileSel ? 
		    		chooser.showSaveDialog(chooser) : chooser.showOpenDialog(chooser);
	    		    // only do something if a selection was approved
				    if (chooserOutput == JFileChooser.APPROVE_OPTION) {	
				    	File file = chooser.getSelectedFile(); 
				    	if( getPath ) {
				    		if (file.isFile()) {
				    			// a selected file stands for its parent directory
				    			path = file.getParent();
				    		}
				    		else { // Assume file is a directory.
				    			path = file.toString();
				    		}				    		
				    	}
						else { // We might be asked for a classifier						
							// An empty result rejects the file and reopens the chooser.
							path = ClassifierFile.checkFile(file);
						}
						
						if( !path.isEmpty() ) {	
								// keep the previous text, used as old classifier path
								String oldPath = src.getText();
								src.setText(path);
								// The path is stored under the key current at click time.
								Parameters.setPath(key, path);
								// setDefaultDirectory is static so plugins opened through GUI
								// start at correct directory; a file stands for its folder.
				    			OpenDialog.setDefaultDirectory(getPath ? path : new File(path).getParent());
				    			// The old classifier path is kept so analysis mode can fall back
				    			// to it.
				    			if( key == Key.CLASSIFIER_NAME ) { // classifier only
				    				Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
				    			}
						} 
					}
				    // user has cancelled file chooser
					else if (chooserOutput == JFileChooser.CANCEL_OPTION ) {	
						cancelled = true;
					}
		    }
	} // click()

	/** 
	 * Mouse event for the path text field
	 * */
		public MouseInputAdapter pathListener = new MouseInputAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				click(e, true);
			}
		};
		
	/**Event for text field */
		public FocusAdapter pattInListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				JTextField src = (JTextField) e.getSource();
				String text = src.getText();
				// The pattern is saved only on focus loss, under the key current at that moment;
				// after setKey it goes to the new key.
				Parameters.setPattern(key, text);
			}

		};

		public FocusAdapter pattExListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				JTextField src = (JTextField) e.getSource();
				String text = src.getText();
				Parameters.setPattern(Key.GT_DIR, text);
			}

		};
		
	private void textFocusSetup( JTextField obj, FocusListener listener ) {
		obj.addFocusListener(listener);
	}

	/**
	 * Mouse event for the file text field
	 * */
	public MouseInputAdapter fileListener = new MouseInputAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				click(e, false);
			}
		};

		private void fileSelectSetup(JTextField obj, Key key) {
			obj.setText(Parameters.getPath(key));
		}
		
		/**File filter */
		private void setImageFileFilter(JFileChooser chooser) {
			// These filters are only options; the all-files filter chosen in click() stays the
			// default.
			FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
			chooser.addChoosableFileFilter(filter);
			filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
			chooser.addChoosableFileFilter(filter);
			filter = new FileNameExtensionFilter("PNG file", "png");
			chooser.addChoosableFileFilter(filter);
		}
		

} // class PathSelectionPane
