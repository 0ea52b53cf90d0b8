package fr.ac6.mcu.debug.stlinkclient.ui.tableviewer;

import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.model.STLinkModel;
import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.model.STLinkModelProvider;
import fr.ac6.mcu.debug.ui.LaunchMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Table of the probes of the ST-Link server, one check box per probe ID, with a refresh button.
 */
public class ManagerSTLinkCheckboxTableViewer {

	/**
	 * Told when a probe is checked or unchecked.
	 */
	public interface STLinkEventListener {
		void eventAppear();
	}

	private final CheckboxTableViewer stlinkTableViewer;
	private final Button refreshButton;
	private final List<STLinkEventListener> listeners = new ArrayList<>();

	public ManagerSTLinkCheckboxTableViewer(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// The table has single selection, but the check boxes are separate from selection.
		stlinkTableViewer = CheckboxTableViewer.newCheckList(comp, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		GridData tableData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The table is four rows tall.
		tableData.heightHint = stlinkTableViewer.getTable().getItemHeight() * 4;
		stlinkTableViewer.getTable().setLayoutData(tableData);

		TableViewerColumn idColumn = new TableViewerColumn(stlinkTableViewer, SWT.NONE);
		idColumn.getColumn().setWidth(250);
		idColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// The provider's list holds STLinkModel elements only.
				return ((STLinkModel) element).getID();
			}
		});
		stlinkTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		// A new table starts empty, so the next update of the provider reports a change and the
		// stored probe gets checked.
		STLinkModelProvider.INSTANCE.getSTLinks().clear();
		// The input is the provider's shared list itself, not a copy made here.
		stlinkTableViewer.setInput(STLinkModelProvider.INSTANCE.getSTLinks());
		// Listeners are told in the order they were added. This fires on user clicks, not on
		// setCheckedElements.
		stlinkTableViewer.addCheckStateListener(event -> {
			for (STLinkEventListener listener : listeners) {
				listener.eventAppear();
			}
		});

		refreshButton = new Button(comp, SWT.PUSH);
		// No handler is attached here; the owner adds one through getRefreshButton.
		refreshButton.setText(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_ReLoad_Button_Label);
		refreshButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	}

	public void addEventListener(STLinkEventListener listener) {
		listeners.add(listener);
	}

	public Button getRefreshButton() {
		return refreshButton;
	}

	public CheckboxTableViewer getSTlinkTableViewer() {
		return stlinkTableViewer;
	}

	/**
	 * Shows the probes of the provider again and checks the one of that ID ("" checks none).
	 */
	public void refresh(String storedId) {
		List<STLinkModel> stLinks = STLinkModelProvider.INSTANCE.getSTLinks();
		stlinkTableViewer.setInput(stLinks);
		// Every probe whose ID equals storedId is checked; a null storedId checks none.
		stlinkTableViewer.setCheckedElements(stLinks.stream().filter(stLink -> stLink.getID().equals(storedId)).toArray());
	}
}
