package IsletJ;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/** ImageJ command "Islet Segmentation": opens the setup dialog. */
public class Islet_Segmentation implements PlugIn {

	/** Opens the dialog in analysis mode, the mode its radio buttons start with. */
	@Override
	public void run(String arg) {
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
	}
}
