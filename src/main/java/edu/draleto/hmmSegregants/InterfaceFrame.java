/*
 * Builds a Swing form that collects an input file, its format, parent sample names, an output
 * directory and optional numeric settings, then runs the matching VariantsFileAdapter on the input
 * file when Submit is pressed. The two Choose buttons store absolute paths in fields that the
 * Submit handler reads later, so those fields are the state the listeners share. The Submit
 * handler checks required values, configures the adapter, parses the optional numbers and calls
 * process only if every parse succeeded, reporting the outcome in the messages label.
 */
package edu.draleto.hmmSegregants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class InterfaceFrame extends JFrame {
	/**
	 * The Submit handler compares the selected combo item against these same constants to choose
	 * the adapter, so each entry and its constant must stay identical.
	 */
	public static final String FORMAT_VCF_POOLS = "VCF Pools";
	public static final String FORMAT_VCF_IND = "VCF Individual Segregants";
	public static final String FORMAT_LASERGENE = "Lasergene";
	
	/**
	 * Set only by the input Choose button; it stays null until a file is approved, and Submit
	 * reports null or empty as an error.
	 */
	private String inputFile;
	private JLabel labInputFile = new JLabel();
	/**
	 * Kept as a field so each click reuses the same chooser, which keeps its current directory
	 * between openings.
	 */
	JFileChooser fcInputFile = new JFileChooser();

	private JComboBox boxFormat = new JComboBox();

	private JTextField textStrongParent = new JTextField();
	private JTextField textWeakParent = new JTextField();
	
	private String outputDirectory = null;
	private JLabel labOutputDir = new JLabel();
	JFileChooser fcOutputDir = new JFileChooser();
	
	private JTextField textAlphaP = new JTextField();
	private JTextField textMinCoverage = new JTextField();
	private JTextField textMaxCoverage = new JTextField();

	private JLabel labMessages = new JLabel();
	
	private static final long serialVersionUID = 1L;

	public InterfaceFrame() {
		setLayout(new BorderLayout(10, 10));
		setTitle("HMM segregants");

		JPanel pWest = new JPanel();
		// The west, center and east panels each use a 9-row grid, so row n of each column lines
		// up; adding or removing a row in one panel needs the same change in the other two.
		pWest.setLayout(new GridLayout(9, 1, 10, 10));
		pWest.add(new JLabel("* Input file: "));
		pWest.add(new JLabel("* Format: "));
		pWest.add(new JLabel("* Strong parent: "));
		pWest.add(new JLabel("Weak parent: "));
		pWest.add(new JLabel("* Output directory: "));
		pWest.add(new JLabel("Alpha Phenotype: "));
		pWest.add(new JLabel("Min Coverage for pools: "));
		pWest.add(new JLabel("Max Coverage for pools: "));
		pWest.add(new JLabel("Messages: "));
		add(pWest, BorderLayout.WEST);

		JPanel pCenter = new JPanel();
		pCenter.setLayout(new GridLayout(9, 1, 10, 10));
		pCenter.add(labInputFile);
		boxFormat.addItem(FORMAT_VCF_POOLS);
		boxFormat.addItem(FORMAT_VCF_IND);
		boxFormat.addItem(FORMAT_LASERGENE);
		pCenter.add(boxFormat);
		pCenter.add(textStrongParent);
		pCenter.add(textWeakParent);
		pCenter.add(labOutputDir);
		pCenter.add(textAlphaP);
		pCenter.add(textMinCoverage);
		pCenter.add(textMaxCoverage);
		pCenter.add(labMessages);
		add(pCenter, BorderLayout.CENTER);
		
		JPanel pEast = new JPanel();
		// The east column has buttons only in rows 1 and 5 (input file and output directory);
		// empty labels fill the other seven rows so each button sits beside its field.
		pEast.setLayout(new GridLayout(9, 1, 10, 10));
		JButton butInputFile = new JButton("Choose");
		butInputFile.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				int returnVal = fcInputFile.showOpenDialog(InterfaceFrame.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					inputFile = fcInputFile.getSelectedFile().getAbsolutePath();
					labInputFile.setText(inputFile);
				}
			}
		});
		pEast.add(butInputFile);
		pEast.add(new JLabel());
		pEast.add(new JLabel());
		pEast.add(new JLabel());
		JButton butOutputDir = new JButton("Choose");
		// The output chooser accepts only directories, so getSelectedFile yields the folder
		// itself.
		fcOutputDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		butOutputDir.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				int returnVal = fcOutputDir.showOpenDialog(InterfaceFrame.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					outputDirectory = fcOutputDir.getSelectedFile().getAbsolutePath();
					labOutputDir.setText(outputDirectory);
				}
			}
		});
		pEast.add(butOutputDir);
		pEast.add(new JLabel());
		pEast.add(new JLabel());
		pEast.add(new JLabel());
		pEast.add(new JLabel());
		add(pEast, BorderLayout.EAST);
		
		
		JPanel pButtons = new JPanel();
		JButton butSubmit = new JButton("Submit");
		butSubmit.setPreferredSize(new Dimension(100, 50));
		butSubmit.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Required values are checked in form order, and the first missing one returns
				// early with its message before any adapter is built.
				if(inputFile == null || inputFile.length() == 0) {
					labMessages.setText("Error. Input file required");
					return;
				}
				if(textStrongParent.getText() == null || textStrongParent.getText().length() == 0) {
					labMessages.setText("Error. Strong parent required");
					return;
				}
				if(outputDirectory == null || outputDirectory.length() == 0) {
					labMessages.setText("Error. Output directory required");
					return;
				}
				VariantsFileAdapter adapter;
				// Any selection other than the two VCF entries falls through to the Lasergene
				// adapter.
				if(FORMAT_VCF_POOLS.equals(boxFormat.getSelectedItem())) {
					adapter = new NGSEPVCFFileAdapter();
				} else if(FORMAT_VCF_IND.equals(boxFormat.getSelectedItem())) {
					adapter = new RawVCFFileAdapter();
					// The individual-segregants choice uses the same raw VCF reader and differs
					// only by this flag.
					adapter.setIndSegSequenced(true);
				} else {
					adapter = new LasergeneAdapter();
				}
				adapter.setOutputDirectory(outputDirectory);
				adapter.setStrongParent(textStrongParent.getText());
				// Optional fields are applied only when non-empty; otherwise the adapter keeps
				// whatever value it already holds.
				if(textWeakParent.getText() != null && textWeakParent.getText().length() > 0) {
					adapter.setWeakParent(textWeakParent.getText());
				}
				// A bad number clears run, but parsing goes on, so each faulty field prints its
				// stack trace and the label ends up showing the last error. For example, alpha 'x'
				// with min coverage '5' still sets the min coverage but skips process.
				boolean run = true;
				
				if(textAlphaP.getText() != null && textAlphaP.getText().length() > 0) {
					try {
						adapter.setAlphaP(Double.parseDouble(textAlphaP.getText().trim()));
					} catch (NumberFormatException e) {
						labMessages.setText("Error: "+e.getMessage());
						e.printStackTrace();
						run = false;
					}
				}
				if(textMinCoverage.getText() != null && textMinCoverage.getText().length() > 0) {
					try {
						adapter.setMinPoolCoverage(Integer.parseInt(textMinCoverage.getText().trim()));
					} catch (NumberFormatException e) {
						labMessages.setText("Error: "+e.getMessage());
						e.printStackTrace();
						run = false;
					}
				}
				if(textMaxCoverage.getText() != null && textMaxCoverage.getText().length() > 0) {
					try {
						adapter.setMaxPoolCoverage(Integer.parseInt(textMaxCoverage.getText().trim()));
					} catch (NumberFormatException e) {
						labMessages.setText("Error: "+e.getMessage());
						e.printStackTrace();
						run = false;
					}		
				}
				// process runs inside the click handler, so the label changes to finished, or to
				// the IOException message, only after it returns.
				if(run) {
					try {
						adapter.process(inputFile);
						labMessages.setText("Process finished");
					} catch (IOException e) {
						labMessages.setText("Error: "+e.getMessage());
						e.printStackTrace();
					}
				}
			}
		});
		pButtons.add(butSubmit);
		add(pButtons, BorderLayout.SOUTH);
		
	}

	public static void main(String[] args) {
		InterfaceFrame frame = new InterfaceFrame();
		frame.setSize(1400, 600);
		// Closing the window ends the program.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

}
