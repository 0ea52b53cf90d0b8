package fr.ac6.mcu.debug.ui;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants.ResetMode;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.engine.interpreter.MCUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.setup.MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode;
import fr.ac6.mcu.debug.openocd.setup.MCUDebugOpenOCDSetupManagerFactory;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.openocd.variables.MCUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.stlinkclient.STLinkTcpClient;
import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.ManagerSTLinkCheckboxTableViewer;
import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.ManagerSTLinkCheckboxTableViewer.STLinkEventListener;
import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.model.STLinkModel;
import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.model.STLinkModelProvider;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDeviceLegacy;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.cdt.debug.gdbjtag.ui.GDBJtagImages;
import org.eclipse.cdt.debug.gdbjtag.ui.Messages;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import tcl.lang.TclException;

/**
 * Besides the standard tab callbacks, implements the IMxUDebuggerTab hooks, so other code can
 * reach the script generator, variable resolver and interpreter through this tab and can notify it
 * when the tab group applies or a launch configuration is removed.
 */
public class MCUDebuggerTab extends AbstractLaunchConfigurationTab
		implements IMxUDebuggerTab {

	// Constants
	private static final String TAB_ID = "fr.ac6.mcu.debug.launch.debuggerTab"; //$NON-NLS-1$
	/**
	 * Attribute key, built from the tab id, under which performApply stores the id of the single
	 * checked STLinkModel; refreshManager reads it back so the same entry is checked again after a
	 * refresh.
	 */
	private static final String STLINK_SELECTED = TAB_ID  + ".STLINK"; //$NON-NLS-1$
	/**
	 * Default passed to getAttribute so a missing string attribute reads as an empty string, not
	 * null; several methods then test that value with isEmpty or equals.
	 */
	private static final String EMPTY_STRING = ""; // $NON-NLS-1$
	/**
	 * Wrapped around a browsed command path that contains a space, so the path stays a single
	 * token in the command text.
	 */
	private static final String DOUBLE_QUOTE = "\""; //$NON-NLS-1$
	
	// this composite is required to allow ScrollBar
	private ScrolledComposite parentComposite;
	/**
	 * Content of the scrolled parent; its computed size is passed to setMinSize each time a group
	 * is shown or hidden, so the scroll range follows the visible content.
	 */
	private Composite tabComposite;
	
	/**
	 * Hidden and shown by setGeneratorOptionGroupVisible; only meaningful in automated scripting
	 * mode.
	 */
	private Group generatorOptionGroup;
	/**
	 * Kept as a field so its exclude flag can be toggled, which removes the hidden group's space
	 * from the layout and not just its pixels.
	 */
	private GridData generatorOptionGroupGridData;

	/**
	 * Holds the show/hide button in the right-hand column of the scripting-mode row.
	 */
	private Composite generatorShowOptionComposite;
	/**
	 * Push button whose label flips between show and hide; it is enabled only while the automated
	 * radio is selected.
	 */
	private Button generatorShowOptionGroupBtn;
	
	/**
	 * Whether the generator option group should be visible; read from OPENOCD_GENERATOR_OPTION in
	 * initializeFrom, flipped by the show/hide button and written back by performApply only in
	 * automated mode.
	 */
	private boolean isGeneratorShowOptionGroup;
	
    /**
     * Width hint in pixels shared by all browse, variables and reload buttons so they line up
     * across rows.
     */
    private int defaultButtonWidth = 75;
	
	/**
	 * Row with an icon and message shown when the user-provided script file cannot be found; its
	 * GridData is toggled in step with its visibility.
	 */
	private Composite invalidConfigurationScriptFileErrorComposite;
	private GridData invalidConfigurationScriptFileErrorGridData;
	/**
	 * Row shown when the script exists but the interpreter failed on it; collapsed through its
	 * GridData whenever the script is interpretable.
	 */
	private Composite nonInterpretableConfigurationScriptFileWarningComposite;
	private GridData nonInterpretableConfigurationScriptFileWarningGridData;
	
	/**
	 * Set in initializeFrom from the launch configuration and may be null; every project-based
	 * step (refreshLocal, browse filter path, script deletion) checks it first.
	 */
	IProject project;
		
	// Controls
	private ILaunchConfigurationWorkingCopy launchConfig;
	
	/**
	 * Text of the GDB command; performApply stores it trimmed, and isValid rejects it when empty.
	 */
	private Text gdbCommand;
	/**
	 * Text of the OpenOCD command; stored untrimmed, and isValid rejects it when empty.
	 */
	private Text openOCDCommand;	
	/**
	 * Port text; isValid accepts only digits or empty, and performApply stores the default port
	 * when it is empty.
	 */
	private Text portNumber;
	/**
	 * Free-form extra OpenOCD options, stored verbatim in OPENOCD_OTHER_OPTIONS.
	 */
	private Text textOptionsDbg;
	
	/**
	 * Selected means the user supplies the OpenOCD script; the radio listeners keep it the
	 * opposite of automatedScriptingModeBtn.
	 */
	private Button endUserProvidedScriptingModeBtn;
	/**
	 * Selected means the script is generated from the generator options; most enable/disable
	 * decisions in this tab key off this button.
	 */
	private Button automatedScriptingModeBtn;	
	/**
	 * Script path field; editable only in user-provided mode, and its modify listener runs the
	 * path update chain unless isInitializationOnGoing is set.
	 */
	private Text configurationFileText;
	/**
	 * Reset mode combo; performApply stores the selected mode's attribute key.
	 */
	private ComboViewer comboResetMode;	
	
	// Control to check box option to enable debug in low-power mode
	private Button enableLowPowerModeDebugButton;
	
	// Control to check box option to enable watchdog stopping when CPU is halted
	private Button enableWatchdogStopWhenHaltedButton;
	
	// Control to check box option to use shareable device
	private Button enableShareableDeviceOptionButton;
	/**
	 * Red help link made visible only when no shareable-device server location is found.
	 */
	private Link enableShareableDeviceOptionLink;
	
	/**
	 * Debug interface combo; changing it reloads and resets the frequency combo in its listener.
	 */
	private ComboViewer comboDbgIF;
	/**
	 * Frequency combo whose elements are Double values supplied by the selected interface.
	 */
	private ComboViewer comboDbgIFFrequency;
	
	/**
	 * Set while widgets are filled from code, so the script path field's modify listener skips
	 * doUpdateOcdScriptFilePath and no re-entrant update happens.
	 */
	private boolean isInitializationOnGoing;
	
	// Validity flag that indicates whether the current OpenOCD script file is a valid one or not
	// (up to now only the existence of the file is checked)
	private boolean isOpenOcdScriptFileValid = true;
	
	// Interpretable flag that indicates whether the current OpenOCD script file could be run by the interpreter
	private boolean isOpenOcdScriptFileInterpretable = true;	
	
	// Controls
	private Button browseConfigurationScriptFileBtn;
	/**
	 * Reload button; reruns the file check and interpretation of the current user-provided script.
	 */
	private Button scanConfigurationScriptFileBtn;
	
	/**
	 * Cache of the last user-provided script path, so switching to automated mode and back
	 * restores it instead of the generated script path.
	 */
	private String currentEndUserProvidedScriptFile;
	
	// OpenOCD Script Hosting Group
	private Group openOcdScriptGroup;
	
	// STLink Client Setup Group
	private Group stlinkClientSetupGroup;
	
	// STLink Client Table Composite
	private Composite managerSTLinkClientTableComposite;
	
	// STLink Client Nb Board Label
	private Label nbBoardConnectedLabel;
	
	/**
	 * Created lazily by initializeSTLinkTableViewer the first time the shareable option is checked
	 * with the server installed; null until then.
	 */
	private ManagerSTLinkCheckboxTableViewer managerStlinkTableViewer = null;

	@Override
	public String getName() {
		return LaunchMessages.LaunchConfigurationDebuggerTab_Label;
	}

	@Override
	public Image getImage() {
		return GDBJtagImages.getDebuggerTabImage();
	}

	/**
	 * Casts the parent to ScrolledComposite, so the tab must be hosted in one or a
	 * ClassCastException is thrown; widgets are built first, then combo inputs are filled, and
	 * only then is the control registered.
	 */
	@Override
	public void createControl(Composite parent) {

		// Initialize the main composite in order to encapsulate the whole tab
		this.parentComposite = (ScrolledComposite) parent;
		tabComposite = new Composite(parentComposite, SWT.NONE);
		tabComposite.setLayout(new GridLayout());

		createGdbSetupGroup(tabComposite);
		createOpenOcdSetupGroup(tabComposite);
		createSTLinkClientSetupGroup(tabComposite);
		
		// Must run after the three groups are built, because the combo viewers it fills are
		// created inside them.
		initialize();
		setControl(tabComposite);
	}

	/**
	 * Gives the reset-mode and interface combos their full enum lists and the frequency combo the
	 * frequencies of the default interface; initializeFrom later narrows the interface list to the
	 * stored MCU and applies the saved selections.
	 */
	private void initialize() {

		// Initialize Controls
		this.comboResetMode.setInput(ResetMode.values());
		this.comboDbgIF.setInput(DebugInterface.values());
		// Until an interface is selected, the frequency list is that of the default interface key,
		// so the combo is never left without input.
		this.comboDbgIFFrequency.setInput(DebugInterface.fromXmlKey(IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_INTERFACE).getSupportedFrequencySet());
	}

	/**
	 * Single-row group for the GDB command; all controls live in createGdbCommandSetupControl.
	 */
	private void createGdbSetupGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(Messages.getString("GDBJtagDebuggerTab.gdbSetupGroup_Text")); //$NON-NLS-1$

		this.createGdbCommandSetupControl(group);
	}

	/**
	 * Three-column row: a label spanning all three columns, then the command text, a browse button
	 * and a variables button on the next line.
	 */
	private void createGdbCommandSetupControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		comp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		comp.setLayoutData(gd);

		// GDB command selection
		Label label = new Label(comp, SWT.NONE);
		label.setText(Messages.getString("GDBJtagDebuggerTab.gdbCommandLabel")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		// GDB command location
		this.gdbCommand = new Text(comp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.gdbCommand.setLayoutData(gd);
		// Each keystroke asks the dialog to refresh, which re-runs isValid so an empty command
		// shows its error at once.
		this.gdbCommand.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				refreshLaunchDialog();
			}
		});

		// GDB command Browse Button
		Button gdbCommandBrowseBtn = new Button(comp, SWT.NONE);
		gdbCommandBrowseBtn.setText(Messages.getString("GDBJtagDebuggerTab.gdbCommandBrowse")); //$NON-NLS-1$
		GridData gdbCommandBrowseBtnGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdbCommandBrowseBtnGridData.widthHint = defaultButtonWidth;
		gdbCommandBrowseBtn.setLayoutData(gdbCommandBrowseBtnGridData);
		// Opens a file dialog starting in the command's current directory and replaces the whole
		// text with the chosen path.
		gdbCommandBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnCommandBrowseButtonSelection(
						Messages.getString("GDBJtagDebuggerTab.gdbCommandBrowse_Title"), gdbCommand); //$NON-NLS-1$
			}
		});

		// GDB command Variable Button
		Button gdbCommandVariableBtn = new Button(comp, SWT.NONE);
		gdbCommandVariableBtn.setText(Messages.getString("GDBJtagDebuggerTab.gdbCommandVariable")); //$NON-NLS-1$
		GridData gdbCommandVariableBtnGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdbCommandVariableBtnGridData.widthHint = defaultButtonWidth;
		gdbCommandVariableBtn.setLayoutData(gdbCommandVariableBtnGridData);
		// Appends a chosen string-variable expression to the end of the command text instead of
		// replacing it.
		gdbCommandVariableBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnVariablesButtonSelection(gdbCommand);
			}
		});
	}

	/**
	 * Fills the OpenOCD group top-down in this order: command row, extra options, port, then the
	 * scripting group.
	 */
	private void createOpenOcdSetupGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_Group_Label); 

		createOpenOCDCommandSetupControl(group);
		createExtraOptionSetupControl(group);		
		createPortSetupControl(group);
		createScriptControl(group);
	}

	/**
	 * Same three-column layout as the GDB command row, reusing the GDB browse and variables labels
	 * and dialog title.
	 */
	private void createOpenOCDCommandSetupControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		comp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		comp.setLayoutData(gd);

		// OpenOCD command selection
		Label label = new Label(comp, SWT.NONE);
		label.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_Command_Label); 
		gd = new GridData();
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		// OpenOCD command location
		this.openOCDCommand = new Text(comp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.openOCDCommand.setLayoutData(gd);
		this.openOCDCommand.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				refreshLaunchDialog();
			}
		});

		// OpenOCD command Browse Button
		Button openOcdCommandBrowseBtn = new Button(comp, SWT.NONE);
		openOcdCommandBrowseBtn.setText(Messages.getString("GDBJtagDebuggerTab.gdbCommandBrowse")); //$NON-NLS-1$
		GridData openOcdCommandBrowseBtnGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		openOcdCommandBrowseBtnGridData.widthHint = defaultButtonWidth;
		openOcdCommandBrowseBtn.setLayoutData(openOcdCommandBrowseBtnGridData);
		openOcdCommandBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnCommandBrowseButtonSelection(
						Messages.getString("GDBJtagDebuggerTab.gdbCommandBrowse_Title"), openOCDCommand); //$NON-NLS-1$
			}
		});

		// OpenOCD command Variable Button
		Button openOcdCommandVariableBtn = new Button(comp, SWT.NONE);
		openOcdCommandVariableBtn.setText(Messages.getString("GDBJtagDebuggerTab.gdbCommandVariable")); //$NON-NLS-1$
		GridData openOcdCommandVariableBtnGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		openOcdCommandVariableBtnGridData.widthHint = defaultButtonWidth;
		openOcdCommandVariableBtn.setLayoutData(openOcdCommandVariableBtnGridData);
		openOcdCommandVariableBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnVariablesButtonSelection(openOCDCommand);
			}
		});
	}

	private void createExtraOptionSetupControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		comp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		comp.setLayoutData(gd);

		Label lDbgOptions = new Label(comp, SWT.NONE);
		lDbgOptions.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_Options_Label);
		lDbgOptions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// The label spans two of the three columns, so this multi-line, scrolling text takes the
		// third and grows in both directions.
		textOptionsDbg = new Text(comp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		textOptionsDbg.setLayoutData(new GridData(GridData.FILL_BOTH));
		textOptionsDbg.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				refreshLaunchDialog();
			}
		});
	}
	
	/**
	 * Two-column row: label and a narrow port text field.
	 */
	private void createPortSetupControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		// Port Number
		Label label = new Label(comp, SWT.NONE);
		label.setText(Messages.getString("GDBJtagDebuggerTab.portNumberLabel")); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		this.portNumber = new Text(comp, SWT.BORDER);
		GridData gd = new GridData();
		// Width hint in pixels, enough for a few digits of a port number.
		gd.widthHint = 40;
		this.portNumber.setLayoutData(gd);
		this.portNumber.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				refreshLaunchDialog();
			}
		});
	}
	
	/**
	 * Indirection that only creates the scripting group.
	 */
	private void createScriptControl(Composite parent) {
		createScriptSetupGroup(parent);
	}

	/**
	 * Hosts the scripting-mode row and, below it, the generator option group that
	 * doOnScriptingModeUpdate shows or hides.
	 */
	private void createScriptSetupGroup(Composite parent) {
		this.openOcdScriptGroup = new Group(parent, SWT.NONE);
		this.openOcdScriptGroup.setLayout(new GridLayout());
		this.openOcdScriptGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.openOcdScriptGroup.setText(LaunchMessages.LaunchConfigurationOpenOCDSetupTab_OpenOcdConfigurationScript_SriptingMode_Group_Label); 

		createScriptingModeSetupControl(this.openOcdScriptGroup);
		createScriptGeneratorOptionGroup(this.openOcdScriptGroup);
	}

	/**
	 * Builds a two-column grid: the radio pair and the show/hide button on the first row, then the
	 * error and warning rows spanning both columns, then the script path field and the
	 * browse/reload button pair.
	 */
	private void createScriptingModeSetupControl(Composite parent) {
		
		// Define Scripting Mode
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Scripting Mode Choice
		Composite scriptingModeComposite = new Composite(composite, SWT.NONE);
		scriptingModeComposite.setLayout(new GridLayout(2, false));
		scriptingModeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite scriptingModeChoiceComposite = new Composite(scriptingModeComposite, SWT.NONE);
		scriptingModeChoiceComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		scriptingModeChoiceComposite.setLayout(new GridLayout(2, false));
		
		// Automated Scripting Mode Option
		this.automatedScriptingModeBtn = new Button(scriptingModeChoiceComposite, SWT.RADIO);
		this.automatedScriptingModeBtn.setText(LaunchMessages.LaunchConfigurationOpenOCDSetupTab_AutomatedScriptingMode_RadioBtn_Text);
		this.automatedScriptingModeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				// Forces the other radio to the opposite state before the update chain reads them;
				// SWT also sends this event to the radio being deselected, so the update can run
				// twice for one click.
				MCUDebuggerTab.this.endUserProvidedScriptingModeBtn.setSelection(!MCUDebuggerTab.this.automatedScriptingModeBtn.getSelection());
				doOnScriptingModeUpdate();
			}
		}); 		
		
		// End User Provided Scripting Mode Option
		this.endUserProvidedScriptingModeBtn = new Button(scriptingModeChoiceComposite, SWT.RADIO);
		this.endUserProvidedScriptingModeBtn.setText(LaunchMessages.LaunchConfigurationOpenOCDSetupTab_EndUserProvidedScriptingMode_RadioBtn_Text);
		this.endUserProvidedScriptingModeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				// Mirror of the automated radio listener so either click leaves exactly one mode
				// selected.
				MCUDebuggerTab.this.automatedScriptingModeBtn.setSelection(!MCUDebuggerTab.this.endUserProvidedScriptingModeBtn.getSelection());
				doOnScriptingModeUpdate();
			}
		}); 
		
		// Generator Show Options
		generatorShowOptionComposite = new Composite(scriptingModeComposite, SWT.NONE);
		generatorShowOptionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		generatorShowOptionComposite.setLayout(new GridLayout());

		this.generatorShowOptionGroupBtn = new Button(generatorShowOptionComposite, SWT.PUSH);
		this.generatorShowOptionGroupBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.generatorShowOptionGroupBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Flips the remembered visibility and applies it, which also changes the button
				// label and resizes the scrolled area.
				isGeneratorShowOptionGroup = !isGeneratorShowOptionGroup;
				setGeneratorOptionGroupVisible(isGeneratorShowOptionGroup);
			}
		});
		// At this point neither radio is selected, so the button starts disabled;
		// doOnScriptingModeUpdate re-evaluates it once the mode is known.
		this.generatorShowOptionGroupBtn.setEnabled(isGeneratorShowOptionGroupBtnEnabled());
		
		// Add check message
		createOpenOcdScriptCheckMessagesControl(scriptingModeComposite);
		
		// Open OCD Script File Selection
		final Composite configurationScriptFileComposite = new Composite(scriptingModeComposite, SWT.NONE);
		configurationScriptFileComposite.setLayout(new GridLayout(2, false));
		configurationScriptFileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// OpenOCD Configuration Script Label
		final Label configurationScriptFileLabel = new Label(configurationScriptFileComposite, SWT.NONE);
		configurationScriptFileLabel.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_File_Label); 
		
		// OpenOCD configuration script file location
		this.configurationFileText = new Text(configurationScriptFileComposite, SWT.SINGLE | SWT.BORDER);
		this.configurationFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.configurationFileText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				// User edits go through doUpdateOcdScriptFilePath, which rewrites the text under
				// the guard; without the guard that rewrite would fire this listener again.
				if (!isInitializationOnGoing)	doUpdateOcdScriptFilePath(MCUDebuggerTab.this.configurationFileText.getText());
			}
		});
			
		// Open Configuration Script File Button
		Composite providedConfigurationScriptBtnComposite = new Composite(scriptingModeComposite, SWT.NONE);
		providedConfigurationScriptBtnComposite.setLayout(new GridLayout(2, false));
		providedConfigurationScriptBtnComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		// Browse OpenOCD Configuration Script File Button
		browseConfigurationScriptFileBtn = new Button(providedConfigurationScriptBtnComposite, SWT.PUSH);
		browseConfigurationScriptFileBtn.setText(Messages.getString("GDBJtagDebuggerTab.gdbCommandBrowse")); //$NON-NLS-1$
		final GridData browseConfigurationScriptFileBtnGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		browseConfigurationScriptFileBtnGridData.widthHint = defaultButtonWidth;
		browseConfigurationScriptFileBtn.setLayoutData(browseConfigurationScriptFileBtnGridData);
		browseConfigurationScriptFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Browse only picks a file; the path is then normalized, checked and interpreted
				// by the same chain as a typed path.
				doOnOpenOcdScriptBrowsing();
			}
		});
		
		// Refresh OpenOCD Configuration Script File Button
		scanConfigurationScriptFileBtn = new Button(providedConfigurationScriptBtnComposite, SWT.PUSH);
		scanConfigurationScriptFileBtn.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_ReLoad_Button_Label); 
		scanConfigurationScriptFileBtn.setToolTipText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_ReLoad_Button_Tooltip); 
		final GridData scanConfigurationScriptFileBtnGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		scanConfigurationScriptFileBtnGridData.widthHint = defaultButtonWidth;
		scanConfigurationScriptFileBtn.setLayoutData(scanConfigurationScriptFileBtnGridData);
		scanConfigurationScriptFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Reload reruns the existence check and the interpreter without changing the path.
				doOnOpenOcdScriptFileUpdate();
			}
		});		
	}
	
	/**
	 * Creates the error and warning rows once; doOnOpenOcdScriptValidation later sets their
	 * visibility and exclude flags from the validity flags.
	 */
	private void createOpenOcdScriptCheckMessagesControl(Composite parent) {
		// Invalid Configuration Script File Error Composite
		invalidConfigurationScriptFileErrorComposite = new Composite(parent, SWT.NONE);
		invalidConfigurationScriptFileErrorComposite.setLayout(new GridLayout(2, false));
		// Spans both columns of the parent grid; kept in a field so it can be excluded when the
		// script is valid.
		invalidConfigurationScriptFileErrorGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);	
		invalidConfigurationScriptFileErrorComposite.setLayoutData(invalidConfigurationScriptFileErrorGridData);
		
		// Invalid Configuration Script File Error Icon		
		Label invalidConfigurationScriptFileErrorIcon = new Label(invalidConfigurationScriptFileErrorComposite, SWT.NONE);
		// Creates an image per label, and the dispose listener below frees it with the label so no
		// image handle outlives the widget.
		invalidConfigurationScriptFileErrorIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/"+"error_icon.png").createImage());
		invalidConfigurationScriptFileErrorIcon.addDisposeListener(e -> ((Label) e.widget).getImage().dispose());
		
		// Invalid Script File Error Message
		Label invalidConfigurationScriptFileErrorMsg = new Label(invalidConfigurationScriptFileErrorComposite, SWT.NONE);
		invalidConfigurationScriptFileErrorMsg.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_InvalidFile_Error_Text);
		invalidConfigurationScriptFileErrorMsg.setForeground(parentComposite.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
	
		// Non-interpretable Configuration Script File Warning Composite
		nonInterpretableConfigurationScriptFileWarningComposite = new Composite(parent, SWT.NONE);
		nonInterpretableConfigurationScriptFileWarningComposite.setLayout(new GridLayout(3, false));
		// Fills horizontally across both columns; excluded whenever the script is interpretable.
		nonInterpretableConfigurationScriptFileWarningGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);	
		nonInterpretableConfigurationScriptFileWarningComposite.setLayoutData(nonInterpretableConfigurationScriptFileWarningGridData);
		
		// Non-interpretable Configuration Script File Warning Icon
		Label nonInterpretableConfigurationScriptFileWarningIcon = new Label(nonInterpretableConfigurationScriptFileWarningComposite, SWT.NONE);
		nonInterpretableConfigurationScriptFileWarningIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/"+"warning_icon.png").createImage());
		nonInterpretableConfigurationScriptFileWarningIcon.addDisposeListener(e -> ((Label) e.widget).getImage().dispose());
		nonInterpretableConfigurationScriptFileWarningIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// Non-interpretable Script File warning message
		Label nonInterpretableConfigurationScriptFileWarningMsg = new Label(nonInterpretableConfigurationScriptFileWarningComposite, SWT.NONE);
		nonInterpretableConfigurationScriptFileWarningMsg.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_nonInterpretableFile_Warning_Text);
		nonInterpretableConfigurationScriptFileWarningMsg.setForeground(parentComposite.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		nonInterpretableConfigurationScriptFileWarningMsg.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		
		// Rescue Intent Advisor message
		Composite nonInterpretableRescueIntentAdvisorConfigurationScriptFileWarningComposite = new Composite(nonInterpretableConfigurationScriptFileWarningComposite, SWT.NONE);
		nonInterpretableRescueIntentAdvisorConfigurationScriptFileWarningComposite.setLayout(new GridLayout(2, false));
		nonInterpretableRescueIntentAdvisorConfigurationScriptFileWarningComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

	}
	
	/**
	 * The GridData is kept in a field so setGeneratorOptionGroupVisible can exclude the whole
	 * group from layout.
	 */
	private void createScriptGeneratorOptionGroup(Composite parent) {
		generatorOptionGroup = new Group(parent, SWT.NONE);
		generatorOptionGroup.setLayout(new GridLayout());
		generatorOptionGroupGridData = new GridData(GridData.FILL_HORIZONTAL);
		generatorOptionGroup.setLayoutData(generatorOptionGroupGridData);
		generatorOptionGroup.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_GeneratorOption_Group_Label); 
		createScriptGeneratorOptionControl(generatorOptionGroup);
	}
	
	/**
	 * Two equal-width columns: connection settings on the left, mode settings on the right.
	 */
	public void createScriptGeneratorOptionControl(Composite parent) {
		
		Composite generatorOptionComposite = new Composite(parent, SWT.NONE);
		generatorOptionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		generatorOptionComposite.setLayout(new GridLayout(2, true));
		createConnectionSetupGroup(generatorOptionComposite);
		createModeGroup(generatorOptionComposite);
	}
	
	/**
	 * Create the group that hosts the connection settings
	 */
	public void createConnectionSetupGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 20;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_GeneratorOption_ConnectionGroup_Label); 
		createConnectionSetupControl(group);
	}

	/**
	 * Create the controls for the debug interface and the debug interface's frequency
	 */
	private void createConnectionSetupControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lDbgIF = new Label(composite, SWT.NONE);
		lDbgIF.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_Interface_Label); 
		lDbgIF.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		// Read-only combo, so only enum values from the input can be chosen.
		comboDbgIF = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
		comboDbgIF.setContentProvider(ArrayContentProvider.getInstance());
		comboDbgIF.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DebugInterface) {
					DebugInterface dbgIf = (DebugInterface) element;
					return dbgIf.getDecorationLabel();
				}
				return null;
			}
		});
		// Enum compareTo orders by declaration order, so entries follow the DebugInterface
		// declaration, not their labels.
		comboDbgIF.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				DebugInterface dbgIf1 = (DebugInterface) e1;
				DebugInterface dbgIf2 = (DebugInterface) e2;
				return dbgIf1.compareTo(dbgIf2);
			}
		});
		comboDbgIF.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboDbgIF.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// Reads the new interface from the viewer, swaps in its supported frequency set
				// and selects its maximum, so every interface change, including the one in
				// initializeFrom, resets the frequency to the fastest value.
				comboDbgIFFrequency.setInput(((DebugInterface) ((StructuredSelection) comboDbgIF.getSelection()).getFirstElement()).getSupportedFrequencySet());
				// Select the fastest frequency available
				comboDbgIFFrequency.setSelection(
						new StructuredSelection(((DebugInterface) ((StructuredSelection) comboDbgIF.getSelection())
								.getFirstElement()).getMaxSupportedFrequency()));
				// Both combos have changed by now, so the dialog revalidates against the final
				// state.
				refreshLaunchDialog();
			}
		});

		Label lDbgIFFrequency = new Label(composite, SWT.NONE);
		lDbgIFFrequency.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_InterfaceFrequency_Label); 
		lDbgIFFrequency.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		comboDbgIFFrequency = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
		comboDbgIFFrequency.setContentProvider(ArrayContentProvider.getInstance());
		comboDbgIFFrequency.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Double) {
					Double dbgIfFrequency = (Double) element;
					// Formatting of the raw Double value is left to
					// DebugInterface.getReadableFrequency.
					return DebugInterface.getReadableFrequency(dbgIfFrequency);
				}
				return null;
			}
		});
		comboDbgIFFrequency.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				Double dbgIfFrequency1 = (Double) e1;
				Double dbgIfFrequency2 = (Double) e2;
				// Numeric order, so frequencies are listed from slowest to fastest.
				return Double.compare(dbgIfFrequency1, dbgIfFrequency2);
			}
		});
		comboDbgIFFrequency.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboDbgIFFrequency.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				refreshLaunchDialog();
			}
		});

	}

	/**
	 * Create the group that hosts the mode settings
	 */
	public void createModeGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 20;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_GeneratorOption_ModeGroup_Label); 
		createModeControl(group);
	}

	/**
	 * Create the controls for the reset mode, the enabling of the low-power mode and the enabling of the stopping of watchdog when CPU is halted
	 */
	@SuppressWarnings("unused")
	private void createModeControl(Composite parent) {

		// First line
		Composite composite1 = new Composite(parent, SWT.NONE);
		// Two-column line: reset mode label and combo.
		composite1.setLayout(new GridLayout(2, false));
		composite1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label resetModeLabel = new Label(composite1, SWT.NONE);
		resetModeLabel.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_ResetMode_Label); 

		// Elements are ResetMode values; the label provider shows each mode's decoration label.
		comboResetMode = new ComboViewer(composite1, SWT.BORDER | SWT.READ_ONLY);
		comboResetMode.setContentProvider(ArrayContentProvider.getInstance());
		comboResetMode.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ResetMode) {
					ResetMode mode = (ResetMode) element;
					return mode.getDecorationLabel();
				}
				return null;
			}
		});
		// Declaration order of ResetMode, as with the interface combo.
		comboResetMode.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				ResetMode mode1 = (ResetMode) e1;
				ResetMode mode2 = (ResetMode) e2;
				return mode1.compareTo(mode2);
			}
		});
		comboResetMode.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboResetMode.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				refreshLaunchDialog();
			}
		});

		// Second line
		Composite composite2 = new Composite(parent, SWT.NONE);
		composite2.setLayout(new GridLayout(1, false));
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Checkbox whose state is stored as a "true"/"false" string in DBG_LOW_POWER_MODE_ALLOWED.
		enableLowPowerModeDebugButton = new Button(composite2, SWT.CHECK);
		enableLowPowerModeDebugButton.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_Mode_EnableDebugInLowPower_Text); 
		enableLowPowerModeDebugButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		enableLowPowerModeDebugButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshLaunchDialog();
			}
		});
		
		// Third line
		Composite composite3 = new Composite(parent, SWT.NONE);
		composite3.setLayout(new GridLayout(1, false));
		composite3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Checkbox stored as a string in DBG_STOP_WATCHDOG_THEN_HALTED_ALLOWED.
		enableWatchdogStopWhenHaltedButton = new Button(composite3, SWT.CHECK);
		enableWatchdogStopWhenHaltedButton.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_Mode_EnableWatchdogStopWhenHalted_Text); 
		enableWatchdogStopWhenHaltedButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		enableWatchdogStopWhenHaltedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshLaunchDialog();
			}
		});
	}
	
	/**
	 * Create the group to host the STLinkServer Client Setup
	 * 
	 */
	private void createSTLinkClientSetupGroup(Composite parent) {

		// Top-level group on the tab; its content is built once here and then only enabled, hidden
		// or extended.
		this.stlinkClientSetupGroup = new Group(parent, SWT.NONE);
		this.stlinkClientSetupGroup.setLayout(new GridLayout());
		this.stlinkClientSetupGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.stlinkClientSetupGroup.setText("ST-Link Client Setup");

		createSTLinkClientSetupControl(this.stlinkClientSetupGroup);
	}

	/**
	 * Two-column row: the shareable checkbox and the help link, followed on the next row by the
	 * table composite that stays empty until the viewer is first needed.
	 */
	private void createSTLinkClientSetupControl(Composite parent) {

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd);

		Composite comp2 = new Composite(comp, SWT.NONE);
		comp2.setLayout(new GridLayout());
		comp2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		// Check box to enable the usage of a device shareable between users (using STMicroElectronics STLinkServer middleware)
		enableShareableDeviceOptionButton = new Button(comp2, SWT.CHECK);
		enableShareableDeviceOptionButton.setText(
				LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_EnableShareableDevice_CheckBtn_Text); 
		enableShareableDeviceOptionButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		enableShareableDeviceOptionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Creates the device table if needed and updates visibility before revalidating,
				// so isValid sees the current table.
				doOnSetShareableDeviceUpdate();
				refreshLaunchDialog();
			}
		});

		// Link to open the documentation when software not installed
		enableShareableDeviceOptionLink = new Link(comp, SWT.WRAP);
		// Red text, because it is shown as an error only when the server is not found.
		enableShareableDeviceOptionLink.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_RED));
		enableShareableDeviceOptionLink.setText( LaunchMessages.LaunchConfigurationDebuggerTab_STLinkClient_NoServerInstalled_Error_Msg); 
		enableShareableDeviceOptionLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens a page of the bundled help system rather than an external browser.
				PlatformUI.getWorkbench().getHelpSystem().displayHelpResource("/fr.ac6.mcu.documentation/Tips/STLinkServer.html#ST-Link_Server_installation");
			}
		});
		enableShareableDeviceOptionLink.setLayoutData(new GridData());
		
		// Its GridData exclude is toggled by updateStateSTLinkClientSetup, so the empty area takes
		// no space while the option is off.
		this.managerSTLinkClientTableComposite = new Composite(comp, SWT.NONE);
		managerSTLinkClientTableComposite.setLayout(new GridLayout());
		managerSTLinkClientTableComposite.setLayoutData(new GridData());
	}

	/**
	 * Initializes the attributes of the specified launch configuration with their default values.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Delegates so the same defaults can be applied through the IMxUDebuggerTab interface from
		// outside the dialog.
		doSetDefaults(configuration);
	}

	/**
	 * Initializes the attributes of the specified launch configuration <br>
	 * with their default values.
	 * 
	 * @param configuration
	 *            The launch configuration working copy to set default values on
	 */
	@Override
	public void doSetDefaults(ILaunchConfigurationWorkingCopy configuration) {

		// Configurations that are not MCU projects are left untouched.
		if (!MCUDebugPlugin.isMCUProject(configuration)) return;
		
		// Board settings
		configuration.setAttribute("DEBBUGER_MCU_NAME", EMPTY_STRING);		
		configuration.setAttribute("DEBBUGER_BOARD_NAME", EMPTY_STRING);
		
		// Provisional value; the end of this method overwrites it with a command that may carry
		// the cross-compiler prefix and path.
		configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", IOPENOCDLaunchConfigurationConstants.defaultGdbCommand.trim());
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", "Generic TCP/IP"); 
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", true);
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost");
		// Defaults for the remote target: a generic TCP/IP device on localhost at the default
		// OpenOCD port.
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_PORT);
		
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_GENERATOR_OPTION", false);
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", IOPENOCDLaunchConfigurationConstants.defaultOpenOcdCommand);
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", EMPTY_STRING);
		
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPTING_MODE);
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_IS_LEGACY", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPT_IS_LEGACY);
		
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_INTERFACE);
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE_FREQUENCY", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_INTERFACE_FREQUENCY);
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_DEVICE", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_DEVICE);
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_DEVICE_SHAREABLE_ALLOWED);
		// Stores the attribute key of the default ResetMode, the same form performApply writes.
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_RESET_MODE", ResetMode.getDefault().getConfigurationAttributeKey());
				
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_LOW_POWER_MODE_ALLOWED", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_LOW_POWER_MODE_ALLOWED);
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_STOP_WATCHDOG_THEN_HALTED_ALLOWED", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_STOP_WATCHDOG_WHEN_HALTED_ALLOWED);
		
		// Cleared first; set to the local generated script path only when a board is found below.
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING);

		try {
			// Update this configuration to target the selected build configuration, or the default one
			Board board = null;
			String prefix = EMPTY_STRING;
			String path = EMPTY_STRING;
			// An empty id means no build configuration was chosen yet, so the project's default
			// one is used below.
			String configurationId = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", EMPTY_STRING);

			IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
			if (project != null) {
				IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
				if (buildInfo != null) {

					// Get the current configuration
					IConfiguration curConfig = null;
					// The null check is redundant with the default above but keeps the branch safe
					// if the attribute is stored as null.
					if (configurationId != null && !configurationId.isEmpty()) {
						curConfig = buildInfo.getManagedProject().getConfiguration(configurationId);
					} else {
						curConfig = buildInfo.getDefaultConfiguration();
					}
					// The chosen build configuration id is written back, so a later setDefaults
					// with the same configuration picks the same build configuration.
					if (curConfig != null) {

						// We have a valid config
						// Store the id of the build configuration in use
						configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", curConfig.getId());

						// Ensure there is a board selected
						MCUIdeProjectTargetPartsManager buildProjectTargetPartsManager = new MCUIdeProjectTargetPartsManager(project,
								MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG);
						// If there is currently no board selected for the requested configuration, apply the whole / defaults board
						if (buildProjectTargetPartsManager.getBoard(curConfig) == null) {
							// A temporary Shell exists only as a parent for applyBoard and is
							// disposed right after.
							Shell shell = new Shell();
							buildProjectTargetPartsManager.applyBoard(shell, true);
							shell.dispose();
						}

						// Read again after a possible applyBoard; it can still be null, in which
						// case board-specific attributes keep their defaults.
						board = buildProjectTargetPartsManager.getBoard(curConfig);

						IToolChain toolchain = curConfig.getToolChain();
						// Prefix and path options are read only for these two toolchain families;
						// for other toolchains both stay empty.
						if (toolchain.getBaseId().contains("fr.ac6.managedbuild.toolchain.gnu.cross.exe") //$NON-NLS-1$
								|| toolchain.getBaseId().contains("fr.ac6.managedbuild.toolchain.gnu.cross.base")) { //$NON-NLS-1$

							// Determine the cross compiler prefix and add it to GDB

							IOption optPrefix = toolchain
									.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix");
							prefix = (String) optPrefix.getValue();

							IOption optPath = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.path");
							path = (String) optPath.getValue();
						}
					}
				}
			}
			// With a board, the MCU and board names, its debug interface and device keys, and the
			// local script path replace the generic defaults set above.
			if (board != null) {
				configuration.setAttribute("DEBBUGER_MCU_NAME", board.getMcu().getName());
				configuration.setAttribute("DEBBUGER_BOARD_NAME", board.getName());
				
				configuration.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", board.getDbgIF().getXmlKey());
				configuration.setAttribute("fr.ac6.mcu.ide.DBG_DEVICE", board.getDbgDEV().getXmlKey());
				
				// The local script file derived from the configuration is turned into the path
				// form the resolver produces for the OPENOCD_SCRIPT attribute.
				configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT",
						getOpenOCDEnvironmentVariableResolver().getOpenOCDScriptFilePath(configuration, 
								IMxUOpenOCDScriptGenerator.getLocalScriptFile(configuration)));
			}
			// Example with made-up values: default "gdb", prefix "xx-", path "/opt/bin" on Linux
			// gives "xx-gdb" and then "/opt/bin/xx-gdb". An empty prefix is always contained, so
			// nothing is added.
			String gdbCommand = IOPENOCDLaunchConfigurationConstants.defaultGdbCommand;
			// Check if the prefix was already added in the default value of the GDB command set by platform plug-in
			if (!containsPrefix(gdbCommand, prefix)) {
				gdbCommand = prefix + gdbCommand;
			}
			// Check if the path wasn't already added in default value of GDB command set by platform plug-in
			if (!path.isEmpty() && !containsPath(gdbCommand)) {
				gdbCommand = path + File.separatorChar + gdbCommand;
			}
			configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdbCommand);

		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills every widget from the configuration, guarding the script field, and ends with
	 * doRunUiLogic so enables, script path and validation match the loaded mode.
	 */
	@SuppressWarnings({ "unused" })
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		
		// Stored before the early returns, so later callbacks use this configuration even when the
		// tab is not filled.
		setCurrentLaunchConfigurationWorkingCopy(configuration);
		
		project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
		
		// Check the tab validity to see if it correspond on a MCU debug launch configuration
		if (!MCUDebugPlugin.isMCUProject(configuration)) {
			// Attempt to avoid scenario where the "Debugger" tab is incorrectly initialized
			return;
		}

		// Check that an OpenOCD setup manager can be created for this configuration
		if (MCUDebugOpenOCDSetupManagerFactory.createOpenOCDSetupManager(configuration) == null) {
			// Attempt to avoid scenario where the "Debugger" tab is incorrectly initialized
			return;
		}
		
		// Guard set before any widget is filled, so setting the script path text does not start
		// the path update chain in the middle of loading.
		isInitializationOnGoing = true;
		Mcu mcu = null;
		try {
			// An unknown MCU name yields null here, which falls back to the full interface list
			// below.
			mcu = MCUIdeResources.getInstance().getMcu(configuration.getAttribute("DEBBUGER_MCU_NAME", EMPTY_STRING));
			// Restrict the interface list to those of the stored MCU before a selection is
			// applied. If the name is empty or unknown, the full enum list is put back.
			this.comboDbgIF.setInput(mcu != null ? mcu.getDbgIFSet() : DebugInterface.values());
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		DebugDevice debugDevice = null;
		try {
			DebugDeviceLegacy debugDEVLegacy = DebugDeviceLegacy.fromXmlKey(configuration.getAttribute("fr.ac6.mcu.ide.DBG_DEVICE", EMPTY_STRING));
			if (debugDEVLegacy != null) {
				debugDevice = debugDEVLegacy.getCommon();
			}
			else {
				debugDevice = DebugDevice.fromXmlKey(configuration.getAttribute("fr.ac6.mcu.ide.DBG_DEVICE", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_DEVICE));
			}	
		} catch (CoreException e) {
			e.printStackTrace();
		}

		try {
			this.gdbCommand.setText(configuration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", IOPENOCDLaunchConfigurationConstants.defaultGdbCommand));
			// The int attribute becomes text; performApply parses it back.
			this.portNumber.setText(Integer.toString(configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_PORT)));
			this.openOCDCommand.setText(configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", IOPENOCDLaunchConfigurationConstants.defaultOpenOcdCommand));
			this.textOptionsDbg.setText(configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", EMPTY_STRING));

			// Unknown or missing keys go to fromConfigurationAttributeKey, whose result only
			// matters through the equals test below.
			OpenOCDScriptingMode scriptingMode = OpenOCDScriptingMode.fromConfigurationAttributeKey(configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPTING_MODE));

			// Setting the interface fires its listener, which reloads the frequency list and
			// selects the fastest entry.
			this.comboDbgIF.setSelection(new StructuredSelection(DebugInterface.fromXmlKey(configuration.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_INTERFACE))));
			// Must come after the interface selection: it replaces the listener's
			// fastest-frequency choice with the stored one, parsed from the string attribute.
			this.comboDbgIFFrequency.setSelection(new StructuredSelection(Double.parseDouble(configuration.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE_FREQUENCY", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_INTERFACE_FREQUENCY))));
			// parseBoolean gives true only for "true" ignoring case; any other stored text
			// unchecks the box.
			this.enableShareableDeviceOptionButton
					.setSelection(Boolean.parseBoolean(configuration.getAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_DEVICE_SHAREABLE_ALLOWED)));
			this.comboResetMode.setSelection(new StructuredSelection(ResetMode.fromConfigurationAttributeKey(configuration.getAttribute("fr.ac6.mcu.ide.DBG_RESET_MODE", ResetMode.getDefault().getConfigurationAttributeKey()))));
			this.enableLowPowerModeDebugButton.setSelection(Boolean.parseBoolean(configuration.getAttribute("fr.ac6.mcu.ide.DBG_LOW_POWER_MODE_ALLOWED",	IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_LOW_POWER_MODE_ALLOWED)));
			this.enableWatchdogStopWhenHaltedButton.setSelection(Boolean.parseBoolean(configuration.getAttribute("fr.ac6.mcu.ide.DBG_STOP_WATCHDOG_THEN_HALTED_ALLOWED",	IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_STOP_WATCHDOG_WHEN_HALTED_ALLOWED)));
			// Set while the guard is on, so the raw stored path appears without being normalized
			// or checked yet.
			this.configurationFileText.setText(configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING));
			this.isGeneratorShowOptionGroup = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_GENERATOR_OPTION", false);
			
			// Any mode other than AUTOMATED_BUILD, including an unrecognized key, selects the
			// user-provided radio.
			automatedScriptingModeBtn.setSelection(OpenOCDScriptingMode.AUTOMATED_BUILD.equals(scriptingMode));
			endUserProvidedScriptingModeBtn.setSelection(!automatedScriptingModeBtn.getSelection());
			
			// Generate the OpenOCD script for later usage
			if (automatedScriptingModeBtn.getSelection()) {
				// In automated mode the script is generated right away for the working copy, and
				// the project is refreshed one level deep so the new file shows in the workspace.
				IMxUOpenOCDScriptGenerator openOcdScriptGenerator = getOpenOCDScriptGenerator(this.launchConfig);
				if (openOcdScriptGenerator.generate() != null) {
					// Once created refresh the local display
					if (this.project != null) {
						try {
							this.project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (CoreException ex) {
			ex.printStackTrace();
		}
		
		// Cleared before doRunUiLogic, because that chain must be allowed to update the script
		// field and run the validation.
		isInitializationOnGoing = false;
		doRunUiLogic();
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		
		// Refreshes the local working copy reference, because doUpdateOpenOcdScriptLegacyFlag at
		// the end works on launchConfig.
		setCurrentLaunchConfigurationWorkingCopy(configuration);
		
		// Check the tab validity to see if it correspond on a MCU debug launch configuration
		if (!MCUDebugPlugin.isMCUProject(configuration)) return;
		
		// Stored trimmed, so surrounding blanks typed by the user never reach the attribute.
		configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", this.gdbCommand.getText().trim());
		// Remote connection
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", "Generic TCP/IP");
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", true);
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost");
		
		try {
			// A non-numeric port, or one too large for an int, throws here. If the text is empty,
			// the default port is stored. Any other unparsable text leaves the previous attribute
			// unchanged; isValid already rejects non-digit text.
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", Integer.parseInt(this.portNumber.getText()));
		} catch (NumberFormatException e) {
			if (this.portNumber.getText().isEmpty()) {
				configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_PORT);
			}
		}
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", this.openOCDCommand.getText());
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", this.textOptionsDbg.getText());
		// Casts the first selected element, so the interface, frequency and reset-mode combos must
		// each have a selection here.
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", ((DebugInterface) ((StructuredSelection) this.comboDbgIF.getSelection()).getFirstElement()).getXmlKey());
		// Double.toString may use exponent form: 4000000.0 is stored as "4000000.0", 10000000.0 as
		// "1.0E7"; parseDouble in initializeFrom reads both.
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE_FREQUENCY", ((Double) ((StructuredSelection) this.comboDbgIFFrequency.getSelection()).getFirstElement()).toString());
		// Boolean settings are stored as "true"/"false" strings, matching the parseBoolean reads
		// in initializeFrom.
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", Boolean.toString(enableShareableDeviceOptionButton.getSelection()));
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_RESET_MODE", ((ResetMode) ((StructuredSelection) this.comboResetMode.getSelection()).getFirstElement()).getConfigurationAttributeKey());
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_LOW_POWER_MODE_ALLOWED", Boolean.toString(enableLowPowerModeDebugButton.getSelection()));
		configuration.setAttribute("fr.ac6.mcu.ide.DBG_STOP_WATCHDOG_THEN_HALTED_ALLOWED", Boolean.toString(enableWatchdogStopWhenHaltedButton.getSelection()));
		
		// The generator visibility flag is written only in automated mode; in user-provided mode
		// the earlier stored value is kept.
		if (endUserProvidedScriptingModeBtn.getSelection()) {
			configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", OpenOCDScriptingMode.END_USER_PROVIDED.getConfigurationAttributeKey());
		} else {
			configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", OpenOCDScriptingMode.AUTOMATED_BUILD.getConfigurationAttributeKey());
			configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_GENERATOR_OPTION", isGeneratorShowOptionGroup);
		}
		
		// The path is taken from the field, which doUpdateOcdScriptFilePath has already
		// normalized.
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", configurationFileText.getText());
		
		// Store the ST-Link ID when shareable device is enabled and exactly one ST-Link is checked
		if (enableShareableDeviceOptionButton.getSelection() && STLinkModelProvider.INSTANCE.getSTLinks().size() > 0) {
			CheckboxTableViewer stlinkTableViewer = managerStlinkTableViewer.getSTlinkTableViewer();
			if ( stlinkTableViewer != null && !stlinkTableViewer.getTable().isDisposed()) {										
				Object[] checked = stlinkTableViewer.getCheckedElements();
				if ((checked.length == 1) && (checked[0] instanceof STLinkModel)) {
					configuration.setAttribute(STLINK_SELECTED, ((STLinkModel) checked[0]).getID());
				}
			}
		}
		
		// Runs after the script choice and path are written, so the comparison with the original
		// configuration sees the new values.
		doUpdateOpenOcdScriptLegacyFlag(this.launchConfig);
	}

	@Override
	public String getId() {
		return TAB_ID;
	}

	@Override
	public boolean canSave() {
		return true;
	}

	/**
	 * Clears all messages and then applies checks in order; the first failing check sets its error
	 * and returns false, while an empty port only leaves a warning.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		setWarningMessage(null);
		setMessage(null);
		
		// An empty port is only a warning, since performApply then stores the default port. Any non-digit
		// character is an error and blocks the configuration.
		if (this.portNumber.getText().isEmpty()) {
			setWarningMessage(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_PortNumber_Text_Not_Specified);
		} else if (!this.portNumber.getText().matches("[0-9]+")) { //$NON-NLS-1$
			setErrorMessage(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_PortNumber_Text_Not_Valid);
			return false;
		}
		// Only emptiness is checked here, not whether the command exists.
		if (this.gdbCommand.getText().isEmpty()) {
			setErrorMessage(LaunchMessages.LaunchConfigurationDebuggerTab_Gdb_Command_Not_Specified);
			return false;
		}
		if (this.openOCDCommand.getText().isEmpty()) {
			setErrorMessage(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_Command_Not_Specified);
			return false;
		}

		// Reads the flag computed by doOnOpenOcdScriptFileUpdate; this method never looks at the
		// file itself.
		if (!isOpenOcdScriptFileValid) {
			setErrorMessage(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_InvalidFile_Error_Msg); 
			return false;
		}
		
		// check st-link client setup

		if (enableShareableDeviceOptionButton.getSelection()) {
			// check st-link client board connected
			if (STLinkModelProvider.INSTANCE.getSTLinks().size() == 0) {
				// Requires at least one device known to the model provider before the shareable
				// option can be used.
				setErrorMessage(LaunchMessages.LaunchConfigurationDebuggerTab_STLinkClient_No_Board_Connected_Msg);
				return false;
			}
			// check st-link client not selected
			CheckboxTableViewer stlinkTableViewer = managerStlinkTableViewer.getSTlinkTableViewer();
			if (stlinkTableViewer != null && !stlinkTableViewer.getTable().isDisposed()) {
				Object[] stlinkSelected = stlinkTableViewer.getCheckedElements();
				if (stlinkSelected != null && stlinkSelected.length == 0) {
					setErrorMessage(LaunchMessages.LaunchConfigurationDebuggerTab_STLinkClient_No_STLink_Selected_Msg);
					return false;
				}
			}
		}	
	
		// All checks passed; any empty-port warning set above is still shown.
		return true;
	}
	
	/**
	 * Handle the launch configuration working copy to have a private local reference.
	 */
	private void setCurrentLaunchConfigurationWorkingCopy (ILaunchConfiguration configuration) {
		
		//Save the current launch configuration working copy
		launchConfig = null;
		// A working copy is used as is; otherwise a new working copy is taken, and if that fails
		// launchConfig stays null.
		if (configuration instanceof ILaunchConfigurationWorkingCopy) {
			launchConfig = (ILaunchConfigurationWorkingCopy) configuration;
		} else {
			try {
				launchConfig =  configuration.getWorkingCopy();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Update the OpenOCD Script Legacy Flag if necessary (i.e. depending on whether the OpenOCD Script has been modified or not)
	 */
	public static void doUpdateOpenOcdScriptLegacyFlag(ILaunchConfigurationWorkingCopy pLaunchConfig) {
	
		// Stays false unless the script is currently legacy and its choice or path differs from
		// the original.
		boolean isScriptUpdated = false;
		
		try {
			
			// Get original launch config from the working copy, falling back to its parent when there is no original
			ILaunchConfiguration originalLaunchConfig = pLaunchConfig.getOriginal();
			// A new working copy has no original, so its parent serves as the baseline for the
			// comparison.
			if (originalLaunchConfig == null) originalLaunchConfig =  pLaunchConfig.getParent();
			
			// Only a legacy script can lose its flag; this method never sets the flag back to
			// true.
			if (Boolean.parseBoolean(pLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_IS_LEGACY", 
					IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPT_IS_LEGACY))) {
				
				// Example: original choice automated, working copy choice user-provided, so the
				// strings differ and the script counts as updated.
				if (!originalLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", EMPTY_STRING).equals(pLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", EMPTY_STRING))) {
					isScriptUpdated = true;
				}
				
				// A changed script path alone is also enough to drop the legacy flag.
				if (!originalLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING).equals(pLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING))) {
					isScriptUpdated = true;
				}
				
			}	
						
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		if (isScriptUpdated) {
			// Written as the string "false", matching the string form read through parseBoolean.
			pLaunchConfig.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_IS_LEGACY", Boolean.toString(false));
		}
	}
	
	/**
	 * Is the provided configuration script file flagged "legacy" ?
	 */
	public static boolean isOpenOcdScriptLegacy(ILaunchConfiguration pLaunchConfig) {
		
		try {
			// Only the text "true", ignoring case, counts as legacy; a read error also yields
			// false.
			if (Boolean.parseBoolean(pLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_IS_LEGACY", 
					IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPT_IS_LEGACY))) return true;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Updates the flag on the working copy first, then reads it; the cast picks the public static
	 * overload, since without it the call would resolve to this method again.
	 */
	private boolean isOpenOcdScriptLegacy(ILaunchConfigurationWorkingCopy pLaunchConfig) {
		
		// Update OpenOCD Script Legacy Flag				
		doUpdateOpenOcdScriptLegacyFlag(pLaunchConfig);
		
		// Get updated flag value from the working copy				
		return isOpenOcdScriptLegacy((ILaunchConfiguration) pLaunchConfig);
	}
	
	/**
	 * Verify if the provided {@code gdbCmd} contains the given {@code prefix}.
	 * 
	 * @param gdbCmd {@link String} that define the gdb command to be used
	 * @param prefix {@link String} that contains the prefix to be added at the gdb command.
	 * @return {@code true} it the prefix is already part of the {@link String} otherwise it is returned {@code false}
	 */
	private static boolean containsPrefix(String gdbCmd, String prefix) {
		// Plain substring test; an empty prefix is contained in every string, so it returns true
		// and no prefix is added.
		return gdbCmd.contains(prefix);
	}

	/**
	 * Verify if the provided {@code gdbCmd} contains a path separator.
	 * 
	 * @param gdbCmd {@link String} that define the gdb command to be used
	 * @return  {@code true} it path separator is already part of the {@link String} otherwise it is returned {@code false}
	 */
	private static boolean containsPath(String gdbCmd) {
		// Uses the platform separator, so on Windows a command with forward slashes counts as
		// having no path.
		return gdbCmd.contains(File.separator);
	}

	@Override
	public AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab() {
		return this;
	}

	@Override
	public IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration config) {
		// A new generator is built for each call, bound to the configuration passed in.
		return new MCUOpenOCDScriptGenerator(config);
	}

	@Override
	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		return new MCUOpenOCDEnvironmentVariableResolver();
	}

	@Override
	public IMxUOpenOCDScriptInterpreter getOpenOCDScriptInterpreter(ILaunchConfiguration launchConfig, File openOCDScriptFile) {
		// The interpreter is given the tab's working copy and its legacy status, which is
		// refreshed through the private overload on each call.
		return new MCUOpenOCDScriptInterpreter(this.launchConfig, openOCDScriptFile, isOpenOcdScriptLegacy(this.launchConfig));
	}

	/**
	 * Order matters: the default local path is set first in automated mode, the attribute is
	 * written, a stale script from the original configuration is deleted, and only then is the new
	 * script generated.
	 */
	@Override
	public void doOnTabGroupApply(ILaunchConfigurationWorkingCopy configuration) {
		
		// Set Default Local Ocd Script if need to be
		if (automatedScriptingModeBtn.getSelection()) doSetDefaultLocalOpenOcdScriptFile();
		// Written before doRemoveUselessOpenOcdScript, which compares this field with the original
		// configuration's path.
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", configurationFileText.getText());
		
		// Remove useless OpenOCD Script if need to be
		doRemoveUselessOpenOcdScript();
		
		// Regenerate the OpenOCD script in automated scripting mode
		if (automatedScriptingModeBtn.getSelection()) {
			// Generated against this.launchConfig; a non-null result means a file was produced and
			// the project is refreshed to show it.
			IMxUOpenOCDScriptGenerator openOcdScriptGenerator = getOpenOCDScriptGenerator(this.launchConfig);
			if (openOcdScriptGenerator.generate() != null) {
				// Once created refresh the local display
				if (this.project != null) {
					try {
						this.project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	/**
	 * Deletes the script file that the original configuration used when it was in automated mode
	 * and the tab now points elsewhere; any failure stops the method silently.
	 */
	private void doRemoveUselessOpenOcdScript() {
		
		// Get original launch configuration
		ILaunchConfiguration originalLaunchConfig = this.launchConfig.getOriginal();
		// As in doUpdateOpenOcdScriptLegacyFlag, a working copy without an original compares
		// against its parent.
		if (originalLaunchConfig == null)  originalLaunchConfig = this.launchConfig.getParent();
		
		try {
			// Check original launch configuration script generation mode
			OpenOCDScriptingMode originalOpenOcdScriptingMode = OpenOCDScriptingMode.fromConfigurationAttributeKey(
					originalLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", EMPTY_STRING));
			// Scripts of a user-provided original are never deleted, since only generated scripts
			// are handled here.
			if (!OpenOCDScriptingMode.AUTOMATED_BUILD.equals(originalOpenOcdScriptingMode)) return;
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		}
		
		// Check the IDE has an identifiable project in order to have a default target share location
		if (this.project == null || !this.project.exists()) return;
		
		try {
			// Get the OpenOCD Script saved into the original launch configuration
			String openOcdScript = originalLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING);
			
			// ... and compare it to the last saved Tab Selection
			if (this.configurationFileText.getText().equals(openOcdScript)) return;
			
			// Compute absolute File path related to this OpenOCD Script
			File openOcdScriptFile = getOpenOCDEnvironmentVariableResolver().resolveScriptPath(this.launchConfig, openOcdScript);
			// Nothing to delete when the old path does not resolve to an existing file.
			if (openOcdScriptFile == null  || !openOcdScriptFile.exists()) return;
			
			// Delete the OpenOCD Script file from the local share folder
			try {
				// If deletion fails, the refresh is skipped as well.
				FileUtils.delete(openOcdScriptFile.toPath());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// Once modified refresh the local display
			if (this.project != null) {
				try {
					this.project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}			

		} catch (CoreException e1) {
			e1.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * Collects every script file referenced by the launch configurations of the same project and
	 * deletes the removed configuration's local script only when none of them still points to it.
	 */
	@Override
	public void doOnLaunchConfigurationRemoval(ILaunchConfiguration configuration) {
							
		// Check the IDE has an identifiable project in order to have a default target share location
		if (this.project == null || !this.project.exists()) return;
		
		// Check OpenOCD Scripts references by the other Launch Configuration associated with the same CDT project 
		Set<File> requiredFileSet = new HashSet<File>();

		try {
			for (ILaunchConfiguration otherLaunchConfig : MCUGDBJtagDSFLaunchConfigurationDelegate.getLaunchManager().getLaunchConfigurations()) {
								
				// Only configurations of this tab's project can share its local script folder.
				if (this.project.equals(MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(otherLaunchConfig))) {							

					String openOcdScript = otherLaunchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING);
					File openOcdScriptFile = getOpenOCDEnvironmentVariableResolver().resolveScriptPath(otherLaunchConfig, openOcdScript);
					
					if (openOcdScriptFile != null && openOcdScriptFile.exists()) {
						// File equality compares abstract path names, so two configurations that
						// resolve to the same path share one entry.
						requiredFileSet.add(openOcdScriptFile);
					}
				}
			}
			
		} catch (CoreException e1) {
			e1.printStackTrace();
			return;
		}
		
		// Get a reference to the OpenOCD Script associated with the Launch Configuration that is actually being deleted
		File openOcdScriptFile = IMxUOpenOCDScriptGenerator.getLocalScriptFile(this.project, configuration.getName());
		if (openOcdScriptFile == null  || !openOcdScriptFile.exists()) return;
		
		// Example: configurations A and B both resolve to the same script path; removing A finds
		// that file in the set, so it is kept.
		if (!requiredFileSet.contains(openOcdScriptFile)) {	

			// Delete the OpenOCD Script file from the local share folder
			try {
				FileUtils.delete(openOcdScriptFile.toPath());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// Once modified refresh the local display
			if (this.project != null) {
				try {
					this.project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Widget listeners can fire while the tab is still being built or loaded; scheduleUpdateJob
	 * then asks the launch dialog to refresh, which re-runs isValid.
	 */
	private void refreshLaunchDialog() {
		/* 
		 * Make sure there is a control before calling the
		 * update method
		 */
		if (this.getControl() != null) scheduleUpdateJob();
	}
		
	/**
	 * Public so outside code sees the same rule: the show/hide button works only in automated
	 * mode.
	 */
	public boolean isGeneratorShowOptionGroupBtnEnabled() {
		return automatedScriptingModeBtn.getSelection();
	}
	
	/**
	 * Toggles both visibility and exclude; visibility alone would leave an empty gap, since a
	 * hidden control still takes space in a GridLayout.
	 */
	private void setGeneratorOptionGroupVisible(boolean isVisible) {
		this.generatorShowOptionGroupBtn.setText(isVisible ? LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_HideGeneratorOption_Button_Label : LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_ShowGeneratorOption_Button_Label); 
		this.generatorOptionGroup.setVisible(isVisible);
		this.generatorOptionGroupGridData.exclude = !isVisible;
		
		// Update Script Hosting Group to fit the child layout size
		this.parentComposite.setMinSize(this.tabComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Relayout with changed flag set, so cached sizes are dropped and the scrolled area uses
		// the new minimum size.
		this.parentComposite.layout(true);
		
		refreshLaunchDialog();
	}
	
	/**
	 * Display the file browse dialog to allow user to select a file
	 * 
	 */
	private void doOnCommandBrowseButtonSelection(String dialogTitle, Text text) {
		// Starts the dialog in the folder of the current text; for "/opt/tools/gdb" the filter
		// path is "/opt/tools", and with no separator the dialog's own default is used.
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		dialog.setText(dialogTitle);
		String str = text.getText().trim();
		int lastSeparatorIndex = str.lastIndexOf(File.separator);
		if (lastSeparatorIndex != -1) {
			dialog.setFilterPath(str.substring(0, lastSeparatorIndex));
		}

		// A cancelled dialog returns null and leaves the text unchanged.
		str = dialog.open();
		if (str != null) {
			// Quote paths containing spaces
			if (str.contains(" ")) {
				// Example: a selected path "C:\My Tools\gdb.exe" is stored with double quotes
				// around it because of the space.
				str = DOUBLE_QUOTE + str + DOUBLE_QUOTE;
			}
			text.setText(str);
		}
	}
	/**
	 * Display the list of variable available for the user
	 * 
	 */
	private void doOnVariablesButtonSelection(Text text) {
		StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
		if (dialog.open() == Window.OK) {
			// Appends at the end of the text, not at the caret position.
			text.append(dialog.getVariableExpression());
		}
	}
	
	/**
	 * Lets the user pick a script file and feeds it into the normal path update chain; cancelling
	 * changes nothing.
	 */
	private void doOnOpenOcdScriptBrowsing() {
						
		// Display the file browse dialog to allow user to select a file
		FileDialog dialog = new FileDialog(this.parentComposite.getShell(), SWT.NONE);
		
		dialog.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_FileSelectionDialog_Title_Label); 
		
		// Starts in the project folder when the project exists on disk.
		if (this.project != null && this.project.exists()) dialog.setFilterPath(this.project.getLocation().toOSString());
		
	    // First filter shows .cfg files, the second shows all files.
	    String[] filterExt = { "*.cfg", "*.*" }; 
	    dialog.setFilterExtensions(filterExt); 
	    
		String scriptFile = dialog.open();
		
		// Check user input
		if (scriptFile == null) return;
				
		// Caches the raw chosen path so a later switch back from automated mode restores this
		// choice.
		if (endUserProvidedScriptingModeBtn.getSelection()) this.currentEndUserProvidedScriptFile = scriptFile;
		
		// Update OpenOCD Script File path
		doUpdateOcdScriptFilePath(scriptFile);
	}
	
	/**
	 * Resolves the input, rewrites the field in the resolver's path form under the guard and
	 * always ends by revalidating, even for null or empty input.
	 */
	private void doUpdateOcdScriptFilePath(String scriptFile) {
		
		// Check user input 
		if (scriptFile != null && !scriptFile.isEmpty() && !this.configurationFileText.isDisposed()) {

			// Caches the input as entered, before normalization, so a typed path is remembered
			// even if it does not resolve yet.
			if (endUserProvidedScriptingModeBtn.getSelection()) this.currentEndUserProvidedScriptFile = scriptFile;

			// The resolver turns a relative or variable-based path into an absolute File, or null
			// if it cannot.
			File resolvedScriptFile = getOpenOCDEnvironmentVariableResolver().resolveScriptPath(this.launchConfig, scriptFile);
			
			// Update Configuration File Text
			if (	automatedScriptingModeBtn.getSelection() ||
					(endUserProvidedScriptingModeBtn.getSelection() && resolvedScriptFile != null && resolvedScriptFile.exists())) {
				
	 			// Converts the resolved file back into the path form stored in the configuration,
	 			// which may differ from the text typed.
	 			String scriptFilePath = getOpenOCDEnvironmentVariableResolver().getOpenOCDScriptFilePath(this.launchConfig, resolvedScriptFile);

				// Set GUI's flag
				isInitializationOnGoing = true;

				this.configurationFileText.setText(scriptFilePath);
				// Places the caret at the end so the file name part stays visible in a narrow
				// field.
				this.configurationFileText.setSelection(this.configurationFileText.getText().length());
				
				// Reset GUI's flag
				isInitializationOnGoing = false;
			}

		}
		
		// Runs outside the input check, so clearing the field also re-evaluates validity.
		doOnOpenOcdScriptFileUpdate();	
	}

	/**
	 * Resets both flags to true, then lowers them only in user-provided mode; in automated mode
	 * neither the error nor the warning row can show.
	 */
	private void doOnOpenOcdScriptFileUpdate() {
		
		// Set validity flag
		isOpenOcdScriptFileValid = true;
		isOpenOcdScriptFileInterpretable = true;
		
		IMxUOpenOCDScriptInterpreter openOcdScriptInterpreter = null;
			
		// Only a user-provided script is checked and interpreted; a generated script is taken as
		// is.
		if (endUserProvidedScriptingModeBtn.getSelection()) {
			
			// Handle the possibility for the user to provide the absolute or relative path of the target script file
			File scriptFile = getOpenOCDEnvironmentVariableResolver().resolveScriptPath(this.launchConfig, this.configurationFileText.getText());
			
			// Up to now isOpenOcdScriptFileValid has only to check file existence
			if (endUserProvidedScriptingModeBtn.getSelection() && (scriptFile == null || !scriptFile.exists())) isOpenOcdScriptFileValid = false;			

			// Check validity by interpreting this OCD Script File
			if (isOpenOcdScriptFileValid) {
				
				// The interpreter is created only for an existing file and is passed on so its
				// result can drive the shareable option.
				openOcdScriptInterpreter = getOpenOCDScriptInterpreter(this.launchConfig, scriptFile);
				
				try {
					// Any Tcl, I/O or core failure marks the script non-interpretable but leaves
					// it valid, so launching is still allowed with a warning.
					openOcdScriptInterpreter.run();
				} catch (TclException | IOException | CoreException e) {
					// No need to display an error popup as the warning decorating this Launch Configuration will appear on the screen
					isOpenOcdScriptFileInterpretable = false;
				}
			}
		}
		
		// Called with null when the script was not run, which skips the interpretation step.
		doOnOpenOcdScriptValidation(openOcdScriptInterpreter);	
	}

	/**
	 * Applies the flags to the UI: in user-provided mode it enables or disables the reload button
	 * and shareable option, and in every mode it shows or collapses the error and warning rows.
	 */
	private void doOnOpenOcdScriptValidation(IMxUOpenOCDScriptInterpreter openOcdScriptInterpreter) {
		
		if (endUserProvidedScriptingModeBtn.getSelection()) {
			
			// Reload button only enabled when the script file is valid
			scanConfigurationScriptFileBtn.setEnabled(isOpenOcdScriptFileValid);
			
			// ST-Link Server setup only available when we have a non-interpretable script AND only if ST-Link Server is installed
			enableShareableDeviceOptionButton.setEnabled(!isOpenOcdScriptFileInterpretable && isSTLinkServerInstalled());
						
			// A script that ran returns its shareable setting, which overrides the checkbox.
			if (isOpenOcdScriptFileInterpretable && openOcdScriptInterpreter != null) doOnOpenOcdScriptInterpretation(openOcdScriptInterpreter);
		}

		// Each row's exclude is the inverse of its visibility, so a hidden row takes no layout
		// space.
		invalidConfigurationScriptFileErrorComposite.setVisible(!isOpenOcdScriptFileValid);
		invalidConfigurationScriptFileErrorGridData.exclude = isOpenOcdScriptFileValid;
		
		nonInterpretableConfigurationScriptFileWarningComposite.setVisible(!isOpenOcdScriptFileInterpretable);
		nonInterpretableConfigurationScriptFileWarningGridData.exclude = isOpenOcdScriptFileInterpretable;

		// Revalidation picks up the new value of isOpenOcdScriptFileValid through isValid.
		refreshLaunchDialog();
	}

	/**
	 * Copies the shareable-device setting found by the interpreter into the checkbox and updates
	 * the device table to match.
	 */
	private void doOnOpenOcdScriptInterpretation(IMxUOpenOCDScriptInterpreter openOcdScriptInterpreter) {
		
		// ST-Link Server setup
		enableShareableDeviceOptionButton.setSelection(openOcdScriptInterpreter.isShareableDeviceEnabled());
		doOnSetShareableDeviceUpdate();
	}
	
	/**
	 * Single entry point for the state-derived UI logic, run once loading in initializeFrom is
	 * finished.
	 */
	private void doRunUiLogic() {		
		doOnScriptingModeUpdate();
	}

	/**
	 * Recomputes everything that depends on the mode: show/hide button, generator group, shareable
	 * option, script field editability, default script path, then the device table.
	 */
	private void doOnScriptingModeUpdate() {
		
		generatorShowOptionGroupBtn.setEnabled(isGeneratorShowOptionGroupBtnEnabled());
		
		// Show Automated Scripting Mode related widgets only if need to be
		if (automatedScriptingModeBtn.getSelection()) {
			// In automated mode the remembered visibility is applied; user-provided mode always
			// hides the generator group without clearing that flag.
			setGeneratorOptionGroupVisible(isGeneratorShowOptionGroup);
		} else {
			setGeneratorOptionGroupVisible(false);
		}
		
		// Shareable device option only available in automated scripting mode when ST-Link Server is installed
		if (automatedScriptingModeBtn.getSelection()) {
			// In automated mode the option is enabled when the server is found; in user-provided
			// mode it starts disabled, and doOnOpenOcdScriptValidation may enable it again for a
			// non-interpretable script.
			enableShareableDeviceOptionButton.setEnabled(isSTLinkServerInstalled());
		} else {
			enableShareableDeviceOptionButton.setEnabled(false);
		}
				
		// Configuration script settings aren't relevant in Automated Scripting Mode
		configurationFileText.setEditable(!automatedScriptingModeBtn.getSelection());
		// The browse and reload buttons follow the field: usable only in user-provided mode.
		browseConfigurationScriptFileBtn.setEnabled(!automatedScriptingModeBtn.getSelection());
		scanConfigurationScriptFileBtn.setEnabled(!automatedScriptingModeBtn.getSelection());
		
		// Update Configuration Script File Path with an appropriate one depending the current configuration
		doSetDefaultLocalOpenOcdScriptFile();
		
		// Runs after the path update, so table visibility reflects any checkbox change made by the
		// script interpretation.
		doOnSetShareableDeviceUpdate();
	}

	/**
	 * Update the state of the ST-LinkTcpClient group.
	 */
	private void updateStateSTLinkClientSetup() {
		// Can only narrow the enabled state set earlier; it never enables the checkbox by itself.
		enableShareableDeviceOptionButton.setEnabled(enableShareableDeviceOptionButton.isEnabled() && isSTLinkServerInstalled());
		// Link visible exactly when no server location is found.
		enableShareableDeviceOptionLink.setVisible(!isSTLinkServerInstalled());
		// The table area follows the checkbox selection, not its enabled state.
		managerSTLinkClientTableComposite.setVisible(enableShareableDeviceOptionButton.getSelection());
		
		// Refreshes device data only when the viewer exists; it is created in
		// doOnSetShareableDeviceUpdate.
		if (enableShareableDeviceOptionButton.getSelection() && managerStlinkTableViewer != null) {
			refreshManager();
		}

		((GridData) managerSTLinkClientTableComposite.getLayoutData()).exclude = !enableShareableDeviceOptionButton.getSelection();
		
		// Resizes the scrolled area after the table area appears or disappears.
		parentComposite.setMinSize(tabComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		parentComposite.layout();
	}

	/**
	 * Update Configuration Script File Path with an appropriate one depending the current configuration
	 */
	private void doSetDefaultLocalOpenOcdScriptFile() {
				
		// Picks the path to show: in user-provided mode the cached path, else the stored
		// attribute, else the local generated script path; in automated mode always the local
		// generated script path.
		String scriptFile = null;
		// Set default configuration script path
		if (endUserProvidedScriptingModeBtn.getSelection()) {
			
			// Use a cache in order to keep track of end user provided script
			if (this.currentEndUserProvidedScriptFile != null) {
				// The cache wins over the stored attribute, so switching modes back and forth
				// keeps the user's last choice.
				scriptFile = this.currentEndUserProvidedScriptFile;
			}else {
				try {
					// With no cache yet, the stored attribute is used as the user's script.
					scriptFile = this.launchConfig.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", EMPTY_STRING);
					// If the attribute wasn't initialized
					if (scriptFile.equals(EMPTY_STRING)) {
						// An unset attribute falls back to the local generated script path, so
						// user-provided mode starts from the generated file.
						scriptFile =  getOpenOCDEnvironmentVariableResolver().getOpenOCDScriptFilePath(this.launchConfig, 
								IMxUOpenOCDScriptGenerator.getLocalScriptFile(this.launchConfig));
					}								
					// Cached so the next switch back to user-provided mode skips the attribute
					// read.
					this.currentEndUserProvidedScriptFile = scriptFile;
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Use the local file of the generated OpenOCD script
			scriptFile = getOpenOCDEnvironmentVariableResolver().getOpenOCDScriptFilePath(this.launchConfig, 
					IMxUOpenOCDScriptGenerator.getLocalScriptFile(this.launchConfig));
		}
		
		// Update OpenOCD Script File path
		doUpdateOcdScriptFilePath(scriptFile);		
	}
	
	/**
	 * Create the ST-Link table viewer when first needed and update the state of the ST-LinkTcpClient group.
	 */
	private void doOnSetShareableDeviceUpdate() {
		
		// The table viewer is created once, only when the server is found and the option is
		// checked; later calls find it non-null.
		if ( isSTLinkServerInstalled() && enableShareableDeviceOptionButton.getSelection() && managerStlinkTableViewer == null) {
			 initializeSTLinkTableViewer();
		}
		// Runs even when no viewer exists, so the link and composite visibility stay correct.
		updateStateSTLinkClientSetup();
	}	

	/**
	 * Only when the model provider reports an update does this refresh the table with the saved
	 * selection id, update the count label and revalidate.
	 */
	private void refreshManager() {
		if (STLinkModelProvider.INSTANCE.updateSTLinks()) {
			try {
				// Rechecks the entry whose id performApply stored; if the attribute cannot be
				// read, an empty id is passed.
				managerStlinkTableViewer.refresh(this.launchConfig.getAttribute(STLINK_SELECTED,""));
			} catch (CoreException e) {
				managerStlinkTableViewer.refresh(""); //$NON-NLS-1$
			}
			// The connected count comes from the model provider's current list size.
			nbBoardConnectedLabel.setText(String.format(LaunchMessages.LaunchConfigurationDebuggerTab_STLinkClient_Board_Connected_Msg, Integer.toString(STLinkModelProvider.INSTANCE.getSTLinks().size()))); 			
			parentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			parentComposite.layout();
			refreshLaunchDialog();
		} 		
	}
	
	/**
	 * Creates the count label first, so it sits above the table in the composite, then the viewer
	 * with its listeners.
	 */
	private void initializeSTLinkTableViewer() {
		this.nbBoardConnectedLabel = new Label(managerSTLinkClientTableComposite, SWT.NONE);		
		this.nbBoardConnectedLabel.setLayoutData(new GridData());

		this.managerStlinkTableViewer = new ManagerSTLinkCheckboxTableViewer(managerSTLinkClientTableComposite);

		managerStlinkTableViewer.addEventListener(new STLinkEventListener() {

			@Override
			public void eventAppear() {
				// Device events revalidate the dialog, so the no-board and nothing-checked errors
				// update.
				refreshLaunchDialog();
			}
		});

		managerStlinkTableViewer.getRefreshButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The viewer's refresh button reuses refreshManager, so the count and saved
				// selection are restored the same way.
				refreshManager();
			}
		});

	}

	/**
	 * The server counts as installed when STLinkTcpClient reports any non-null location; the path
	 * itself is not checked here.
	 */
	private boolean isSTLinkServerInstalled() {
		String stLinkServerLocation = STLinkTcpClient.getSTLinkServerLocation();
		return (stLinkServerLocation != null);
	}
	
	
}
