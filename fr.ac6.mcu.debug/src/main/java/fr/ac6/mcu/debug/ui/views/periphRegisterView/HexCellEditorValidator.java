package fr.ac6.mcu.debug.ui.views.periphRegisterView;

import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeField;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeRegister;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Checks a value typed for the register or field selected in the viewer: "0x" followed by
 * hexadecimal digits, or decimal digits (how the views read the text), and no wider than the
 * register or field. An empty text is accepted (the views write nothing for it). Values that are
 * not text (the combo editor's selection index) are accepted.
 */
public class HexCellEditorValidator implements ICellEditorValidator {

	private final TreeViewer viewer;

	public HexCellEditorValidator(TreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public String isValid(Object value) {
		// The combo editor's Integer index and an empty text both pass. The views write nothing
		// for empty text.
		if (!(value instanceof String) || ((String) value).isEmpty())
			return null;
		String text = (String) value;
		long number;
		try {
			// Only a lowercase "0x" prefix is recognised. "0X1F" fails both patterns and is
			// reported as not a value.
			if (text.startsWith("0x") && text.substring(2).matches("[0-9a-fA-F]+"))
				number = Long.parseLong(text.substring(2), 16);
			else if (text.matches("[0-9]+"))
				number = Long.parseLong(text);
			else
				return "Not a value: " + text + " (hexadecimal with 0x, or decimal)";
		} catch (NumberFormatException e) {
			// The patterns allow only digits here, so just overflow reaches this line. Examples:
			// above Long.MAX_VALUE in decimal, or 0x8000000000000000 and up in hexadecimal.
			return "Value too large: " + text;
		}
		int bits = 64;
		// The width comes from the viewer's selection, not from the edited element. With nothing
		// selected the limit stays at 64 bits.
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (element instanceof PeriphRegisterTreeRegister)
			bits = ((PeriphRegisterTreeRegister) element).getBitSize();
		else if (element instanceof PeriphRegisterTreeField)
			bits = ((PeriphRegisterTreeField) element).getBitWidth();
		// Example for 8 bits: 0x100 >>> 8 is 1, so it is rejected, while 0xFF passes.
		if (bits < 64 && (number >>> bits) != 0)
			return "Value " + text + " does not fit in " + bits + " bit" + (bits > 1 ? "s" : "");
		return null;
	}
}
