/*
 * Drives the frame through its widgets. It picks the input export and the output folder with the
 * file choosers, then sets the format, the weak parent and a padded alpha. It submits once without
 * a strong parent, expecting an error and an empty output folder, and once with P1, expecting the
 * pool file that the adapter test checks. Widgets are found by their position in the BorderLayout
 * regions, so reordering the frame's components breaks the test.
 */
package edu.draleto.hmmSegregants;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real window; it needs a display (the README runs the tests under xvfb-run).
 */
public class InterfaceFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private InterfaceFrame frame;

	@After
	public void dispose() throws Exception {
		if(frame != null) SwingUtilities.invokeAndWait(frame::dispose);
	}

	/**
	 * Presses the Choose button, waits for its file chooser to open and approves the file in it.
	 */
	private static void choose(JButton button, JFileChooser chooser, File file) throws Exception {
		// The click is queued rather than awaited, since the chooser it opens can hold the event
		// thread until it is approved.
		SwingUtilities.invokeLater(button::doClick);
		// Polls at most 500 times at 20 ms each, about 10 s, for the dialog to show.
		for(int i = 0; i < 500 && !chooser.isShowing(); i++) {
			Thread.sleep(20);
		}
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Flushes the events queued when the dialog closes, before the caller goes on.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void submitRunsTheChosenAdapter() throws Exception {
		File export = folder.newFile("export.txt");
		LasergeneAdapterTest.writeExport(export);
		File outDir = folder.newFolder("out");
		SwingUtilities.invokeAndWait(() -> {
			frame = new InterfaceFrame();
			frame.setSize(1400, 600);
			frame.setVisible(true);
		});
		Container content = frame.getContentPane();
		BorderLayout layout = (BorderLayout)content.getLayout();
		Container east = (Container)layout.getLayoutComponent(BorderLayout.EAST);
		Container center = (Container)layout.getLayoutComponent(BorderLayout.CENTER);
		JButton submit = (JButton)((Container)layout.getLayoutComponent(BorderLayout.SOUTH)).getComponent(0);
		choose((JButton)east.getComponent(0), frame.fcInputFile, export);
		choose((JButton)east.getComponent(4), frame.fcOutputDir, outDir);
		JLabel messages = (JLabel)center.getComponent(8);
		JTextField strongParent = (JTextField)center.getComponent(2);
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>)center.getComponent(1)).setSelectedItem(InterfaceFrame.FORMAT_LASERGENE);
			((JTextField)center.getComponent(3)).setText("P2");
			((JTextField)center.getComponent(5)).setText(" 10 ");
			submit.doClick();
		});
		// These checks run right after invokeAndWait returns, so they need the submit handler to
		// finish its work during the click.
		assertEquals("Error. Strong parent required", messages.getText());
		assertEquals(0, outDir.list().length);
		SwingUtilities.invokeAndWait(() -> {
			strongParent.setText("P1");
			submit.doClick();
		});
		assertEquals("Process finished", messages.getText());
		// The true flag also checks the allele columns, with each site turned to the strong
		// parent's allele.
		LasergeneAdapterTest.checkPoolOutput(LasergeneAdapterTest.readOutput(new File(outDir, "Pool_HMM.out")), true);
	}
}
