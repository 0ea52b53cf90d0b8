package fr.ac6.mcu.debug.ui.views.periphRegisterView;

import fr.ac6.mcu.debug.ui.views.periphRegister.AbstractPeriphRegisterTreeElement;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeField;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

/**
 * Edits a register or a field bit by bit: a row of toggle buttons, most significant bit first.
 * Pressing a button flips that bit and writes it at once through the element (the register, or
 * the field which writes its register). The editor's value is the tree element itself.
 */
public class BinaryButtonsCellEditor extends CellEditor {

	private final TreeViewer viewer;
	private Composite composite;
	private Object element;
	private Button[] buttons = new Button[0];

	public BinaryButtonsCellEditor(Tree parent, TreeViewer viewer) {
		super(parent);
		this.viewer = viewer;
	}

	@Override
	protected Control createControl(Composite parent) {
		// The buttons are created in doSetValue, not here, because their count depends on the
		// width of the edited element.
		composite = new Composite(parent, SWT.NONE);
		return composite;
	}

	@Override
	protected Object doGetValue() {
		return element;
	}

	@Override
	protected void doSetFocus() {
		composite.setFocus();
	}

	/**
	 * Takes the register or field to edit and builds its buttons.
	 */
	@Override
	protected void doSetValue(Object value) {
		element = value;
		// Old buttons are disposed before the new ones are built, so a second doSetValue leaves no
		// stale columns.
		for (Button button : buttons)
			button.dispose();
		int bits = 0;
		if (element instanceof PeriphRegisterTreeRegister)
			bits = ((PeriphRegisterTreeRegister) element).getBitSize();
		else if (element instanceof PeriphRegisterTreeField)
			bits = ((PeriphRegisterTreeField) element).getBitWidth();
		// GridLayout needs at least one column. An element that is neither a register nor a field
		// gets zero buttons in a one-column layout.
		GridLayout layout = new GridLayout(Math.max(1, bits), true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		buttons = new Button[bits];
		for (int i = 0; i < bits; i++) {
			// buttons[0] is the most significant bit
			int bit = bits - 1 - i;
			Button button = new Button(composite, SWT.TOGGLE);
			button.setToolTipText("bit " + bit);
			button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					flip(bit);
				}
			});
			button.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// The bit was already written when its button was pressed, so Escape ends the
					// edit without undoing it.
					if (e.character == SWT.ESC)
						fireCancelEditor();
					else if (e.character == SWT.CR)
						fireApplyEditorValue();
				}
			});
			buttons[i] = button;
		}
		updateButtons();
		composite.layout(true);
	}

	/**
	 * The views create an editor for each edit, so this one is disposed once the edit ends.
	 */
	@Override
	protected void deactivate(ColumnViewerEditorDeactivationEvent event) {
		super.deactivate(event);
		// Disposal is posted to the display, so it runs after the viewer has finished its own
		// deactivation handling.
		composite.getDisplay().asyncExec(this::dispose);
	}

	private long currentValue() {
		if (element instanceof PeriphRegisterTreeRegister)
			return ((PeriphRegisterTreeRegister) element).getValue();
		if (element instanceof PeriphRegisterTreeField)
			return ((PeriphRegisterTreeField) element).getValue();
		return -1;
	}

	private void updateButtons() {
		long value = currentValue();
		for (int i = 0; i < buttons.length; i++) {
			int bit = buttons.length - 1 - i;
			// The unsigned shift keeps bit 63 correct for 64-bit registers.
			boolean set = value != -1 && ((value >>> bit) & 1) != 0;
			buttons[i].setText(set ? "1" : "0");
			buttons[i].setSelection(set);
			// an unknown value cannot be changed bit by bit
			buttons[i].setEnabled(value != -1);
		}
	}

	private void flip(int bit) {
		long value = currentValue();
		// With an unknown value there is nothing to flip, so nothing is written.
		if (value == -1)
			return;
		PeriphRegisterTreeRegister register;
		if (element instanceof PeriphRegisterTreeRegister) {
			register = (PeriphRegisterTreeRegister) element;
			// setAndWriteValue masks the result to the register width before writing it.
			register.setAndWriteValue(value ^ (1L << bit));
		} else {
			PeriphRegisterTreeField field = (PeriphRegisterTreeField) element;
			register = (PeriphRegisterTreeRegister) field.getParent();
			field.setValue(value ^ (1L << bit));
		}
		updateButtons();
		// the register and all its fields show the new value
		List<AbstractPeriphRegisterTreeElement> changed = new ArrayList<>(Arrays.asList(register.getChildren()));
		// The register row is added after its field rows, so all of them redraw together.
		changed.add(register);
		viewer.update(changed.toArray(), null);
	}
}
