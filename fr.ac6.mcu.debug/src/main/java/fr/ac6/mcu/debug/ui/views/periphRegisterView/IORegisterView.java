/*
 * Shows the peripheral registers of the current microcontroller as a tree of peripheral groups,
 * peripherals, registers and bit fields, with columns for the hex value, binary value, reset
 * value, access, address and description. A register is read from the target only while its
 * retrieval is switched on, by double-click or the context menu. Debugger suspend events re-read
 * every register and then rebuild the content provider on the UI thread, while terminate events
 * clear the values. Edits in the hex and binary columns write back to the target, and a field edit
 * is merged into its parent register's value. The tree root, the last target and the element being
 * edited are shared between the content provider, the editors and the event handlers. The header
 * labels must exist before any ViewContentProvider is built, because its constructor updates them.
 */
package fr.ac6.mcu.debug.ui.views.periphRegisterView;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.ui.views.periphRegister.AbstractPeriphRegisterTreeElement;
import fr.ac6.mcu.debug.ui.views.periphRegister.AbstractPeriphRegisterTreeParent;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeField;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeLoader;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreePeriph;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreePeriphGroup;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeRegister;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeRoot;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;

import java.net.URL;

import net.miginfocom.swt.MigLayout;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * Eclipse view part that also receives the debugger's suspend and terminate callbacks, which
 * arrive off the UI thread and are handed back to it with asyncExec.
 */
public class IORegisterView extends ViewPart implements IGDBInterfaceSuspendListener, IGDBInterfaceTerminateListener {

	private static final String HEADER_MSG = "Double-click on register to fetch value";
	private static final String HEADER_MSG_ERROR = "No CMSIS-SVD schema for this target";


	protected TreeViewer viewer;

	/**
	 * Root of the displayed tree. It is replaced only when initialize() sees a new target that has
	 * a device description, so a refresh with the same target keeps each register's retrieval
	 * flag.
	 */
	private PeriphRegisterTreeRoot invisibleRoot;
	
	private Composite header;

	private Action doubleClickAction;
	private Action menuAction;
	private Label infoLabel;
	private Label infoIcon;

	private Button refreshButton;


	private Image infoHeaderImage;
	private Image infoHeaderErrorImage;	
	private Image refreshImage;

	private Image selectedImage;
	private Image unselectedImage;
	private Image selectedFieldImage;
	private Image unselectedFieldImage;	
	private Image infoImage;
	private Image interpretationImage;

	private Image selectedRegImage;
	private Image unselectedRegImage;	

	/**
	 * Static, so each new view instance replaces the listener held here. dispose() acts on
	 * whichever listener the field holds at that moment.
	 */
	public static GDBInterface GDBi;

	/**
	 * Set only by getCellEditor of the hex column, and only for fields that have interpretations.
	 * The combo listeners read it because their callbacks are not given the edited element.
	 */
	private AbstractPeriphRegisterTreeElement currentEditedElement = null;
	/**
	 * Target seen by the last initialize() call. A matching name means the tree is not reloaded.
	 */
	private ITargetPart lastTarget;

	/**
	 * Returns null when no context MCU name is set or the lookup finds none. Otherwise it loads
	 * the device description into the MCU on every call before returning it.
	 */
	public Mcu getTarget() {
		Mcu mcu = null;
		String mcuName = MCUDebugPlugin.getContextMcu();
		if (!mcuName.isEmpty()) {
			// Retrieve current selected device
			mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		}
		// Retrieve or load to get associated CMSIS-SVD schema if it exists
		if (mcu != null) {
			// getDevice() can still be null afterwards, and initialize() treats that case as
			// having no description for the target.
			mcu.setDevice(MCUIdeResources.loadCMSISDevice(mcu));
		}
		return mcu;
	}

	/**
	 * Serves the tree from the AbstractPeriphRegisterTreeParent model. A new instance is built at
	 * the end of createPartControl and on every refresh(), and each one re-runs initialize().
	 */
	class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

		public ViewContentProvider() {
			initialize();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		/**
		 * The viewer input is invisibleRoot, so the call normally takes the last return. The
		 * view-site branch loads the tree lazily if it was never built.
		 */
		public Object[] getElements(Object parent) {
			if (parent.equals(getViewSite())) {
				if (invisibleRoot == null) initialize();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}

		public Object getParent(Object child) {
			if (child instanceof AbstractPeriphRegisterTreeElement) {
				return ((AbstractPeriphRegisterTreeElement)child).getParent();
			}
			return null;
		}

		/**
		 * Leaves and unknown objects get an empty array, which the viewer shows as having no
		 * children.
		 */
		public Object[] getChildren(Object parent) {
			if (parent instanceof AbstractPeriphRegisterTreeParent) {
				return ((AbstractPeriphRegisterTreeParent)parent).getChildren();
			}
			return new Object[0];
		}

		public boolean hasChildren(Object parent) {
			if (parent instanceof AbstractPeriphRegisterTreeParent)
				return ((AbstractPeriphRegisterTreeParent)parent).hasChildren();
			return false;
		}

		/**
		 * Reloads the register tree when the target changed and updates the header.
		 */
		private void initialize() {
			ITargetPart cTarget = getTarget();
			// Reloads when there is no previous target, when no target is current, or when the
			// name changed. For example, opening with target A loads A, refreshing with A changes
			// nothing, and switching to B reloads. With no current target the error header is
			// shown, invisibleRoot is left as it was, and lastTarget becomes null, so the next
			// target found is reloaded.
			if (lastTarget == null || cTarget == null || !cTarget.getName().equals(lastTarget.getName())) {
				if ((cTarget != null) && (cTarget.getDevice() != null)) {		
					// The header labels are written here, so they must have been created before
					// this provider is constructed.
					invisibleRoot = PeriphRegisterTreeLoader.loadRegister(cTarget.getDevice());
					infoIcon.setImage(infoHeaderImage);
					infoLabel.setText(HEADER_MSG);
				} else {
					infoIcon.setImage(infoHeaderErrorImage);				
					infoLabel.setText(HEADER_MSG_ERROR);
				}
				lastTarget = cTarget;
			}			
		}
	}

	/**
	 * Registers this view for suspend and terminate events on a fresh listener that is stored in
	 * the static field.
	 */
	public IORegisterView() {
		// Initializations
		GDBi = new GDBEventListener();
		GDBi.addSuspendListener(this);
		GDBi.addterminateListener(this);		
	}

	/**
	 * Builds the header and the seven-column tree, wires the editors, the double-click action and
	 * the context menu, and sets the content provider last, so that the header labels already
	 * exist when initialize() runs.
	 */
	public void createPartControl(Composite parent) {

		// Bundle configuration files
		Bundle bundle = Platform.getBundle("fr.ac6.mcu.debug");
		URL selectedRegisterUrl = bundle.getEntry("icons/selected_register.png");
		URL unselectedRegisterUrl = bundle.getEntry("icons/unselected_register.png");
		URL selectedFieldUrl = bundle.getEntry("icons/selected_field.png");
		URL unselectedFieldUrl = bundle.getEntry("icons/unselected_field.png");
		URL infoUrl = bundle.getEntry("icons/info.png");
		URL interpretationUrl = bundle.getEntry("icons/interpretation.png");

		URL selectedRegGroupUrl = bundle.getEntry("icons/selected_peripheral_reggroup.png");
		URL unselectedRegGroupUrl = bundle.getEntry("icons/unselected_peripheral_reggroup.png");

		URL infoIconUrl = bundle.getEntry("icons/info_icon.png");
		URL errorIconUrl = bundle.getEntry("icons/error_icon.png");
		URL refreshIconUrl = bundle.getEntry("icons/refresh_icon.png");

		try {
			// Bundle.getEntry gives null for a missing file, and openStream on it throws. Any
			// single failure sends all eleven images to the shared error image, including those
			// already created.
			selectedImage = new Image(parent.getDisplay(), selectedRegisterUrl.openStream());
			unselectedImage = new Image(parent.getDisplay(), unselectedRegisterUrl.openStream());
			selectedFieldImage = new Image(parent.getDisplay(), selectedFieldUrl.openStream());
			unselectedFieldImage = new Image(parent.getDisplay(), unselectedFieldUrl.openStream());
			infoImage = new Image(parent.getDisplay(), infoUrl.openStream());
			interpretationImage = new Image(parent.getDisplay(), interpretationUrl.openStream());

			selectedRegImage = new Image(parent.getDisplay(), selectedRegGroupUrl.openStream());
			unselectedRegImage = new Image(parent.getDisplay(), unselectedRegGroupUrl.openStream());

			infoHeaderImage = new Image(parent.getDisplay(), infoIconUrl.openStream());
			infoHeaderErrorImage = new Image(parent.getDisplay(), errorIconUrl.openStream());
			refreshImage = new Image(parent.getDisplay(), refreshIconUrl.openStream());

		} catch (Exception e1) {
			// If image files are not available, fall back to the shared error image
			selectedImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			unselectedImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			selectedFieldImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			unselectedFieldImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			infoImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			interpretationImage =  PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);

			selectedRegImage =  PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			unselectedRegImage =  PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);			

			infoHeaderImage =  PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			infoHeaderErrorImage =  PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			refreshImage =  PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);				

		}

		// Configuration of Main container to MigLayout
		parent.setLayout(new MigLayout("fill", "", ""));

		// Configuration and instantiations of header
		// #######################################################################

		header = new Composite(parent, SWT.NONE);
		// The header is docked at the top of the MigLayout with a height of 60 pixels. The tree
		// below fills the rest of the space.
		header.setLayoutData("dock north,height 60px,width 100%,wmin 0,hmin 16,gap 0 0 -5 0");
		// Three grid cells hold the icon, the message and the refresh button, in that order.
		GridLayout gridLayout = new GridLayout(3,false);
		header.setLayout(gridLayout);

		// Configuration and instantiations of Alert Information Label
		infoIcon = new Label(header, SWT.NULL);
		infoIcon.setImage(infoHeaderImage);		
		infoLabel = new Label(header, SWT.NULL);
		infoLabel.setText(HEADER_MSG);
		// The message grabs the spare horizontal space, which pushes the refresh button to the
		// right edge.
		infoLabel.setLayoutData(new GridData(SWT.LEFT	, SWT.CENTER, true, false));

		// refresh button
		refreshButton = new Button(header, SWT.PUSH);
		refreshButton.setImage(refreshImage);
		refreshButton.setLayoutData(new GridData(SWT.RIGHT , SWT.TOP, false, false));
		refreshButton.setToolTipText("Refresh peripheral registers table (not refreshing register value)");
		refreshButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rebuilds the content provider and, if the target changed, the tree. Register
				// values are not re-read here, as the tooltip states.
				refresh();				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});	

		// Configuration and instantiations of Table
		// #######################################################################

		// Set tree content for table
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.getControl().setLayoutData("height 100%,width 100%,hmin 0,wmin 0");

		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true);

		// Tree first column : Register / Field names

		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NULL);
		// The first column holds names and is the only one that responds to double-click toggling.
		column.getColumn().setWidth(250);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Register");

		column.setLabelProvider(new ColumnLabelProvider() {

			public Color getForeground(Object element) 
			{
				// Dark green marks an element whose values are being retrieved. A field uses its
				// parent register's flag, which requires the field's parent to be a register.
				if (element instanceof PeriphRegisterTreePeriph 
						&& ((PeriphRegisterTreePeriph)element).isRetrievalActive()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN); 
				}
				if (element instanceof PeriphRegisterTreeRegister 
						&& ((PeriphRegisterTreeRegister)element).isRetrievalActive()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN); 
				}
				if (element instanceof PeriphRegisterTreeField 
						&& ((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isRetrievalActive()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN); 
				}				
				return null;		  
			}		

			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreeField) {
					int bitOffset = ((PeriphRegisterTreeField)element).getBitOffset();
					int bitLength = ((PeriphRegisterTreeField)element).getBitWidth();
					// A one-bit field at offset 5 shows as "[bit 5]". A field of 3 bits at offset
					// 4 shows as "[bits 6-4]", highest bit first.
					if (bitLength == 1)
						return element.toString()+ " [bit "+bitOffset +"]";
					else
						return element.toString()+ " [bits "+(bitOffset+bitLength-1) + "-"+ bitOffset +"]";
				}
				return element.toString();
			}

			public Image getImage(Object obj) {

				// Peripherals and registers are both tree parents. Groups and any other parent
				// fall through to the folder icon at the end.
				if (obj instanceof AbstractPeriphRegisterTreeParent) {

					if (obj instanceof PeriphRegisterTreePeriph) {
						if (((PeriphRegisterTreePeriph) obj).isRetrievalActive()) {
							return selectedRegImage;
						}
						else {
							return unselectedRegImage;
						}
					}

					if (obj instanceof PeriphRegisterTreeRegister) {
						if (((PeriphRegisterTreeRegister) obj).isRetrievalActive()) {
							return selectedImage;
						}
						else {
							return unselectedImage;
						}
					}
				}
				if (obj instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField) obj).getParent()).isRetrievalActive()) {
						return selectedFieldImage;
					}
					else {
						return unselectedFieldImage;
					}
				}
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
			}

		});	

		// Tree second column : Register / Field value (hex format)

		column = new TreeViewerColumn(viewer, SWT.NULL);
		column.getColumn().setWidth(100);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Hex value");
		column.setLabelProvider(new ColumnLabelProvider() {

			public Color getForeground(Object element) 
			{
				// Red marks a value that changed since the previous read. Write-only registers and
				// fields of write-only registers are never red, since their values are not shown.
				if (element instanceof PeriphRegisterTreeRegister 
						&& !((PeriphRegisterTreeRegister)element).isWriteOnly()
						&& ((PeriphRegisterTreeRegister)element).hasValueChanged()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED); 
				}
				if (element instanceof PeriphRegisterTreeField 
						&& !((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly()
						&& ((PeriphRegisterTreeField)element).hasValueChanged()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED); 
				}
				return null;		  
			}	  

			public Color getBackground(Object element) 
			{
				// A gray background marks cells that belong to write-only registers.
				if (element instanceof PeriphRegisterTreeRegister 
						&& ((PeriphRegisterTreeRegister)element).isWriteOnly()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				}
				if (element instanceof PeriphRegisterTreeField 
					&& ((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly()) {
				return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				}
				return null;		  
			}	  

			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}

				if (element instanceof PeriphRegisterTreeRegister) {
					// A value of -1 is treated as not read yet and shows as blank. Write-only
					// registers also stay blank.
					if (((PeriphRegisterTreeRegister)element).getValue() == -1)
						return "";
					else if (((PeriphRegisterTreeRegister)element).isWriteOnly())
						return "";
					else
						return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getValue(),((PeriphRegisterTreeRegister)element).getBitSize());
				}
				// A field shows blank when its register is unread or write-only, or when the field
				// itself is write-only. Otherwise its value is formatted at the field's own bit
				// width.
				if (element instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).getValue() == -1)
						return "";
					else if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly())
						return "";
					else if (((PeriphRegisterTreeField)element).isWriteOnly())
						return "";
					else
						return Utils.longtoHexString(((PeriphRegisterTreeField)element).getValue(),((PeriphRegisterTreeField)element).getBitWidth());
				}
				return element.toString();
			}
		});

		// Hex editing support

		TextCellEditor textCellEditor = new TextCellEditor(viewer.getTree());
		// The text and combo editors each get their own validator instance, both bound to the same
		// viewer.
		textCellEditor.setValidator(new HexCellEditorValidator(viewer));
		// Starts with no items. getCellEditor fills it with the edited field's interpretations
		// before each edit.
		ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(viewer.getTree(), new String[0], SWT.NONE);
		comboBoxCellEditor.setValidator(new HexCellEditorValidator(viewer));
		((CCombo)comboBoxCellEditor.getControl()).addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A chosen item is mapped to its value through the field's interpretations. With
				// no item chosen, only "0x"-prefixed typed text is parsed. The value stays -1
				// otherwise, and no value is set.
				int selectionIndex = ((CCombo)comboBoxCellEditor.getControl()).getSelectionIndex();
				AbstractPeriphRegisterTreeElement obj = currentEditedElement;

				if (obj instanceof PeriphRegisterTreeField) {
					long value = -1;
					if (selectionIndex != -1) {
						value = ((PeriphRegisterTreeField)obj).getInterpretations().getValue(((CCombo)comboBoxCellEditor.getControl()).getItem(selectionIndex));
					}
					else {
						// Check if string start with 0x 
						String svalue = ((CCombo)comboBoxCellEditor.getControl()).getText();
						if (svalue.startsWith("0x"))
							value = Long.valueOf(svalue.substring(2,svalue.length()),16);
						
					}
					if (value != -1) {
						((PeriphRegisterTreeField)obj).setValue(value);
					}
				}
				// currentEditedElement is only ever a field, so its parent is a register. For
				// write-only registers every register in the tree is re-read before the view is
				// redrawn.
				if (((PeriphRegisterTreeRegister)obj.getParent()).isWriteOnly()) {
					// if write only register need to update register and field values manually
					updateTreeFields(invisibleRoot);
				}
				viewer.refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		comboBoxCellEditor.addListener(new ICellEditorListener() {
			
			@Override
			public void applyEditorValue() {

				// Same handling as the selection listener, but typed text without "0x" is read as
				// decimal. Text that does not parse leaves the value at -1.
				int selectionIndex = ((CCombo)comboBoxCellEditor.getControl()).getSelectionIndex();
				AbstractPeriphRegisterTreeElement obj = currentEditedElement;

				if (obj instanceof PeriphRegisterTreeField) {
					long value = -1;
					if (selectionIndex != -1) {
						value = ((PeriphRegisterTreeField)obj).getInterpretations().getValue(((CCombo)comboBoxCellEditor.getControl()).getItem(selectionIndex));
					}
					else {
						// Check if string start with 0x 
						String svalue = ((CCombo)comboBoxCellEditor.getControl()).getText();
						try {
							if (svalue.startsWith("0x"))
								value = Long.valueOf(svalue.substring(2,svalue.length()),16);
							else 
								value = Long.valueOf(svalue,10);
						} catch (NumberFormatException e) {
							// Not a number: value stays -1 and nothing is written
						}
					}
					if (value != -1) {
						((PeriphRegisterTreeField)obj).setValue(value);
					}
				}
				if (((PeriphRegisterTreeRegister)obj.getParent()).isWriteOnly()) {
					// if write only register need to update register and field values manually
					updateTreeFields(invisibleRoot);
				}
				viewer.refresh();
				
			}
			
			@Override
			public void cancelEditor() {
			}
			
			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			}
		});
		

		column.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) 
			{
				// Fields inherit editability from their register in this column. The register must
				// be read-write or write-only, and read-only ones cannot be edited.
				if (element instanceof PeriphRegisterTreeField 
						&& (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isReadWrite() 
								||((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly())) {
					return true;
				}
				if (element instanceof PeriphRegisterTreeRegister 
						&& (((PeriphRegisterTreeRegister)element).isReadWrite() 
								|| ((PeriphRegisterTreeRegister)element).isWriteOnly())) {
					return true;
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// Fields with interpretations get the combo, and every other element gets the hex
				// text editor. currentEditedElement is updated only in the combo case.
				if (element instanceof PeriphRegisterTreeField 
						&& ((PeriphRegisterTreeField)element).hasInterpretations()) {
					comboBoxCellEditor.setItems(((PeriphRegisterTreeField)element).getInterpretations().getInterpretations());
					currentEditedElement = (AbstractPeriphRegisterTreeElement) element;
					return comboBoxCellEditor;
				}
				return textCellEditor;
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof PeriphRegisterTreeField 
						&& ((PeriphRegisterTreeField)element).hasInterpretations()) {
					// ComboBoxCellEditor takes an Integer item index, so the field's raw value is
					// passed as that index.
					return Integer.valueOf((int)((PeriphRegisterTreeField)element).getValue());
				}
				else if (element instanceof PeriphRegisterTreeField 
						&& ((PeriphRegisterTreeField)element).getValue()!=-1) { 
					// Fields without interpretations and registers are edited as hex text at their
					// own width. An unread value (-1) gives null.
					return Utils.longtoHexString(((PeriphRegisterTreeField)element).getValue(),((PeriphRegisterTreeField)element).getBitWidth());
				}
				if (element instanceof PeriphRegisterTreeRegister 
						&& ((PeriphRegisterTreeRegister)element).getValue()!=-1) {
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getValue(),((PeriphRegisterTreeRegister)element).getBitSize());
				}
				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {

				// Nothing to write when no value was given back.
				if (value == null)
					return;

				// Only text from the hex editor is handled here. The combo hands back an Integer,
				// so fields with interpretations are set through the combo listeners instead.
				if (value instanceof String) {	
					if (element instanceof PeriphRegisterTreeRegister) {
						String svalue = ((String)value);
						long lvalue = -1;
						if (!svalue.isEmpty()) {
							if (svalue.startsWith("0x"))
								lvalue = Long.valueOf(svalue.substring(2,svalue.length()),16);
							else
								lvalue = Long.valueOf(svalue,10);
						}
						PeriphRegisterTreeRegister register = (PeriphRegisterTreeRegister)element;
						// Writes only when the text parsed, the register has a current value and
						// the new value differs. An empty string leaves lvalue at -1, so nothing
						// is written.
						if ((lvalue != -1) && (register.getValue() != -1)
								&& (register.getValue() != lvalue) ){
							register.setAndWriteValue(lvalue);
							// For a write-only register every register in the tree is re-read
							// after the write, before the redraw.
							if (((PeriphRegisterTreeRegister)element).isWriteOnly()) {
								updateTreeFields(invisibleRoot);
							}
							viewer.refresh();
						}
					}
					if (element instanceof PeriphRegisterTreeField) {
						String svalue = ((String)value);
						long fvalue = -1;
						if (!svalue.isEmpty()) {
							if (svalue.startsWith("0x"))
								fvalue = Long.valueOf(svalue.substring(2,svalue.length()),16);
							else
								fvalue = Long.valueOf(svalue,10);
						}
						PeriphRegisterTreeField field = (PeriphRegisterTreeField)element;
						// Same three conditions as for registers, tested on the field's own value.
						if ((fvalue != -1) && (field.getValue() != -1) 
								&& (field.getValue() != fvalue) ){
							PeriphRegisterTreeRegister parentRegister = (PeriphRegisterTreeRegister)field.getParent();
							long rvalue = parentRegister.getValue();
							int bitLength = field.getBitWidth();
							int bitOffset = field.getBitOffset();
							// Read-modify-write of the parent register. For a 3-bit field at
							// offset 4 the mask is (0xffffffff >> 29) << 4 = 0x70. With a register
							// of 0x1234 and a new field value 5, the register is cleared to
							// 0x1204, the shifted value is 0x50, and 0x1254 is written.
							long mask = (0xffffffffL >> (32 - bitLength)) << bitOffset;
							rvalue = rvalue & (~mask);
							fvalue = fvalue << bitOffset;
							// Masking drops any bits of the new value that exceed the field width.
							fvalue = fvalue & mask;
							rvalue = rvalue | fvalue;
							parentRegister.setAndWriteValue(rvalue);
							if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly()) {
								updateTreeFields(invisibleRoot);
							}
							// The parent register is refreshed so that it and all its fields
							// redisplay from the new register value.
							viewer.refresh(parentRegister);

						}
					}
				}
			}
		});



		// Tree third column : Register / Field binary value

		column = new TreeViewerColumn(viewer, SWT.NULL);
		column.getColumn().setWidth(280);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Binary value");
		column.setLabelProvider(new ColumnLabelProvider() {
			public Color getForeground(Object element) 
			{
				if (element instanceof PeriphRegisterTreeRegister 
						&& !((PeriphRegisterTreeRegister)element).isWriteOnly()
						&& ((PeriphRegisterTreeRegister)element).hasValueChanged()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED); 
				}
				if (element instanceof PeriphRegisterTreeField 
						&& !((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly()
						&& ((PeriphRegisterTreeField)element).hasValueChanged()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED); 
				}
				return null;		  
			}	  

			public Color getBackground(Object element) 
			{
				if (element instanceof PeriphRegisterTreeRegister 
						&& ((PeriphRegisterTreeRegister)element).isWriteOnly()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				}
				if (element instanceof PeriphRegisterTreeField 
					&& ((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly()) {
				return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				}
				return null;		  
			}	   

			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}
				if (element instanceof PeriphRegisterTreeRegister) {
					if (((PeriphRegisterTreeRegister)element).getValue() == -1)
						return "";
					else if (((PeriphRegisterTreeRegister)element).isWriteOnly())
						return "";
					else
						return ((PeriphRegisterTreeRegister)element).getFormatedBinaryString();
				}
				if (element instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).getValue() == -1)
						return "";
					else if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly())
						return "";
					else if (((PeriphRegisterTreeField)element).isWriteOnly())
						return "";
					else
						return Utils.longtobinarystring(((PeriphRegisterTreeField)element).getValue(), ((PeriphRegisterTreeField)element).getBitWidth());
				}
				return element.toString();
			}

		});	

		// Binary editing support

		column.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) 
			{
				// The first test matches the hex column. The second also lets a field be edited
				// when its own access is read-write or write-only.
				if (element instanceof PeriphRegisterTreeField 
						&& (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isReadWrite() 
								|| ((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly())) {
					return true;			
				}
				if (element instanceof PeriphRegisterTreeField 
						&& (((PeriphRegisterTreeField)element).isReadWrite() 
								|| ((PeriphRegisterTreeField)element).isWriteOnly())) {
					return true;			
				}
				if (element instanceof PeriphRegisterTreeRegister 
						&& (((PeriphRegisterTreeRegister)element).isReadWrite() 
								|| ((PeriphRegisterTreeRegister)element).isWriteOnly())) {
					return true;			
				}
				// editing binary value of non defined or read only sub elements not permitted
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// A new editor is built for each edit and is bound to the viewer so it can
				// refresh.
				return new BinaryButtonsCellEditor(viewer.getTree(),viewer);
			}

			@Override
			protected Object getValue(Object element) {
				// The element itself is handed to the editor, which works on the model directly
				// rather than on a converted value.
				return element;
			}

			@Override
			protected void setValue(Object element, Object value) {
				// dummy for table refresh

				viewer.refresh(element);
			}
		});	      

		// Tree fourth column : Register reset value

		column = new TreeViewerColumn(viewer, SWT.NULL);
		column.getColumn().setWidth(80);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Reset value");
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {

				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}

				if (element instanceof PeriphRegisterTreeRegister) {
					// Registers always show their reset value, formatted at their bit size, even
					// before they are read. Fields show nothing in this column.
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getResetValue(),((PeriphRegisterTreeRegister)element).getBitSize());	
				}
				if (element instanceof PeriphRegisterTreeField) {
					return ""; 
				}
				return "";
			}

		});

		// Tree fifth column : Register Access Type / or Field Access Type

		column = new TreeViewerColumn(viewer, SWT.NULL);
		column.getColumn().setAlignment(SWT.CENTER);
		column.getColumn().setWidth(80);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Access");
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}
				if (element instanceof PeriphRegisterTreeRegister) {
					// Access strings are upper-cased for display, for registers and for fields
					// alike.
					return ((PeriphRegisterTreeRegister)element).getAccess().toUpperCase();
				}
				if (element instanceof PeriphRegisterTreeField) {
					return ((PeriphRegisterTreeField)element).getAccess().toUpperCase();
				}
				return "";
			}

		});


		// Tree sixth column : peripheral register hexadecimal address
		column = new TreeViewerColumn(viewer, SWT.NULL);
		column.getColumn().setWidth(80);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Address");
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}

				if (element instanceof PeriphRegisterTreePeriph) {
					// Peripheral base addresses and register addresses are both formatted as
					// 32-bit hex.
					return Utils.longtoHexString(((PeriphRegisterTreePeriph) element).getBaseAddress(), 32);
				}

				if (element instanceof PeriphRegisterTreeRegister) {
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getRegisterAddress(),32);
				}
				if (element instanceof PeriphRegisterTreeField) {
					return ""; 
				}
				return "";
			}

		});


		// Tree seventh column : Register / or Field Description (first line of it)

		column = new TreeViewerColumn(viewer, SWT.NULL);
		column.getColumn().setWidth(300);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Description");

		// Needed for the getToolTipText override below to take effect on this viewer.
		ColumnViewerToolTipSupport.enableFor(viewer);
		column.setLabelProvider(new CellLabelProvider() {

			public String getToolTipText(Object element) 
			{
				// full description as tooltip when it spans several lines
				if (element instanceof PeriphRegisterTreeRegister) {
					if (Utils.countTextLines(((PeriphRegisterTreeRegister)element).getDescription()) > 1)
						return ((PeriphRegisterTreeRegister)element).getDescription();
					else
						return null;
				}
				if (element instanceof PeriphRegisterTreeField) {
				 	// A field gets a tooltip when its description spans several lines or when it
				 	// has an interpretation. The cell text may then show the interpretation
				 	// instead of the description.
				 	if ((Utils.countTextLines(((PeriphRegisterTreeField)element).getDescription()) <= 1) 
				 		&&  !((PeriphRegisterTreeField)element).hasInterpretation())
						return null;
					else
						return ((PeriphRegisterTreeField)element).getDescription();
				}				
				return null;
			}

			public Point getToolTipShift(Object object) 
			{
				return new Point(5, 5);
			}

			public int getToolTipDisplayDelayTime(Object object) 
			{
				return 200;
			}

			public int getToolTipTimeDisplayed(Object object) 
			{
				return 0;
			}

			public void update(ViewerCell cell) {
				Object element = cell.getElement();

				if (element instanceof PeriphRegisterTreePeriphGroup) {
					cell.setText(((PeriphRegisterTreePeriphGroup)element).getDescription());
				}

				if (element instanceof PeriphRegisterTreePeriph) {
					cell.setText(((PeriphRegisterTreePeriph)element).getDescription());
				}

				if (element instanceof PeriphRegisterTreeRegister) {
					// Only the first non-empty line of the description fits the cell. The full
					// text is left for the tooltip.
					cell.setText(Utils.getFirstNotEmptyTextLine(((PeriphRegisterTreeRegister)element).getDescription()).trim());
				}

				if (element instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeField)element).hasInterpretation()) {
						cell.setText(((PeriphRegisterTreeField)element).getInterpretation());
						// A field with an interpretation shows it with its own icon instead of the
						// description.
						cell.setImage(interpretationImage);
					}
					else {
						cell.setText(Utils.getFirstNotEmptyTextLine(((PeriphRegisterTreeField)element).getDescription()).trim());
						if (Utils.countTextLines(((PeriphRegisterTreeField)element).getDescription()) > 1) {
							cell.setImage(infoImage);
						} else {
							// Clears any icon left on the cell by an earlier update.
							cell.setImage(null);
						}
					}
				}								
			}		
		});	

		// Create and attach Double Click action 
		doubleClickAction = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				int selectedColumn = -1;

				// Get column number by checking double click
				Tree tree = viewer.getTree();
				// The cursor position is in display coordinates, so it is converted to the tree's
				// own coordinates to test against cell bounds.
				Point pt = tree.toControl(Display.getCurrent().getCursorLocation());

				// The last column whose bounds hold the point wins. With no item under the
				// pointer, selectedColumn stays -1 and the double-click does nothing.
				for (int i = 0; i < tree.getColumnCount(); i++) {
					// Find the column under the cursor
					TreeItem item = tree.getItem(pt);
					if (item != null && item.getBounds(i).contains(pt)) {
						selectedColumn = i;
					}
				}
				if (obj instanceof PeriphRegisterTreePeriph && selectedColumn == 0) {
					// Double Click On Register Group opened / selected, Add/Remove all children to list
					PeriphRegisterTreePeriph treeRegisterGroup = (PeriphRegisterTreePeriph) obj;
					AbstractPeriphRegisterTreeElement[] treeElements = treeRegisterGroup.getChildren();
					// The peripheral is toggled first, so every readable child register then
					// copies its new state.
					treeRegisterGroup.toggleRetrieval();
					for (AbstractPeriphRegisterTreeElement treeElement : treeElements) {
						// Each child of a peripheral is cast to a register, so a peripheral's
						// children must all be registers.
						PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeElement;
						if (!treeRegister.isWriteOnly()) {
							treeRegister.setRetrievalActive(treeRegisterGroup.isRetrievalActive());
							// The value is read whether retrieval was switched on or off.
							treeRegister.readValue();
						}
					}
					viewer.refresh(obj);
				}
				if (obj instanceof PeriphRegisterTreeRegister  && selectedColumn == 0) {
					// Double Click On Register opened, Toggle Active
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) obj;
					if (!treeRegister.isWriteOnly()) {
						// Write-only registers cannot be toggled, because their value is never
						// shown.
						treeRegister.toggleRetrieval();
						treeRegister.readValue();
						viewer.refresh(obj);
					}
				}
				if (obj instanceof PeriphRegisterTreeField && selectedColumn == 0) {
					// Double Click On Field opened, Toggle Active  (Read register and update fields values)
					PeriphRegisterTreeField treeField = (PeriphRegisterTreeField) obj;
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeField.getParent();
					if (!treeRegister.isWriteOnly()) {
						// Double-clicking a field toggles its parent register, because values are
						// retrieved per register.
						treeRegister.toggleRetrieval();
						treeRegister.readValue();
						viewer.refresh(treeField.getParent());
					}
				}

			}
		};

		// Right Click on peripheral
		menuAction = new Action() {
			// Performs the same toggles as the double-click action but ignores the column, so it
			// works from anywhere the context menu opens.
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();

				if (obj instanceof PeriphRegisterTreePeriph) {
					// Register Group selected, Add/Remove all children to list
					PeriphRegisterTreePeriph treeRegisterGroup = (PeriphRegisterTreePeriph) obj;
					AbstractPeriphRegisterTreeElement[] treeElements = treeRegisterGroup.getChildren();
					treeRegisterGroup.toggleRetrieval();
					for (AbstractPeriphRegisterTreeElement treeElement : treeElements) {
						PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeElement;
						if (!treeRegister.isWriteOnly()) {
							treeRegister.setRetrievalActive(treeRegisterGroup.isRetrievalActive());
							treeRegister.readValue();
						}
					}
					viewer.refresh(obj);
				}	
				if (obj instanceof PeriphRegisterTreeRegister) {
					// Register selected, Toggle Active
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) obj;
					if (!treeRegister.isWriteOnly()) {
						treeRegister.toggleRetrieval();
						treeRegister.readValue();
						viewer.refresh(obj);
					}
				}
				if (obj instanceof PeriphRegisterTreeField) {
					// Field selected, Toggle Active  (Read register and update fields values)
					PeriphRegisterTreeField treeField = (PeriphRegisterTreeField) obj;
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeField.getParent();
					if (!treeRegister.isWriteOnly()) {
						treeRegister.toggleRetrieval();
						treeRegister.readValue();
						viewer.refresh(treeField.getParent());

					}
				}

			}
		};


		// Add listeners
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();

			}
		}); 


		// Hook Right click for menu
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		// The manager empties the menu each time it is shown, so menuAboutToShow builds an entry
		// that matches the current selection.
		menuMgr.setRemoveAllWhenShown(true);    
		viewer.getControl().setMenu(menu);

		// Add activate/desactivate context sub menus		
		MenuItem itemActivate = new MenuItem(menu, SWT.PUSH);
		itemActivate.setText("Activate");
		itemActivate.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doubleClickAction.run();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem itemDesactivate = new MenuItem(menu, SWT.PUSH);
		itemDesactivate.setText("Desactivate");
		itemDesactivate.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doubleClickAction.run();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// set viewer and content
		viewer.setContentProvider(new ViewContentProvider());
		// Provider and input are set last, after the header labels exist, because the provider's
		// constructor writes to them.
		viewer.setInput(invisibleRoot);               
	}

	/**
	 * Offers "Activate" when the selection's retrieval is off and "Desactivate" when it is on. A
	 * field uses its register's state. Both entries run menuAction, which toggles, so the label
	 * only names the direction.
	 */
	protected void fillContextMenu(IMenuManager contextMenu) {
		ISelection selection = viewer.getSelection();
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		boolean hasSelection = false;
		boolean toActivate = true;
		// Register Group selected
		if (obj instanceof PeriphRegisterTreePeriph) {
			PeriphRegisterTreePeriph treeRegisterGroup = (PeriphRegisterTreePeriph) obj;
			toActivate = !treeRegisterGroup.isRetrievalActive();
			hasSelection = true;
		}
		else if (obj instanceof PeriphRegisterTreeRegister) {
			// Register selected
			PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) obj;
			toActivate = !treeRegister.isRetrievalActive();
			hasSelection = true;

		}
		else if (obj instanceof PeriphRegisterTreeField) {
			// Field selected, state of its register
			PeriphRegisterTreeField treeField = (PeriphRegisterTreeField) obj;
			PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeField.getParent();
			toActivate = !treeRegister.isRetrievalActive();
			hasSelection = true;
		}
		// Append actions descriptions		
		if (hasSelection) {
			if (toActivate) {
				contextMenu.add(new Action("Activate") {
					public void run() {
						menuAction.run();
					}
				});
			}
			else {
				contextMenu.add(new Action("Desactivate") {
					public void run() {
						menuAction.run();
					}
				});
			}
		}		
	}


	public void dispose() {
		// Releases the listener created in the constructor, and the images of createPartControl
		// but the shared fallback one.
		GDBi.dispose();
		Utils.disposeImages(selectedImage, unselectedImage, selectedFieldImage, unselectedFieldImage, infoImage,
				interpretationImage, selectedRegImage, unselectedRegImage, infoHeaderImage, infoHeaderErrorImage, refreshImage);
		super.dispose();
	}	

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Re-reads every register under the element. Registers are tested before the parent case, so
	 * the recursion stops at them and fields are never visited.
	 */
	private void updateTreeFields(AbstractPeriphRegisterTreeElement element) {
		if (element instanceof PeriphRegisterTreeRegister) {
			((PeriphRegisterTreeRegister)element).readValue();		
		}
		else if ((element instanceof AbstractPeriphRegisterTreeParent) && (((AbstractPeriphRegisterTreeParent)element).hasChildren())) {
			AbstractPeriphRegisterTreeParent parentElement = (AbstractPeriphRegisterTreeParent) element;
			for (AbstractPeriphRegisterTreeElement childElement : parentElement.getChildren()) {
				updateTreeFields(childElement);
			}
		}
	}	

	/**
	 * Mirrors updateTreeFields but clears the values. Because it stops at registers, the fields
	 * are reached only through their register.
	 */
	private void clearTreeFields(AbstractPeriphRegisterTreeElement element) {
		if (element instanceof PeriphRegisterTreeRegister) {
			((PeriphRegisterTreeRegister)element).clearValue();		
		}
		else if ((element instanceof AbstractPeriphRegisterTreeParent) && (((AbstractPeriphRegisterTreeParent)element).hasChildren())) {
			AbstractPeriphRegisterTreeParent parentElement = (AbstractPeriphRegisterTreeParent) element;
			for (AbstractPeriphRegisterTreeElement childElement : parentElement.getChildren()) {
				clearTreeFields(childElement);
			}
		}
	}

	/**
	 * IGDBInterfaceTerminateListener
	 */
	@Override
	public void gdbTerminateListener() {
		// The values are cleared on the calling thread, and only the repaint is sent to the UI
		// thread.
		clearTreeFields(invisibleRoot);
		// This event is received from another thread (not UI thread)
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				viewer.refresh();
			}
		});		

	}	

	/**
	 * IGDBInterfaceSuspendListener
	 */
	@Override
	public void gdbSuspendListener() {
		// Registers are read on the calling thread. The UI thread then rebuilds the provider
		// through refresh() so the new values are drawn.
		updateTreeFields(invisibleRoot);
		// This event is received from another thread (not UI thread)
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				refresh();
			}
		});	
	}

	/**
	 * The old provider is disposed and a new one is built, whose constructor re-runs initialize()
	 * and may replace invisibleRoot. setInput then takes the current root before the final redraw.
	 */
	public void refresh() {
		viewer.getContentProvider().dispose();
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setInput(invisibleRoot);
		viewer.refresh();		
	}

}
