/*
 * Shows the target microcontroller's peripheral registers as a checkbox tree whose rows are
 * peripheral groups, peripherals, registers and bit fields, loaded from the CMSIS-SVD device of
 * the current debug context. The content provider builds the tree root once and stores it in
 * invisibleRoot, which every later pass walks. Clicking or checking a row in the first column
 * turns active retrieval on or off for a register or a whole peripheral and reads its value. Edits
 * in the hex and binary columns write values back through the register elements. A GDB event
 * listener calls back on suspend to re-read every register and on terminate to clear them, then
 * schedules a viewer refresh.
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
import fr.ac6.mcu.ide.core.Mcu;

import java.net.URL;

import net.miginfocom.swt.MigLayout;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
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
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * Registers itself for GDB suspend and terminate events in the constructor, so debugger state
 * changes drive the read and clear passes at the end of the class.
 */
public class IORegisterDebugView extends ViewPart implements IGDBInterfaceSuspendListener, IGDBInterfaceTerminateListener {
	/**
	 * Shown in the header until the content provider finds no device for the MCU, which then swaps
	 * in the error text and icon.
	 */
	private static final String HEADER_MSG = "Double-click on register to fetch value"; //$NON-NLS-1$
	private static final String HEADER_MSG_ERROR = "No CMSIS-SVD schema for this target"; //$NON-NLS-1$
	protected CheckboxTreeViewer viewer;
	/**
	 * Root of the element tree, built by ViewContentProvider.initialize; stays null when the
	 * context has no MCU name or no device could be loaded. The recursive walkers below do nothing
	 * on null because instanceof fails.
	 */
	private PeriphRegisterTreeRoot invisibleRoot;
	private Composite header;


	/**
	 * The three actions work on the first selected element, and only when the mouse cursor sits
	 * over the first column at the time they run.
	 */
	private Action doubleClickAction;
	private Action checkAction;
	private Action uncheckAction;
	
	private Label infoLabel;
	private Label infoIcon;

	/**
	 * Created from bundle icons in createPartControl, or set to one shared workbench image when
	 * loading fails; released in dispose.
	 */
	private Image infoHeaderImage;
	private Image infoHeaderErrorImage;
	private Image selectedImage;
	private Image unselectedImage;
	private Image selectedFieldImage;
	private Image unselectedFieldImage;
	private Image infoImage;
	private Image interpretationImage;
	private Image selectedRegImage;
	private Image unselectedRegImage;

	/**
	 * Static, so each new view instance replaces the listener reachable through this field, and
	 * dispose releases whatever it holds at that moment.
	 */
	public static GDBInterface GDBi;
	/**
	 * Set by getCellEditor just before the combo editor opens, because the combo's listeners get
	 * no element and read the edited field from here.
	 */
	private AbstractPeriphRegisterTreeElement currentEditedElement = null;

	/**
	 * Tree content provider over the element tree; it also loads that tree, so the viewer's input
	 * only exists after this provider is constructed.
	 */
	class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		/**
		 * Loads the tree right away; this needs infoIcon and infoLabel to exist already, because a
		 * failed load writes the error into them.
		 */
		public ViewContentProvider() {
			initialize();
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
	
		@Override
		public void dispose() {
			// Do nothing
		}
	
		/**
		 * With the view site as input, lazily loads the root and shows its children; with any
		 * other input, including the root itself as set in createPartControl, it returns that
		 * input's children.
		 */
		public Object[] getElements(Object parent) {
			if (parent.equals(getViewSite())) {
				if (invisibleRoot == null)
					initialize();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}
	
		/**
		 * Only tree elements know their parent; anything else is reported as a top-level item.
		 */
		public Object getParent(Object child) {
			if (child instanceof AbstractPeriphRegisterTreeElement) {
				return ((AbstractPeriphRegisterTreeElement) child).getParent();
			}
			return null;
		}
	
		/**
		 * Leaf elements and foreign objects get an empty array rather than null, which the viewer
		 * expects.
		 */
		public Object[] getChildren(Object parent) {
			if (parent instanceof AbstractPeriphRegisterTreeParent) {
				return ((AbstractPeriphRegisterTreeParent) parent).getChildren();
			}
			return new Object[0];
		}
	
		public boolean hasChildren(Object parent) {
			if (parent instanceof AbstractPeriphRegisterTreeParent)
				return ((AbstractPeriphRegisterTreeParent) parent).hasChildren();
			return false;
		}
	
		/**
		 * We will initialize with the SVD schema result
		 */
		private void initialize() {
			String mcuName = MCUDebugPlugin.getContextMcu();
			// An empty context MCU name skips loading entirely: the root stays null and the header
			// keeps its default message.
			if (!mcuName.isEmpty()) {
				Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
				// We get the SVD and load it
				if (mcu.getSvd() != null && mcu.getSvd().getName().isEmpty()) {
					mcu.setDevice(MCUIdeResources.loadCMSISDevice(mcu));
				}
				// The device may have been set earlier or just loaded above; when it is still null
				// there is nothing to show, so the header switches to the error icon and message.
				if (mcu.getDevice() != null) {
					invisibleRoot = PeriphRegisterTreeLoader.loadRegister(mcu.getDevice());
				} else {
					infoIcon.setImage(infoHeaderErrorImage);
					infoLabel.setText(HEADER_MSG_ERROR);
				}
			}
		}
	}
	
	/**
	 * Creates the GDB event listener and subscribes this view to both suspend and terminate
	 * notifications before any UI exists, so a callback can arrive while invisibleRoot is still
	 * null.
	 */
	public IORegisterDebugView() {
		GDBi = new GDBEventListener();
		GDBi.addSuspendListener(this);
		GDBi.addterminateListener(this);
	}

	public void createPartControl(Composite parent) {
		// Icons are read straight from this plug-in's bundle entries and turned into SWT images on
		// the parent's display.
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

		// A failure on any one icon sends the whole group to the fallback below, so no image field
		// is left null.
		try {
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
		} catch (Exception e) {
			// Every icon becomes the same shared error decoration, so rows stay drawable but lose
			// their state icons.
			selectedImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			unselectedImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			selectedFieldImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			unselectedFieldImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			infoImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			interpretationImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			selectedRegImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			unselectedRegImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			infoHeaderImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			infoHeaderErrorImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
		}

		// The parent fills its area; the header docks north and the tree takes the rest.
		parent.setLayout(new MigLayout("fill", "", ""));

		this.header = new Composite(parent, SWT.NONE);
		// Here we create a header for the DebugView
		this.header.setLayoutData("dock north,height 16px,width 100%,wmin 0,hmin 16,gap 0 0 -5 0"); //$NON-NLS-1$
		// Negative left and top margins pull the header's icon and text flush against the view
		// edge; no wrapping keeps them on one row.
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.marginLeft = -1;
		rowLayout.marginRight = 0;
		rowLayout.marginTop = -1;
		rowLayout.marginBottom = 0;
		rowLayout.fill = true;
		rowLayout.wrap=false;
		rowLayout.spacing = 5;

		this.header.setLayout(rowLayout);
		// Here we use an image and a text field to show different information on the debug view
		this.infoIcon = new Label(this.header, SWT.NONE);
		this.infoIcon.setImage(this.infoHeaderImage);

		this.infoLabel = new Label(this.header, SWT.NONE);
		this.infoLabel.setText(HEADER_MSG);

		// Check boxes in this tree drive the check and uncheck actions below; full selection lets
		// a click anywhere on a row select it.
		this.viewer = new CheckboxTreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		this.viewer.getControl().setLayoutData("height 100%,width 100%,hmin 0,wmin 0");
		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true);

		// First column: element name, retrieval-state icon and color. It is also the only column
		// in which the actions react.
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(250);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Register");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Color getForeground(Object element) {
				// Dark green marks active retrieval. A field has no state of its own and follows
				// its parent register, which the cast requires to be a register.
				if (element instanceof PeriphRegisterTreePeriph &&
						((PeriphRegisterTreePeriph)element).isRetrievalActive()) {
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
				}
				if (element instanceof PeriphRegisterTreeRegister &&
					((PeriphRegisterTreeRegister)element).isRetrievalActive()) {
						return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
				}
				if (element instanceof PeriphRegisterTreeField &&
					((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isRetrievalActive()) {
						return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				// Fields append their bit range, high bit first: offset 4 and width 3 give "[bits
				// 6-4]", while width 1 at offset 7 gives "[bit 7]".
				if (element instanceof PeriphRegisterTreeField) {
					int bitOffset = ((PeriphRegisterTreeField)element).getBitOffset();
					int bitLength = ((PeriphRegisterTreeField)element).getBitWidth();
					if (bitLength == 1)
						return element.toString() + " [bit " + bitOffset + "]";
					else
						return element.toString() + " [bits " + (bitOffset + bitLength - 1) +"-" + bitOffset + "]";
				}
				return element.toString();
			}

			@Override
			public Image getImage(Object obj) {
				// Peripherals and registers pick a selected or unselected icon from their own
				// retrieval flag; fields use the parent register's flag.
				if (obj instanceof AbstractPeriphRegisterTreeParent) {
					if (obj instanceof PeriphRegisterTreePeriph) {
						if (((PeriphRegisterTreePeriph)obj).isRetrievalActive())
							return selectedRegImage;
						else
							return unselectedRegImage;
					}
					if (obj instanceof PeriphRegisterTreeRegister) {
						if (((PeriphRegisterTreeRegister)obj).isRetrievalActive())
							return selectedImage;
						else
							return unselectedImage;
					}
				}
				if (obj instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)obj).getParent())).isRetrievalActive())
						return selectedFieldImage;
					else
						return unselectedFieldImage;
				}
				// Peripheral groups and anything else get the workbench folder icon.
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
			}
		});

		// Second column: current value in hex, colored by change state and editable for writable
		// registers and fields.
		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(100);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Hex value");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Color getForeground(Object element) {
				// Red marks a value that changed since the last read, except for write-only
				// registers, whose value is not shown.
				if (element instanceof PeriphRegisterTreeRegister &&
					!((PeriphRegisterTreeRegister)element).isWriteOnly() &&
					((PeriphRegisterTreeRegister)element).hasValueChanged()) {
						return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
				}
				if (element instanceof PeriphRegisterTreeField &&
					!((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly() &&
					((PeriphRegisterTreeField)element).hasValueChanged()) {
						return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
				}
				return null;
			}

			@Override
			public Color getBackground(Object element) {
				// Write-only registers and their fields get a gray background to show they cannot
				// be read back.
				if (element instanceof PeriphRegisterTreeRegister && ((PeriphRegisterTreeRegister)element).isWriteOnly())
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				if (element instanceof PeriphRegisterTreeField && ((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly())
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				return null;
			}

			@Override
			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}
				// A value of -1 means nothing has been read yet, so the cell stays empty;
				// write-only registers are also left blank.
				if (element instanceof PeriphRegisterTreeRegister) {
					if (((PeriphRegisterTreeRegister)element).getValue() == -1)
						return "";
					if (((PeriphRegisterTreeRegister)element).isWriteOnly())
						return "";
					
					// Formats the value padded to the register's bit size; a field below uses its
					// bit width instead.
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getValue(),((PeriphRegisterTreeRegister)element).getBitSize());
				}
				if (element instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).getValue() == -1)
						return "";
					if (((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly())
						return "";
					return Utils.longtoHexString(((PeriphRegisterTreeField)element).getValue(),((PeriphRegisterTreeField)element).getBitWidth());
				}
				return element.toString();
			}
		});

		// One shared text editor for all rows, validated as hex input against the viewer.
		TextCellEditor textCellEditor = new TextCellEditor(this.viewer.getTree());
		textCellEditor.setValidator(new HexCellEditorValidator(this.viewer));

		// Starts with no items; getCellEditor fills in the edited field's interpretation names
		// before each use.
		ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(this.viewer.getTree(), new String[0], SWT.NONE);
		comboBoxCellEditor.setValidator(new HexCellEditorValidator(this.viewer));
		((CCombo)comboBoxCellEditor.getControl()).addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picking an entry writes the field right away, without waiting for the editor to
				// close.
				int selectionIndex = ((CCombo)comboBoxCellEditor.getControl()).getSelectionIndex();
				AbstractPeriphRegisterTreeElement obj = currentEditedElement;
				if (obj instanceof PeriphRegisterTreeField) {
					// -1 means no usable value; only a value other than -1 is written to the
					// field.
					long value = -1;
					if (selectionIndex != -1)
						value = ((PeriphRegisterTreeField)obj).getInterpretations().getValue(((CCombo)comboBoxCellEditor.getControl()).getItem(selectionIndex));
					else {
						String svalue = ((CCombo)comboBoxCellEditor.getControl()).getText();
						// With no list entry chosen, typed text is accepted here only with a "0x"
						// prefix, for example "0x3" gives 3; other text leaves the value at -1.
						if (svalue.startsWith("0x")) {
							value = Long.valueOf(svalue.substring(2, svalue.length()),16);
						}
					}
					if (value != -1) {
						((PeriphRegisterTreeField)obj).setValue(value);
					}
				}
				// After a write to a field of a write-only register, every register in the tree is
				// read again before the refresh.
				if (((PeriphRegisterTreeRegister)(obj.getParent())).isWriteOnly())
					updateTreeFields(invisibleRoot);
				viewer.refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// default implementation ignored
			}
			
		});
		// Runs when the combo editor commits, repeating the selection logic; here typed text may
		// also be decimal.
		comboBoxCellEditor.addListener(new ICellEditorListener() {
			@Override
			public void applyEditorValue() {
				int selectionIndex = ((CCombo)comboBoxCellEditor.getControl()).getSelectionIndex();
				AbstractPeriphRegisterTreeElement obj = currentEditedElement;
				if (obj instanceof PeriphRegisterTreeField) {
					long value = -1;
					if (selectionIndex != -1)
						value = ((PeriphRegisterTreeField)obj).getInterpretations().getValue(((CCombo)comboBoxCellEditor.getControl()).getItem(selectionIndex));
					else {
						String svalue = ((CCombo)comboBoxCellEditor.getControl()).getText();
						// "0x1F" and "31" both give 31; text that is not a number leaves the value
						// at -1, so nothing is written.
						try {
							if (svalue.startsWith("0x")) {
								value = Long.valueOf(svalue.substring(2, svalue.length()),16);
							} else {
								value = Long.valueOf(svalue,10);
							}
						} catch (NumberFormatException e) {
							// Not a number: value stays -1 and nothing is written
						}
					}
					if (value != -1) {
						((PeriphRegisterTreeField)obj).setValue(value);
					}
				}
				// Same re-read of the whole tree as in widgetSelected when the parent register is
				// write-only.
				if (((PeriphRegisterTreeRegister)(obj.getParent())).isWriteOnly())
					updateTreeFields(invisibleRoot);
				viewer.refresh();
			}

			@Override
			public void cancelEditor() {
				// no code here
			}

			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				// no code here
			}
		});

		// Editing for the hex column: only registers, or fields of registers, that are read-write
		// or write-only accept edits.
		column.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof PeriphRegisterTreeField && (
						((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isReadWrite() ||
						((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly() )) {
					return true;
				}
				if (element instanceof PeriphRegisterTreeRegister &&
						(((PeriphRegisterTreeRegister)element).isReadWrite() || ((PeriphRegisterTreeRegister)element).isWriteOnly())) {
					return true;
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// Fields with interpretations get the combo listing their interpretation names and
				// are remembered in currentEditedElement; every other row uses the shared text
				// editor.
				if (element instanceof PeriphRegisterTreeField && ((PeriphRegisterTreeField)element).hasInterpretations()) {
					comboBoxCellEditor.setItems(((PeriphRegisterTreeField)element).getInterpretations().getInterpretations());
					currentEditedElement = (AbstractPeriphRegisterTreeElement) element;
					return comboBoxCellEditor;
				}
				else {
					return textCellEditor;
				}
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof PeriphRegisterTreeField && ((PeriphRegisterTreeField)element).hasInterpretations()) {
					// For the combo, the field's raw value is handed over as an Integer, which the
					// combo editor treats as a list index.
					return Integer.valueOf((int)((PeriphRegisterTreeField)element).getValue());
				}
				if (element instanceof PeriphRegisterTreeField && ((PeriphRegisterTreeField)element).getValue() != -1) {
					return Utils.longtoHexString(((PeriphRegisterTreeField)element).getValue(),((PeriphRegisterTreeField)element).getBitWidth());
				}
				if (element instanceof PeriphRegisterTreeRegister && ((PeriphRegisterTreeRegister)element).getValue() != -1) {
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getValue(),((PeriphRegisterTreeRegister)element).getBitSize());
				}

				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {
				// A null value, as from a rejected edit, changes nothing; only String values from
				// the text editor are handled here.
				if (value == null)
					return;
				if (value instanceof String) {
					if (element instanceof PeriphRegisterTreeRegister) {
						String svalue = (String)value;
						long lvalue = -1;
						// An empty string keeps -1; a "0x" prefix means hex, otherwise the text is
						// parsed as decimal.
						if (!svalue.isEmpty()) {
							if (svalue.startsWith("0x")) {
								lvalue = Long.valueOf(svalue.substring(2, svalue.length()),16);
							} else {
								lvalue = Long.valueOf(svalue,10);
							}
						}
						PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister)element;
						// Writes only when the register has been read (not -1) and the new value
						// differs; an entered -1 is ignored the same way.
						if (lvalue != -1 && treeRegister.getValue() != -1 && treeRegister.getValue() != lvalue) {
							treeRegister.setAndWriteValue(lvalue);
							if (((PeriphRegisterTreeRegister)element).isWriteOnly())
								updateTreeFields(invisibleRoot);
							viewer.refresh();
						}
					}
					if (element instanceof PeriphRegisterTreeField) {
						String svalue = (String)value;
						long fvalue = -1;
						if (!svalue.isEmpty()) {
							if (svalue.startsWith("0x")) {
								fvalue = Long.valueOf(svalue.substring(2, svalue.length()),16);
							} else {
								fvalue = Long.valueOf(svalue,10);								
							}
						}
						PeriphRegisterTreeField treeField = (PeriphRegisterTreeField)element;
						// A field is written by read-modify-write of its parent register, so the
						// register must already hold a read value.
						if (fvalue != -1 && treeField.getValue() != -1 && treeField.getValue() != fvalue) {
							PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister)treeField.getParent();
							long rvalue = treeRegister.getValue();
							int bitLength = treeField.getBitWidth();
							int bitOffset = treeField.getBitOffset();
							// For offset 4 and width 3, 0xFFFFFFFF >> 29 is 0x7 and the mask is
							// 0x70. With register 0x1234 and field value 5: 0x1234 & ~0x70 =
							// 0x1204, (5 << 4) & 0x70 = 0x50, and the result is 0x1254.
							long mask =   (0xFFFFFFFFL >> (32 - bitLength))<<bitOffset;
							rvalue = rvalue & ~mask;
							fvalue = fvalue << bitOffset;
							fvalue = fvalue & mask;
							rvalue = rvalue | fvalue;
							treeRegister.setAndWriteValue(rvalue);
							if (((PeriphRegisterTreeRegister)((PeriphRegisterTreeField)element).getParent()).isWriteOnly())
								updateTreeFields(invisibleRoot);
							// Only the parent register's subtree is refreshed, which covers the
							// edited field.
							viewer.refresh(treeRegister);
						}
					}
				}
			}
		});

		// Third column: binary rendering of register and field values, with the same coloring
		// rules as the hex column.
		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(280);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Binary value");
		column.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public Color getForeground(Object element) {
				if (element instanceof PeriphRegisterTreeRegister &&
					!((PeriphRegisterTreeRegister)element).isWriteOnly() &&
					((PeriphRegisterTreeRegister)element).hasValueChanged()) {
						return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
					}
				if (element instanceof PeriphRegisterTreeField &&
					!((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly() &&
					((PeriphRegisterTreeField)element).hasValueChanged()) {
						return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
				}
				return null;
			}

			@Override
			public Color getBackground(Object element) {
				if (element instanceof PeriphRegisterTreeRegister && ((PeriphRegisterTreeRegister)element).isWriteOnly())
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				if (element instanceof PeriphRegisterTreeField && ((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly())
					return parent.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				return null;
			}

			@Override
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
					if (((PeriphRegisterTreeRegister)element).isWriteOnly())
						return "";
					// Registers format their own binary string; fields are converted here at their
					// bit width.
					return ((PeriphRegisterTreeRegister)element).getFormatedBinaryString();
				}
				if (element instanceof PeriphRegisterTreeField) {
					if (((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).getValue() == -1)
						return "";
					if (((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly())
						return "";
					return Utils.longtobinarystring(((PeriphRegisterTreeField)element).getValue(),((PeriphRegisterTreeField)element).getBitWidth());
				}
				return element.toString();
			}
		});
		// Binary edits use a button editor; edit rights match the hex column.
		column.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof PeriphRegisterTreeField && (
						((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isReadWrite() ||
						((PeriphRegisterTreeRegister)(((PeriphRegisterTreeField)element).getParent())).isWriteOnly() )) {
					return true;
				}
				if (element instanceof PeriphRegisterTreeRegister &&
						(((PeriphRegisterTreeRegister)element).isReadWrite() || ((PeriphRegisterTreeRegister)element).isWriteOnly())) {
					return true;
				}
				return false;
			}

			// A new button editor is built for every edit, bound to the viewer so it can act on
			// the row.
			@Override
			protected CellEditor getCellEditor(Object element) {
				// Here we call the button box creation for the cell
				return new BinaryButtonsCellEditor(viewer.getTree(), viewer);		
			}

			@Override
			protected Object getValue(Object element) {
				// Hands the tree element itself to the editor, which changes it directly; setValue
				// only needs to refresh the row afterwards.
				return element;
			}

			@Override
			protected void setValue(Object element, Object value) {
				// Here we refresh the edited element
				viewer.refresh(element);
			}
		});

		// Fourth column: reset value, for registers only, formatted at the register's bit size.
		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(80);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Reset value");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}
				if (element instanceof PeriphRegisterTreeRegister) {
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getResetValue(),((PeriphRegisterTreeRegister)element).getBitSize());
				}
				if (element instanceof PeriphRegisterTreeField) {
					return "";
				}
				return "";
			}
		});

		// Fifth column: register access mode, upper-cased and centered.
		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setAlignment(SWT.CENTER);
		column.getColumn().setWidth(80);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Access");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return "";
				}
				if (element instanceof PeriphRegisterTreeRegister) {
					return ((PeriphRegisterTreeRegister)element).getAccess().toUpperCase();
				}
				if (element instanceof PeriphRegisterTreeField) {
					return "";
				}
				return "";
			}
		});

		// Sixth column: peripheral base address or register address, always formatted as 32 bits.
		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(80);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Address");
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PeriphRegisterTreePeriphGroup) {
					return "";
				}
				if (element instanceof PeriphRegisterTreePeriph) {
					return Utils.longtoHexString(((PeriphRegisterTreePeriph)element).getBaseAddress(), 32);
				}
				if (element instanceof PeriphRegisterTreeRegister) {
					return Utils.longtoHexString(((PeriphRegisterTreeRegister)element).getRegisterAddress(), 32);
				}
				if (element instanceof PeriphRegisterTreeField) {
					return "";
				}
				return "";
			}
		});

		// Last column: one-line description, with tooltips for longer text.
		column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(300);
		column.getColumn().setMoveable(false);
		column.getColumn().setText("Description");
		// Tooltip support must be enabled on the viewer for the label provider's tooltip methods
		// below to take effect.
		ColumnViewerToolTipSupport.enableFor(this.viewer);
		column.setLabelProvider(new CellLabelProvider() {


			@Override
			public String getToolTipText(Object element) {
				// A register gets a tooltip only when its description spans more than one line; a
				// field also gets one when it has an interpretation, since the cell then shows
				// that instead.
				if (element instanceof PeriphRegisterTreeRegister) {
					if (Utils.countTextLines(((PeriphRegisterTreeRegister)element).getDescription()) > 1)
						return ((PeriphRegisterTreeRegister)element).getDescription();
					else
						return null;
				}
				if (element instanceof PeriphRegisterTreeField) {
					if (Utils.countTextLines(((PeriphRegisterTreeField)element).getDescription()) > 1 ||
						((PeriphRegisterTreeField)element).hasInterpretation())
						return ((PeriphRegisterTreeField)element).getDescription();
					else
						return null;
				}
				return null;
			}

			// The tooltip appears 5 pixels right of and below the cursor.
			@Override
			public Point getToolTipShift(Object object) {
				return new Point(5, 5);
			}

			// Tooltips open after a 200 ms hover.
			@Override
			public int getToolTipDisplayDelayTime(Object object) {
				return 200;
			}

			@Override
			public int getToolTipTimeDisplayed(Object object) {
				return 0;
			}

			@Override
			public void update(ViewerCell cell) {
                // Peripheral groups and peripherals show their description as is; registers and
                // fields show only the first non-empty line, trimmed.
                Object element = cell.getElement();
                if (element instanceof PeriphRegisterTreePeriphGroup) {
                	cell.setText(((PeriphRegisterTreePeriphGroup)element).getDescription());
                }
                if (element instanceof PeriphRegisterTreePeriph) {
                	cell.setText(((PeriphRegisterTreePeriph)element).getDescription());
                }
                if (element instanceof PeriphRegisterTreeRegister) {
        			cell.setText(Utils.getFirstNotEmptyTextLine(((PeriphRegisterTreeRegister)element).getDescription()).trim());
                }
                if (element instanceof PeriphRegisterTreeField) {
                	// A field with an interpretation shows it with the interpretation icon;
                	// otherwise the info icon flags a description with more than one line, and the
                	// image is cleared so a reused cell drops an old icon.
                	if (((PeriphRegisterTreeField)element).hasInterpretation()) {
    					cell.setText(((PeriphRegisterTreeField)element).getInterpretation());
    					cell.setImage(interpretationImage);
                	} else {
    					cell.setText(Utils.getFirstNotEmptyTextLine(((PeriphRegisterTreeField)element).getDescription()).trim());
    					if (Utils.countTextLines(((PeriphRegisterTreeField)element).getDescription()) > 1) {
    						cell.setImage(infoImage);
    					} else {
    						cell.setImage(null);
    					}
                	}
                }
            }
		});

		// Action for double click
		this.doubleClickAction = new Action() {
			// Toggles retrieval for the clicked row, then reads the affected registers so the
			// columns show fresh values.
			@Override
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				int selectedColumn = -1;
				Tree tree = viewer.getTree();
				// The cursor position is turned into tree coordinates to find which column was
				// hit, since the selection alone gives only the row.
				Point pt = tree.toControl(Display.getCurrent().getCursorLocation());
				// Each column is tested against the item under the cursor; the last column whose
				// bounds contain the point wins, and -1 remains when the cursor is on no item.
				for (int i = 0; i < tree.getColumnCount(); i++) {
					TreeItem item = tree.getItem(pt);
					if (item != null) {
						if (item.getBounds(i).contains(pt))
							selectedColumn = i;
					}
				}
				// For a peripheral, its own flag is toggled and then copied to each child that is
				// not write-only; the cast needs every child to be a register.
				if (obj instanceof PeriphRegisterTreePeriph &&
						selectedColumn == 0) {
					PeriphRegisterTreePeriph treeRegisterGroup = (PeriphRegisterTreePeriph) obj;
					AbstractPeriphRegisterTreeElement[] treeElements = treeRegisterGroup.getChildren();
					// Enable or disable register from active retrieval during selection state
					treeRegisterGroup.toggleRetrieval();

					for (AbstractPeriphRegisterTreeElement treeElement : treeElements) {
						PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeElement;
						// Read current register value, or ignore if is write only
						if (!treeRegister.isWriteOnly()) {
							treeRegister.setRetrievalActive(treeRegisterGroup.isRetrievalActive());
							treeRegister.readValue();
						}
					}
					viewer.refresh(obj);
				}
				// A register toggles itself; write-only registers are skipped, as they cannot be
				// read back.
				if (obj instanceof PeriphRegisterTreeRegister &&
						selectedColumn == 0) {
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) obj;
					// Enable or disable register from active retrieval during selection state
					if (!treeRegister.isWriteOnly()) {
						treeRegister.toggleRetrieval();
						treeRegister.readValue();
						viewer.refresh(obj);
					}
				}
				// A field toggles and reads its parent register, then refreshes that register's
				// subtree.
				if (obj instanceof PeriphRegisterTreeField &&
						selectedColumn == 0) {
					PeriphRegisterTreeField treeField = (PeriphRegisterTreeField) obj;
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeField.getParent();
					// Enable or disable register from active retrieval during selection state
					if (!treeRegister.isWriteOnly()) {
						treeRegister.toggleRetrieval();
						treeRegister.readValue();
						viewer.refresh(treeField.getParent());
					}
				}
	    		}
		};

		// Action for check action
		this.checkAction = new Action() {
			// Same column test as the double-click action, but it forces retrieval on instead of
			// toggling it.
			@Override
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				int selectedColumn = -1;
				Tree tree = viewer.getTree();
				Point pt = tree.toControl(Display.getCurrent().getCursorLocation());
				for (int i = 0; i < tree.getColumnCount(); i++) {
					TreeItem item = tree.getItem(pt);
					if (item != null) {
						if (item.getBounds(i).contains(pt))
							selectedColumn = i;
					}
				}
				if (obj instanceof PeriphRegisterTreePeriph &&
						selectedColumn == 0) {
					PeriphRegisterTreePeriph treeRegisterGroup = (PeriphRegisterTreePeriph) obj;
					AbstractPeriphRegisterTreeElement[] treeElements = treeRegisterGroup.getChildren();

					// Enable register for active retrieval
					treeRegisterGroup.setRetrievalActive(true);

					// Each readable child register of the peripheral is switched on and read at
					// once.
					for (AbstractPeriphRegisterTreeElement treeElement : treeElements) {
						PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeElement;
						// Read current register value, or ignore if is write only
						if (!treeRegister.isWriteOnly()) {
							treeRegister.setRetrievalActive(true);
							treeRegister.readValue();
						}
					}
					viewer.refresh(obj);
				}
				if (obj instanceof PeriphRegisterTreeRegister &&
						selectedColumn == 0) {
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) obj;
					// Enable register for active retrieval
					if (!treeRegister.isWriteOnly()) {
						treeRegister.setRetrievalActive(true);
						treeRegister.readValue();
						viewer.refresh(obj);
					}
				}
				if (obj instanceof PeriphRegisterTreeField &&
						selectedColumn == 0) {
					PeriphRegisterTreeField treeField = (PeriphRegisterTreeField) obj;
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeField.getParent();
					// Enable register for active retrieval
					if (!treeRegister.isWriteOnly()) {
						treeRegister.setRetrievalActive(true);
						treeRegister.readValue();
						viewer.refresh(treeField.getParent());
					}
				}
	    		}
		};

		// Action for uncheck action
		this.uncheckAction = new Action() {
			// Mirror of checkAction that forces retrieval off for the peripheral, register or
			// parent register.
			@Override
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				int selectedColumn = -1;
				Tree tree = viewer.getTree();
				Point pt = tree.toControl(Display.getCurrent().getCursorLocation());
				for (int i = 0; i < tree.getColumnCount(); i++) {
					TreeItem item = tree.getItem(pt);
					if (item != null) {
						if (item.getBounds(i).contains(pt))
							selectedColumn = i;
					}
				}
				if (obj instanceof PeriphRegisterTreePeriph &&
						selectedColumn == 0) {
					PeriphRegisterTreePeriph treeRegisterGroup = (PeriphRegisterTreePeriph) obj;
					AbstractPeriphRegisterTreeElement[] treeElements = treeRegisterGroup.getChildren();

					// Disable register from active retrieval
					treeRegisterGroup.setRetrievalActive(false);

					for (AbstractPeriphRegisterTreeElement treeElement : treeElements) {
						PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeElement;
						// Read current register value, or ignore if is write only
						if (!treeRegister.isWriteOnly()) {
							treeRegister.setRetrievalActive(false);
							// The register is still read after being switched off, so its shown
							// value is updated once more.
							treeRegister.readValue();
						}
					}
					viewer.refresh(obj);
				}
				if (obj instanceof PeriphRegisterTreeRegister &&
						selectedColumn == 0) {
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) obj;
					// Disable register from active retrieval
					if (!treeRegister.isWriteOnly()) {
						treeRegister.setRetrievalActive(false);
						treeRegister.readValue();
						viewer.refresh(obj);
					}
				}
				if (obj instanceof PeriphRegisterTreeField &&
						selectedColumn == 0) {
					PeriphRegisterTreeField treeField = (PeriphRegisterTreeField) obj;
					PeriphRegisterTreeRegister treeRegister = (PeriphRegisterTreeRegister) treeField.getParent();
					// Disable register from active retrieval
					if (!treeRegister.isWriteOnly()) {
						treeRegister.setRetrievalActive(false);
						treeRegister.readValue();
						viewer.refresh(treeField.getParent());
					}
				}
			}
		};

		// Add check state listener
		this.viewer.addCheckStateListener(new ICheckStateListener() {
			// Each check box change routes to the matching action; those still require the cursor
			// over the first column.
			public void checkStateChanged(CheckStateChangedEvent e) {
				if (e.getChecked())
					checkAction.run();
				else
					uncheckAction.run();
			}
		});
		// Add double click
		this.viewer.addDoubleClickListener(new IDoubleClickListener() {
			// Double-click toggles retrieval through doubleClickAction.
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
		// Building the provider loads invisibleRoot, so this has to come before setInput.
		this.viewer.setContentProvider(new ViewContentProvider());
		// The root itself is the input; getElements then returns its children as the top-level
		// rows.
		this.viewer.setInput(invisibleRoot);
	}

	/**
	 * Calls GDBi.dispose and releases the icon images before the view part's own dispose.
	 */
	@Override
	public void dispose() {
		// Releases the GDB listener, and the images of createPartControl but the shared fallback
		// one.
		GDBi.dispose();
		Utils.disposeImages(selectedImage, unselectedImage, selectedFieldImage, unselectedFieldImage, infoImage,
				interpretationImage, selectedRegImage, unselectedRegImage, infoHeaderImage, infoHeaderErrorImage);
		super.dispose();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Depth-first walk that calls readValue on every register under the given element; a
	 * register's fields are not visited, and a null element does nothing.
	 */
	private void updateTreeFields(AbstractPeriphRegisterTreeElement element) {
		if (element instanceof PeriphRegisterTreeRegister) {
			((PeriphRegisterTreeRegister)element).readValue();
		} else if (element instanceof AbstractPeriphRegisterTreeParent &&
							((AbstractPeriphRegisterTreeParent)element).hasChildren()) {
			AbstractPeriphRegisterTreeParent parentElement = (AbstractPeriphRegisterTreeParent) element;
			for (AbstractPeriphRegisterTreeElement childElement : parentElement.getChildren()) {
				updateTreeFields(childElement);
			}
		}
	}

	/**
	 * Same walk as updateTreeFields, calling clearValue on every register.
	 */
	private void clearTreeFields(AbstractPeriphRegisterTreeElement element) {
		if (element instanceof PeriphRegisterTreeRegister) {
			((PeriphRegisterTreeRegister)element).clearValue();
		} else if (element instanceof AbstractPeriphRegisterTreeParent &&
							((AbstractPeriphRegisterTreeParent)element).hasChildren()) {
			AbstractPeriphRegisterTreeParent parentElement = (AbstractPeriphRegisterTreeParent) element;
			for (AbstractPeriphRegisterTreeElement childElement : parentElement.getChildren()) {
				clearTreeFields(childElement);
			}
		}
	}

	@Override
	public void gdbTerminateListener() {
		// Registers are cleared right away; only the viewer refresh is sent to the UI thread
		// through asyncExec.
		clearTreeFields(invisibleRoot);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				viewer.refresh();
			}
		});
	}

	@Override
	public void gdbSuspendListener() {
		// Every register in the tree is read again on suspend; asyncExec then runs the viewer
		// refresh on the UI thread.
		updateTreeFields(invisibleRoot);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				viewer.refresh();
			}
		});
	}
}
